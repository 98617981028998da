/*
 * Hosts a native activity and exposes in-app billing, HTTP and X.509 operations as public instance
 * methods that forward to three helper objects kept in static fields. onCreate creates each helper
 * only when its field is null and starts the billing setup. onDestroy disposes billing and clears
 * all three fields, so the next onCreate builds fresh helpers. Purchase outcomes arrive later
 * through onActivityResult, which stores them in the billing helper until GetPurchaseProductResult
 * collects them.
 */
package jb.Aska;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

public class AskaActivity extends NativeActivity
{
	/**
	 * Static, so shared by every instance of the activity; the billing forwarders use it without a
	 * null check, unlike the HTTP and X.509 forwarders, so they need onCreate to have run first.
	 */
	static protected InAppBilling m_InAppBilling = null;
	static protected HttpClientBridge m_HttpClient = null;
	static protected X509Bridge m_X509Checker = null;
	/**
	 * Request code that InAppBilling.PurchaseProduct passes to startIntentSenderForResult;
	 * onActivityResult handles only results carrying it.
	 */
	public static final int ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Global.Printf("===== " + "AskaActivity::onCreate");
		super.onCreate(savedInstanceState);

		if (null == m_InAppBilling)
		{
			m_InAppBilling = new InAppBilling();
			// A negative return means the Play Store billing service could not be bound; the
			// helper is kept anyway and CanPurchaseDevice then reports billing as unavailable.
			int nRet = m_InAppBilling.StartSetup(this);
			if (nRet < 0) Global.Printf("Error: InAppBilling StartSetup failed.");
		}
		if (null == m_HttpClient)
		{
			m_HttpClient = new HttpClientBridge();
		}
		if (null == m_X509Checker)
		{
			m_X509Checker = new X509Bridge();
		}
	}

	@Override
	public void onDestroy()
	{
		Global.Printf("===== " + "AskaActivity::onDestroy");
		if (null != m_InAppBilling)
		{
			// Unbinds the billing service through this same activity before the field is dropped.
			m_InAppBilling.Dispose(this);
			m_InAppBilling = null;
		}
		if (null != m_HttpClient)
		{
			// clean up
			m_HttpClient = null;
		}
		if (null != m_X509Checker)
		{
			// clean up
			m_X509Checker = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Stays -1 unless the purchase flow returned RESULT_OK, when it becomes 0;
		// GetPurchaseProductResult uses its sign to decide whether the signature and purchase data
		// are handed on.
		int nResult = -1;
		Global.Printf("===== " + "AskaActivity::onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (requestCode == ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				nResult = 0;
			}

			// A missing RESPONSE_CODE extra reads as 0, and the two strings are null when absent.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String strSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			String strPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			m_InAppBilling.SetPurchaseProductResult(nResult, responseCode, strSignature, strPurchaseData);
		}
	}

	public int CanPurchaseDevice()
	{
		return m_InAppBilling.CanPurchaseDevice();
	}

	public String[] RequestProduct(String[] strProductNameArray)
	{
		return m_InAppBilling.RequestProduct(this, strProductNameArray);
	}
	
	public int PurchaseProduct(String strProductName, String strSignature)
	{
		return m_InAppBilling.PurchaseProduct(this, strProductName, strSignature);
	}
	
	public int ConsumeProduct(String strReceipt)
	{
		return m_InAppBilling.ConsumeProduct(this, strReceipt);
	}

	public String[] InventoryProduct()
	{
		return m_InAppBilling.InventoryProduct(this);
	}

	public Object[] GetPurchaseProductResult()
	{
		return m_InAppBilling.GetPurchaseProductResult();
	}
	
	/**
	 * Returns false only when the HTTP helper has not been created; the agent applies from the
	 * next HttpRequest on.
	 */
	public Boolean SetHttpUserAgent(String ua)
	{
		if (null == m_HttpClient)
			return false;
		
		m_HttpClient.SetUserAgent(ua);
		return true;
	}

	public Boolean AbortHttpRequest()
	{
		return (null == m_HttpClient) ? false : m_HttpClient.AbortRequest();
	}

	/**
	 * Returns -1 without a helper, otherwise the HTTP status code, -1 for a response with no body,
	 * or 0 when the request threw.
	 */
	public int HttpRequest(String url, int port, String serializedParam, boolean isPOST)
	{
		return (null == m_HttpClient) ? -1 : m_HttpClient.RequestHttp(url, port, serializedParam, isPOST);
	}
	
	public String GetHttpHeader()
	{
		return (null == m_HttpClient) ? null : m_HttpClient.GetHeader();
	}
	
	public int ReadHttpResponse(byte[] buf)
	{
		return (null == m_HttpClient) ? -1 : m_HttpClient.ReadResponse(buf);
	}
	
	/**
	 * Each X.509 forwarder returns false when the checker has not been created, otherwise the
	 * checker's own result.
	 */
	public Boolean InitX509(int num)
	{
		return (null == m_X509Checker) ? false : m_X509Checker.Init(num);
	}
	public Boolean AddDERX509(byte[] buf, int len)
	{
		return (null == m_X509Checker) ? false : m_X509Checker.AddDER(buf, len);
	}
	public Boolean EvaluateX509()
	{
		return (null == m_X509Checker) ? false : m_X509Checker.Evaluate();
	}
}
