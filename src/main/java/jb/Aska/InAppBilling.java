/*
 * Wraps the Play Store in-app billing service, using API version 3 and the "inapp" item type, for
 * a native activity. StartSetup binds the service asynchronously, and the connection callback
 * records whether version 3 is supported. Later calls go through the bound interface, so they need
 * the connection to have completed. Product details and inventory come back as flat string arrays
 * with a fixed number of strings per item. A purchase spans several calls: PurchaseProduct
 * launches the buy flow, the activity's onActivityResult passes the outcome to
 * SetPurchaseProductResult, and GetPurchaseProductResult returns it once.
 */
package jb.Aska;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling
{
	// response code
	static final public int BILLING_RESPONSE_RESULT_OK = 0;
	// User pressed back or canceled a dialog
	static final public int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// Billing API version is not supported for the type requested
	static final public int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// Requested product is not available for purchase
	static final public int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	static final public int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// Fatal error during the API action
	static final public int BILLING_RESPONSE_RESULT_ERROR = 6;
	// Failure to purchase since item is already owned
	static final public int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// Failure to consume since item is not owned
	static final public int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
		
	/**
	 * Bundle keys and JSON field names read from the service replies.
	 */
	static final private String RESPONSE_CODE = "RESPONSE_CODE";
	
	static final private String RESPONSE_DETAILS_LIST = "DETAILS_LIST";
	// Skudetail json description
	static final private String SKUDETAIL_STR_PRODUCTID = "productId";
	static final private String SKUDETAIL_STR_TYPE = "type";
	static final private String SKUDETAIL_STR_PRICE = "price";
	static final private String SKUDETAIL_STR_TITLE = "title";
	static final private String SKUDETAIL_STR_DESCRIPTION = "description";
	/**
	 * Slot offsets inside each five-string product group returned by RequestProduct; SKUDETAIL_MAX
	 * is the group size.
	 */
	static final private int SKUDETAIL_PRODUCTID = 0;
	static final private int SKUDETAIL_TITLE = 1;
	static final private int SKUDETAIL_TYPE = 2;
	static final private int SKUDETAIL_DESCRIPTION = 3;
	static final private int SKUDETAIL_PRICE = 4;
	static final private int SKUDETAIL_MAX = 5;
	
	static final private String RESPONSE_BUY_INTENT = "BUY_INTENT";

	// Purchase json description
	static final private String PURCHASEDATA_STR_ORDERID = "orderId";
	static final private String PURCHASEDATA_STR_PACKAGENAME = "packageName";
	static final private String PURCHASEDATA_STR_PRODUCTID = "productId";
	static final private String PURCHASEDATA_STR_PURCHASETIME = "purchaseTime";
	static final private String PURCHASEDATA_STR_PURCHASESTATE = "purchaseState";
	static final private String PURCHASEDATA_STR_PURCHASETOKEN = "purchaseToken";	
	static final private String PURCHASEDATA_STR_DEVELOPERPAYLOAD = "developerPayload";
	static final private int PURCHASEDATA_ORDERID = 0;
	static final private int PURCHASEDATA_PACKAGENAME = 1;
	static final private int PURCHASEDATA_PRODUCTID = 2;
	static final private int PURCHASEDATA_PURCHASETIME = 3;
	static final private int PURCHASEDATA_PURCHASESTATE = 4;
	static final private int PURCHASEDATA_DEVELOPERPAYLOAD = 5;
	static final private int PURCHASEDATA_PURCHASETOKEN = 6;
	static final private int PURCHASEDATA_MAX = 7;

	/**
	 * Keys of the getPurchases reply: three lists that are parallel by index, one entry per owned
	 * item, plus a token that is non-empty when more pages follow.
	 */
	static final private String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final private String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final private String RESPONSE_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final private String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";


	// attributes
	NativeActivity m_Activity = null;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or Dispose; the
	 * billing calls dereference it directly.
	 */
	IInAppBillingService m_IInAppBillingService = null;
	ServiceConnection m_ServiceConnection;
	/**
	 * Set by StartSetup from whether the bind request succeeded.
	 */
	boolean m_bInAppBillingAvailable;
	/**
	 * Set in onServiceConnected and false until the service connects, so CanPurchaseDevice reports
	 * -2 before then.
	 */
	boolean m_bSupportV3;
	/**
	 * Upper bound on getSkuDetails attempts in RequestProduct; StartSetup sets it to 4.
	 */
	int m_nRequestProductRetryNum;
	/**
	 * True from SetPurchaseProductResult until GetPurchaseProductResult hands the stored result
	 * out.
	 */
	boolean m_bFinishedPurchaseProduct;
	PurchaseData m_PurchaseData;
	/**
	 * One purchase outcome as delivered through the activity's onActivityResult.
	 */
	public class PurchaseData
	{
		public int nResult;
		public int nResponseCode;
		public String[] strArray;
		public String strSignature;
		public String strPurchaseData;
	}

	/**
	 * Binds to the Play Store billing service and returns 0 when bindService accepted the request,
	 * or -1 when no service matches the intent or the bind fails. The connection arrives later on
	 * the callback, so m_IInAppBillingService is still null when this returns.
	 */
	public int StartSetup(NativeActivity activity)
	{
		Global.Printf("--- " + "InAppBilling::StartSetup");
		m_nRequestProductRetryNum = 4;
		m_Activity = activity;
		m_ServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_IInAppBillingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				m_IInAppBillingService = IInAppBillingService.Stub.asInterface(service);

				int response = -1;
				try {
					// Asks whether API version 3 supports "inapp" items for this package; a
					// RemoteException leaves response at -1, which counts as unsupported.
					response = m_IInAppBillingService.isBillingSupported(3, m_Activity.getPackageName(), "inapp");
				} catch (RemoteException e) {
					Global.Printf("Exception: isBillingSupported");
				}

				if (response == BILLING_RESPONSE_RESULT_OK) {
					m_bSupportV3 = true;
					Global.Printf("--- This device supports in-app-billing v3");
				} else {
					m_bSupportV3 = false;
					Global.Printf("Error: This device doesn't support in-app-billing v3 : " + response);
				}
			}
		};
		
		int nRet = 0;
		// setPackage limits the bind intent to the Play Store package, so only its service can
		// match.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Querying first skips bindService when no component on the device handles the intent.
		if (!activity.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			boolean bRet = activity.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE);
			if (bRet == true) {
				m_bInAppBillingAvailable = true;
				Global.Printf("--- In-app Billing is available");
			} else {
				m_bInAppBillingAvailable = false;
				nRet = -1;
				Global.Printf("Error: In-app Billing is unavailable on device");
			}
			
		} else {
			m_bInAppBillingAvailable = false;
			nRet = -1;
			Global.Printf("Error: In-app Billing is unavailable on device");
		}
		
		return nRet;
	}

	/**
	 * Unbinds through the activity passed in, which in AskaActivity is the same one StartSetup
	 * bound with, then drops both references.
	 */
	public void Dispose(NativeActivity activity)
	{
		Global.Printf("--- " + "InAppBilling::Dispose");
		if (null != m_ServiceConnection)
		{
			activity.unbindService(m_ServiceConnection);
		}

		m_ServiceConnection = null;
		m_IInAppBillingService = null;
	}
	
	/**
	 * Returns -2 when v3 support is unconfirmed, which includes the time before the service
	 * connects, -1 when the bind failed, and 0 when purchases can proceed. The v3 check comes
	 * first, so a failed bind, which never connects, also reports -2.
	 */
	public int CanPurchaseDevice()
	{
		if (!m_bSupportV3)
			return -2;
		
		if (!m_bInAppBillingAvailable)
			return -1;
		
		return 0;
	}

	/**
	 * Queries details for the given product IDs and returns five strings per product in the order
	 * productId, title, type, description, price. For two products the array has 10 slots, and the
	 * second price sits at 1 * 5 + 4 = 9. Returns null on a non-OK response, a remote failure or
	 * an empty list.
	 */
	public String[] RequestProduct(NativeActivity activity, String[] strSkuNameArray)
	{
		Bundle querySkus = null;

		ArrayList<String> skuList = new ArrayList<String> ();

		int i = 0;
		int nSkuNum = strSkuNameArray.length;
		for (i = 0; i < nSkuNum; ++i)
		{
			skuList.add(strSkuNameArray[i]);
			Global.Printf("===== " + "skuList - " + strSkuNameArray[i]);
		}
		
		Bundle querySku = new Bundle();
		querySku.putStringArrayList("ITEM_ID_LIST", skuList);
		int nRetryCounter = 0;
		// Calls getSkuDetails up to m_nRequestProductRetryNum times and stops as soon as a reply
		// carries a details list; if none does, querySkus keeps the last reply.
		while (true)
		{
			++nRetryCounter;
			if (nRetryCounter > m_nRequestProductRetryNum)
				break;
			
			Global.Printf("===== " + "getSkuDetails " + " getPackageName = " + activity.getPackageName());
			try {
				querySkus = m_IInAppBillingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySku);
			} catch (android.os.RemoteException e) {
				Global.Printf("Exception: getSkuDetails");
				return null;
			}

			if (querySkus.containsKey(RESPONSE_DETAILS_LIST)) {
				ArrayList<String> responseList = querySkus.getStringArrayList(RESPONSE_DETAILS_LIST);
				Global.Printf("===== " + "responseList count = " + responseList.size());
				break;
			}
		}

		if (nRetryCounter < m_nRequestProductRetryNum)
			Global.Printf("===== " + "getSkuDetails " + " Succeeded. " + nRetryCounter + " retry");
		else
			Global.Printf("===== " + "getSkuDetails " + " Failed. " + nRetryCounter + " retry");

		// The outcome is decided by the response code alone, however many tries it took.
		int response = querySkus.getInt(RESPONSE_CODE);
		String[] strProductNameList = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			Global.Printf("===== " + "response = " + 0);
			ArrayList<String> responseList = querySkus.getStringArrayList(RESPONSE_DETAILS_LIST);
			int nResponseListSize = (responseList == null) ? 0 : responseList.size();
			// An OK reply with no list or an empty list leaves the result null.
			if(nResponseListSize <= 0) {
				Global.Printf("Fatal Error: getSkuDetails() returned a bundle with neither an error nor a detail list.");
			} else {
				strProductNameList = new String[nResponseListSize * SKUDETAIL_MAX];
				for (i = 0; i < nResponseListSize; ++i) {
					String thisResponse = responseList.get(i);
					JSONObject object;
					// A product whose JSON lacks a field keeps null from that slot onward in its
					// group, and the loop moves on to the next product.
					try {
						object = new JSONObject(thisResponse);
						strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_PRODUCTID ] = object.getString(SKUDETAIL_STR_PRODUCTID);
						strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_TITLE ] = object.getString(SKUDETAIL_STR_TITLE);
						strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_TYPE ] = object.getString(SKUDETAIL_STR_TYPE);
						strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_DESCRIPTION ] = object.getString(SKUDETAIL_STR_DESCRIPTION);
						strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_PRICE ] = object.getString(SKUDETAIL_STR_PRICE);

							Global.Printf("===== " + strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_PRODUCTID ] 
									+ strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_TITLE ]
										+ strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_TYPE ]
											    + strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_DESCRIPTION ]
														+ strProductNameList[ i * SKUDETAIL_MAX + SKUDETAIL_PRICE ]);
					} catch (JSONException e) {
						Global.Printf("Exception: JSONObject");
					}
				}
			}
		} else {
			Global.Printf("Error: " + "response = " + response);
		}
		return strProductNameList;
	}
	
	/**
	 * Starts the Play Store purchase flow for strSkuName, passing strSignature as the developer
	 * payload argument of getBuyIntent. Returns 0 once the flow is launched, not when the purchase
	 * completes; the outcome comes back through the activity's onActivityResult under
	 * ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT. A non-OK service code is returned unchanged, and 6
	 * (BILLING_RESPONSE_RESULT_ERROR) is returned on a remote or send failure.
	 */
	public int PurchaseProduct(NativeActivity activity, String strSkuName, String strSignature)
	{

		Global.Printf("===== " + "InAppBilling::PurchaseProduct" + " 1 - " + strSkuName + ", " + strSignature);
		Bundle buyIntentBundle = null;
		try {
			buyIntentBundle = m_IInAppBillingService.getBuyIntent(3, activity.getPackageName(), strSkuName, "inapp", strSignature);
		} catch (android.os.RemoteException e) {
			Global.Printf("Exception: getBuyIntent");
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			Global.Printf("===== " + "InAppBilling::response = " + response);
		} else {
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			try {
				// The three trailing zeros are the flags mask, flag values and extra flags, so no
				// intent flags are changed.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						AskaActivity.ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT,
						new Intent(),
						0,
						0,
						0);
				response = BILLING_RESPONSE_RESULT_OK;
			} catch (IntentSender.SendIntentException e) {
				Global.Printf("Exception: startIntentSenderForResult");
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}

		return response;
	}
	
	/**
	 * Replaces any earlier result that has not been read yet.
	 */
	public void SetPurchaseProductResult(int nResult, int responseCode, String strSignature, String strPurchaseData)
	{
		Global.Printf("===== " + "SetPurchaseProductResult" + " " + nResult + ", " + responseCode + ", " + strSignature + ", " + strPurchaseData);
		m_PurchaseData = new PurchaseData();
		m_PurchaseData.nResult = nResult;
		m_PurchaseData.nResponseCode = responseCode;
		m_PurchaseData.strSignature = strSignature;
		m_PurchaseData.strPurchaseData = strPurchaseData;
		m_bFinishedPurchaseProduct = true;
	}

	/**
	 * Returns null until a result is stored, then returns it once and clears the flag, so the next
	 * call returns null again. With nResult >= 0 the array is {nResult, responseCode, signature,
	 * purchaseData}; with a negative nResult it holds only the first two entries.
	 */
	public Object[] GetPurchaseProductResult()
	{
		Object[] result;
		if (m_bFinishedPurchaseProduct == true)
		{
			Global.Printf("===== " + "Finished PurchaseProduct");
			result = (m_PurchaseData.nResult >= 0) ? new Object[] {m_PurchaseData.nResult, m_PurchaseData.nResponseCode,m_PurchaseData.strSignature, m_PurchaseData.strPurchaseData }
										: new Object[] {m_PurchaseData.nResult, m_PurchaseData.nResponseCode};
			m_bFinishedPurchaseProduct = false;
		} else {
			result = null;
		}

		return result;
	}
	
	/**
	 * strReceipt has to be a JSON object whose "purchaseData" field is a string that holds another
	 * JSON object with a "purchaseToken" field. Returns the service code when the consume fails, 6
	 * on a parse or remote error, and 0 otherwise.
	 */
	public int ConsumeProduct(NativeActivity activity, String strReceipt)
	{
		Global.Printf("===== " + "ConsumeProduct. " + strReceipt);

		try {
			JSONObject json = new JSONObject(strReceipt);
			String purchaseData = json.getString("purchaseData");
			json = new JSONObject(purchaseData);
			String purchaseToken = json.getString("purchaseToken");

			int response = m_IInAppBillingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Global.Printf("===== " + "ConsumeProduct Failed. " + response);
				return response;
			}
		} catch (JSONException e) {
			Global.Printf("Exception: JSONObject");
			return BILLING_RESPONSE_RESULT_ERROR;
		} catch (android.os.RemoteException e) {
			Global.Printf("Exception: consumePurchase");
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Global.Printf("===== " + "ConsumeProduct Succeeded.");
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Lists owned "inapp" purchases as triples of product ID, purchase data and signature,
	 * following continuation tokens until one is empty or missing. Two owned items give six
	 * strings and a logged count of 6 / 3 = 2. Returns null on any error, a missing list, unequal
	 * list sizes, or when nothing is owned, and drops results gathered from earlier pages when a
	 * later page fails.
	 */
	public String[] InventoryProduct(NativeActivity activity)
	{
		Global.Printf("===== " + "InventoryProduct 1");
		ArrayList<String> resList = new ArrayList<String> ();

		String strContinueToken = null;
		do
		{
			Bundle ownedItems = null;
			try {
				// A null token asks for the first page.
				ownedItems = m_IInAppBillingService.getPurchases(3, activity.getPackageName(), "inapp", strContinueToken);
			} catch (android.os.RemoteException e) {
				Global.Printf("Exception: getPurchases");
				return null;
			}

			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK){
				Global.Printf("Error: " + "response = " + response);
				return null;
			}

			if ((! ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST))
				|| (! ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST))
					|| (! ownedItems.containsKey(RESPONSE_INAPP_DATA_SIGNATURE_LIST)))
			{
				Global.Printf("Fatal Error: Bundle returned from getPurchases() doesn't contain required fields.");
				return null;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> ownedDatas = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> ownedSignatures = ownedItems.getStringArrayList(RESPONSE_INAPP_DATA_SIGNATURE_LIST);

			// The three lists are matched by index, so unequal sizes would misalign the triples.
			if ((ownedSkus.size() != ownedDatas.size())
					|| (ownedSkus.size() != ownedSignatures.size()))
			{
				Global.Printf("Fatal Error: Size of purchase list is wrong.");
				return null;
			}

			int nDataNum = ownedDatas.size();
			int i;
			for (i = 0; i < nDataNum; ++i)
			{
				String sku = ownedSkus.get(i);
				resList.add(sku);

				String purchaseData = ownedDatas.get(i);
				resList.add(purchaseData);

				String signature = ownedSignatures.get(i);
				resList.add(signature);
			}

			strContinueToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
		}while (! TextUtils.isEmpty(strContinueToken));

		String[] resStrArray = null;
		int nStrNum = resList.size();
		if (nStrNum <= 0)
		{
			Global.Printf("===== " + "InventoryProduct Succeeded : " + nStrNum);
			return null;
		}

		resStrArray = new String[nStrNum];
		int i;
		for (i = 0; i < nStrNum; ++i)
		{
			resStrArray[i] = resList.get(i);
		}
		Global.Printf("===== " + "InventoryProduct Succeeded : " + nStrNum / 3);
		return resStrArray;
	}

	// Only for debug usage!!!
	private void DebugConsumeAllProduct(NativeActivity activity)
	{
		// Reads only the first page of getPurchases and consumes each listed item; failures on
		// single items are logged and skipped.
		Bundle ownedItems = null;
		try {
			ownedItems = m_IInAppBillingService.getPurchases(3, activity.getPackageName(), "inapp", null);
		} catch (android.os.RemoteException e) {
			Global.Printf("Exception: getPurchases");
			return;
		}

		int response = ownedItems.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			ArrayList<String> ownedDatas = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			for (String purchaseData : ownedDatas) {
				try {
					JSONObject json = new JSONObject(purchaseData);
					String purchaseToken = json.getString("purchaseToken");

					response = m_IInAppBillingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						Global.Printf("===== " + "Debug ConsumeProduct :" + purchaseToken);
					}
				} catch (JSONException e) {
					Global.Printf("Exception: JSONObject");
				} catch (android.os.RemoteException e) {
					Global.Printf("Exception: consumePurchase");
				}
			}
		}
	}
}
