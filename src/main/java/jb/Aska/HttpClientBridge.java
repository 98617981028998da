/*
 * Performs one blocking HTTP GET or form POST at a time and keeps its outcome for retrieval in
 * pieces. RequestHttp first clears the previous state, then sends the request through a fresh
 * client but a shared context whose cookie store persists across calls. It records the response
 * headers and keeps the body stream open. GetHeader and ReadResponse then read those back, and
 * AbortRequest cancels the stored request.
 */
package jb.Aska;

import android.net.Uri;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientBridge {
    /**
     * Lives as long as this bridge and is attached to every request's context, so cookies set by
     * one response are sent on later requests.
     */
    private BasicCookieStore        m_cookieStore;
    private HttpContext             m_httpContext;
    private InputStream             m_inputStream;
    private HttpRequestBase         m_currentRequest;
    private StringBuilder           m_headerString;
    private String                  m_userAgent;

    public HttpClientBridge() {
        this.m_cookieStore = new BasicCookieStore();
        this.m_httpContext = new BasicHttpContext();
        this.m_currentRequest = null;
    }

    /**
     * Returns the count from InputStream.read: bytes copied into buf, or -1 at end of body, and
     * also -1 when no body is held or the read throws.
     */
    public int ReadResponse(byte[] buf) {
        int result = -1;
        if (this.m_inputStream != null) {
            try {
                result = this.m_inputStream.read(buf);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * True whenever a request object is stored, including one that has already finished, since
     * only the next RequestHttp clears it.
     */
    public Boolean AbortRequest() {
        Boolean result;
        if (this.m_currentRequest == null) {
            result = false;
        } else {
            this.m_currentRequest.abort();
            result = true;
        }
        return result;
    }

    /**
     * Null until a request has returned a body; otherwise every header in its string form, each
     * followed by CRLF.
     */
    public String GetHeader() {
        if (this.m_headerString == null) {
            return null;
        } else {
            return this.m_headerString.toString();
        }
    }

    public void SetUserAgent(String ua) {
        this.m_userAgent = ua;
    }

    private void _clear() {
        this.m_headerString = null;
        this.m_inputStream = null;
        this.m_currentRequest = null;
    }

    public int RequestHttp(String url, int port, String serializedParam, boolean isPOST) {
        // Dropping old state first means GetHeader and ReadResponse report nothing after a request
        // that fails or has no body.
        this._clear();

        int requestResult;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        this.m_httpContext.setAttribute(ClientContext.COOKIE_STORE, this.m_cookieStore);

        if (this.m_userAgent != null) {
            HttpParams params = httpclient.getParams();
            params.setParameter(CoreProtocolPNames.USER_AGENT, this.m_userAgent);
        }

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (port > 0) {
                builder.encodedAuthority(Uri.parse(url).getHost() + ":" + port);
            }
            url = builder.build().toString();

            if (isPOST) {
                HttpPost httpPost  = new HttpPost(url);
                StringEntity entity = new StringEntity(serializedParam);
                httpPost.setEntity(entity);
                // serializedParam is sent as the body unchanged, so it has to be form-encoded
                // already to match this content type.
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                this.m_currentRequest = httpPost;
            } else {
                this.m_currentRequest = new HttpGet(url);
            }
            // Blocks until the response arrives; any exception while building or sending the
            // request ends in a result of 0.
            HttpResponse res = httpclient.execute(this.m_currentRequest, this.m_httpContext);

            HttpEntity entity = res.getEntity();
            // With no body, no headers or stream are kept and the status code is not reported.
            if (entity == null) {
                requestResult = -1;
            } else {
                this.m_headerString = new StringBuilder();
                for (Header head : res.getAllHeaders()) {
                    this.m_headerString.append(head.toString());
                    this.m_headerString.append("\r\n");
                }

                // The stream is left open for ReadResponse to drain; this method never reads the
                // body.
                this.m_inputStream = entity.getContent();
                requestResult = res.getStatusLine().getStatusCode();
            }

        } catch (Exception e) {
            // 0 is never a real HTTP status, so a thrown request can be told apart from a server
            // reply.
            requestResult = 0;
        }

        return requestResult;
    }
}
