/*
 * Runs CRSActivity's HTTP client against a local server that is started on a free port before each
 * test and stopped after it. The server echoes the request's method, User-Agent, body and Cookie
 * header and sets a session cookie, so one reply shows what the client sent and a second request
 * shows whether the cookie was kept. The response body is read back in small pieces through
 * ReadHttpResponse until it returns -1.
 */
package jp.obririx.chronosring;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpTest extends LaunchedTest
{
	private HttpServer server;
	private String url;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with what it received: method, User-Agent, body and Cookie, and sets a cookie.
		server.createContext("/", exchange -> {
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
					+ exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(reply);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String body()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4-byte buffer makes every reply span several reads.
		byte[] buf = new byte[4];
		for (int n; (n = activity.ReadHttpResponse(buf)) != -1; )
			out.write(buf, 0, n);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void getCarriesUserAgentAndCookie()
	{
		// Before any request there is no header to read and nothing to abort.
		assertNull(activity.GetHttpHeader());
		assertFalse(activity.AbortHttpRequest());
		assertTrue(activity.SetHttpUserAgent("CRS/1.0"));
		assertEquals(200, activity.HttpRequest(url, 0, null, false));
		// The header text uses CRLF line ends, and the server sends the name with only its first
		// letter in upper case.
		assertTrue(activity.GetHttpHeader().contains("Set-cookie: session=abc\r\n"));
		// The two spaces come from the empty body of a GET; there is no cookie yet, so null.
		assertEquals("GET CRS/1.0  null", body());
		assertEquals(200, activity.HttpRequest(url, 0, null, false));
		// The cookie set by the first reply goes out with the second request.
		assertEquals("GET CRS/1.0  session=abc", body());
		assertTrue(activity.AbortHttpRequest());
	}

	@Test
	public void postSendsFormToGivenPort()
	{
		// A non-zero port argument replaces the URL's own port, and true makes it a POST with the
		// form as body.
		assertEquals(200, activity.HttpRequest("http://127.0.0.1/game", server.getAddress().getPort(), "a=1&b=x+y", true));
		String reply = body();
		assertTrue(reply, reply.startsWith("POST ") && reply.endsWith(" a=1&b=x+y null"));
	}

	@Test
	public void failedRequestGivesZero() throws Exception
	{
		int closedPort;
		// Opening and closing a socket yields a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// A refused connection and a malformed URL both give 0.
		assertEquals(0, activity.HttpRequest("http://127.0.0.1:" + closedPort + "/", 0, null, false));
		assertEquals(0, activity.HttpRequest("not a url", 0, null, false));
		controller.pause().stop().destroy();
		// Once the activity is destroyed, requests give -1 and the user agent can no longer be
		// set.
		assertEquals(-1, activity.HttpRequest(url, 0, null, false));
		assertFalse(activity.SetHttpUserAgent("CRS/1.0"));
	}
}
