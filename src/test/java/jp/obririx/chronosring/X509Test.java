/*
 * Checks CRSActivity's certificate-chain evaluation: InitX509 takes a capacity, AddDERX509 adds
 * each certificate in DER form, and EvaluateX509 gives the verdict. Before the class runs, the
 * JVM's default trust store properties are pointed at a PKCS12 file holding only the test CA, so
 * only chains to that CA can pass. The failing cases cover an unknown issuer, validity dates on
 * either side of now, bytes that are not a certificate, and a chain larger than the capacity.
 */
package jp.obririx.chronosring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class X509Test extends LaunchedTest
{
	/** The platform's default trusted roots stand as a trust store holding the test CA. */
	@BeforeClass
	public static void trustTestCa() throws Exception
	{
		KeyStore roots = KeyStore.getInstance("PKCS12");
		roots.load(null, null);
		try (InputStream ca = X509Test.class.getResourceAsStream("/x509/ca.der"))
		{
			roots.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
		}
		File file = File.createTempFile("roots", ".p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			roots.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private boolean evaluate(int capacity, String... names) throws Exception
	{
		assertTrue(activity.InitX509(capacity));
		for (String name : names)
		{
			// Names ending in .der load a test resource; any other name is sent as its raw bytes,
			// which do not parse as a certificate.
			byte[] der = (name.endsWith(".der")) ? X509Test.class.getResourceAsStream("/x509/" + name).readAllBytes() : name.getBytes();
			// A rejected add ends the check as a failure.
			if (!activity.AddDERX509(der, der.length))
				return false;
		}
		return activity.EvaluateX509();
	}

	@Test
	public void chainToTrustedRootIsAccepted() throws Exception
	{
		assertTrue(evaluate(2, "leaf.der", "ca.der"));
	}

	@Test
	public void evaluateBeforeInitIsRejected()
	{
		assertFalse(activity.EvaluateX509());
	}

	@Test
	public void untrustedOrOutOfDateOrBadChainsAreRejected() throws Exception
	{
		assertFalse(evaluate(1, "stranger.der"));
		assertFalse(evaluate(1, "expired.der"));
		assertFalse(evaluate(1, "notyet.der"));
		assertFalse(evaluate(1, "not a certificate"));
		// The same chain that passes with capacity 2 fails with capacity 1.
		assertFalse(evaluate(1, "leaf.der", "ca.der"));
	}
}
