// Stand-in for the Google Play Store's billing service: a small in-memory store of "inapp" items
// behind IInAppBillingService. Its purchase screen answers unpaid (user cancelled) unless a test
// calls pay() for that product first.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub
{
	static final int PAGE_SIZE = 2;
	/** The store whose purchase screen answers. */
	static PlayStore current;
	private static KeyPair keys;

	private final Context context;
	private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
	/** productId to {purchase data, signature, purchase token} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final Set<String> paid = new HashSet<String>();
	private int orders;

	public PlayStore(Context context)
	{
		this.context = context;
		current = this;
	}

	public void addProduct(String productId, String title, String description, String price)
	{
		catalogue.put(productId, new String[] { title, description, price });
	}

	/** The next purchase of productId is paid for. */
	public void pay(String productId)
	{
		paid.add(productId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only API version 3 with type inapp is supported here; the Play service also supports
		// subscriptions ("subs") and later API versions, which get 3 from this stub.
		return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		// The type argument is ignored here, so every listed id in the catalogue comes back as an
		// inapp item whatever type was asked for.
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			String[] product = catalogue.get(productId);
			if (product == null)
				continue;
			try
			{
				details.add(new JSONObject().put("productId", productId).put("type", "inapp")
						.put("price", product[2]).put("title", product[0]).put("description", product[1]).toString());
			}
			catch (JSONException e)
			{
				return response(6);
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!catalogue.containsKey(sku))
			return response(4);
		if (owned.containsKey(sku))
			return response(7);
		Intent screen = new Intent(context, PurchaseScreen.class);
		screen.putExtra("productId", sku);
		screen.putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		int start = (continuationToken == null) ? 0 : Integer.parseInt(continuationToken);
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> datas = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		ArrayList<String> productIds = new ArrayList<String>(owned.keySet());
		for (int i = start; i < productIds.size() && i < start + PAGE_SIZE; i++)
		{
			String[] purchase = owned.get(productIds.get(i));
			items.add(productIds.get(i));
			datas.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (start + PAGE_SIZE < productIds.size())
			bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(start + PAGE_SIZE));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> item : owned.entrySet())
		{
			if (item.getValue()[2].equals(purchaseToken))
			{
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The purchase screen's answer: RESPONSE_CODE 1 when unpaid, else 0 with the signed purchase. */
	Intent purchase(String productId, String developerPayload) throws GeneralSecurityException, JSONException
	{
		Intent answer = new Intent();
		if (!paid.remove(productId))
			return answer.putExtra("RESPONSE_CODE", 1);
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA.STANDIN." + (++orders))
				.put("packageName", context.getPackageName()).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		// Signs with an RSA key pair made once in this process, unlike Play, which signs with the
		// app's own licensing key, so these signatures will not verify against the public key an
		// app ships with.
		signer.initSign(keys().getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(productId, new String[] { data, signature, token });
		return answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static synchronized KeyPair keys() throws GeneralSecurityException
	{
		if (keys == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		}
		return keys;
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The store's purchase screen: answers at once and closes. */
	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			try
			{
				Intent answer = current.purchase(getIntent().getStringExtra("productId"), getIntent().getStringExtra("developerPayload"));
				setResult(answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, answer);
			}
			catch (GeneralSecurityException | JSONException e)
			{
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
			}
			finish();
		}
	}
}
