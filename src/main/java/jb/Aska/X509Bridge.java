/*
 * Collects DER-encoded certificates into a fixed set of slots and checks them as one chain. Init
 * must run first to allocate the slots, and AddDER then fills them in order. Evaluate parses every
 * added entry, rejects any certificate outside its validity period, and checks the chain against
 * the platform's default trust store. Every failure is printed and turns into a false result.
 */
package jb.Aska;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509Bridge
{
	/**
	 * Next free slot, which is also how many entries Evaluate will read.
	 */
	private int derIndex;
	private int derCount;
	/**
	 * Slot objects are created once in Init and reused, so AddDER only overwrites their fields.
	 */
	private DerData[] ders;
	
	// 初期化
	public Boolean Init( int size )
	{
		derIndex = 0;
		// On a second call only the write position is reset; the existing slots and their count
		// are kept, and size is ignored.
		if( ders != null )
		{
			return true;
		}
		ders = new DerData[size];
		derCount = size;
		for( int l_i = 0; l_i < size; l_i++ )
		{
			ders[l_i] = new DerData();
		}
		return (ders != null);
	}
	
	// DERデータを追加
	public Boolean AddDER( byte[] der, int size )
	{
		if( ders == null )
		{
			return false;
		}
		// Once all slots are filled, further entries are refused and nothing is stored.
		if( derIndex == derCount )
		{
			return false;
		}
		DerData work = ders[derIndex];
		derIndex++;
		work.length = size;
		// The caller's array is stored as given, not copied, so later changes to it show up in
		// Evaluate.
		work.buffer = der;
		return true;
	}
	
	// DERデータを評価
	public Boolean Evaluate()
	{
		if( ders != null )
		{
			CertificateFactory cf;
			try
			{
				cf = CertificateFactory.getInstance( "X.509" );
			}
			catch( CertificateException e )
			{
				e.printStackTrace();
				return false;
			}
			X509Certificate[] _x509array = new X509Certificate[derIndex];
			for( int l_i = 0; l_i < derIndex; l_i++ )
			{
				DerData work = ders[l_i];
				// Only the first length bytes of each buffer are parsed.
				ByteArrayInputStream bais = new ByteArrayInputStream( work.buffer, 0, work.length );
				try
				{
					_x509array[l_i] = (X509Certificate)cf.generateCertificate( bais );
				}
				catch( CertificateException e )
				{
					e.printStackTrace();
					return false;
				}
				try
				{
					// Checks against the current time.
					_x509array[l_i].checkValidity();
				}
				catch( CertificateExpiredException e )
				{
					e.printStackTrace();
					return false;
				}
				catch( CertificateNotYetValidException e )
				{
					e.printStackTrace();
					return false;
				}
			}
			TrustManagerFactory tmf;
			try
			{
				tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			}
			catch( NoSuchAlgorithmException e )
			{
				e.printStackTrace();
				return false;
			}
			try
			{
				// A null KeyStore makes the factory use the platform's default trusted roots.
				tmf.init( (KeyStore)null );
			}
			catch( KeyStoreException e )
			{
				e.printStackTrace();
				return false;
			}
			TrustManager[] tml = tmf.getTrustManagers();
			for( TrustManager tm : tml )
			{
				if( tm instanceof X509TrustManager )
				{
					X509TrustManager xtm = (X509TrustManager)tm;
					try {
						// The whole chain must pass each X509TrustManager the factory returns,
						// with "RSA" as the auth type.
						xtm.checkServerTrusted( _x509array, "RSA" );
					} catch( CertificateException e ) {
						e.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}
		// Reached when Init has never run.
		return false;
	}
	
	// DERデータ保存用
	class DerData
	{
		public byte[] buffer;
		public int      length;
	}
}
