package jp.obririx.chronosring;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import jb.Aska.InAppBilling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends LaunchedTest
{
	@Before
	public void stock()
	{
		store.addProduct("gem_100", "100 gems", "A pouch of gems", "$0.99");
		store.addProduct("gem_500", "500 gems", "A chest of gems", "$3.99");
		store.addProduct("ticket", "Ticket", "One more try", "$0.49");
	}

	/** Buys through the store's purchase screen, whose answer reaches onActivityResult. */
	private Object[] buy(String productId)
	{
		assertEquals(0, activity.PurchaseProduct(productId, "payload-" + productId));
		// The request code is the one the activity used when it started the intent sender, so the
		// answer is routed back to the pending purchase.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Building the screen runs its onCreate, which answers from the store and finishes at
		// once; the result code and intent are then read off its shadow.
		Activity answer = Robolectric.buildActivity(PlayStore.PurchaseScreen.class, screen).create().get();
		shadowOf(activity).callOnActivityResult(requestCode, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
		return activity.GetPurchaseProductResult();
	}

	@Test
	public void canPurchaseOnceBound()
	{
		assertEquals(0, activity.CanPurchaseDevice());
	}

	@Test
	public void withoutBillingServiceNoPurchase()
	{
		controller.pause().stop().destroy();
		// With the service removed and the activity relaunched, binding fails: CanPurchaseDevice
		// gives -2 and a fresh setup gives -1.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(Start.BILLING_SERVICE);
		controller = Start.launch();
		assertEquals(-2, controller.get().CanPurchaseDevice());
		assertEquals(-1, new InAppBilling().StartSetup(controller.get()));
	}

	@Test
	public void requestProductListsKnownProducts()
	{
		// Unknown ids are dropped; each known product gives five strings in a row: id, title,
		// type, description and price.
		assertArrayEquals(new String[] { "gem_100", "100 gems", "inapp", "A pouch of gems", "$0.99",
				"ticket", "Ticket", "inapp", "One more try", "$0.49" },
				activity.RequestProduct(new String[] { "gem_100", "unknown", "ticket" }));
		assertNull(activity.RequestProduct(new String[] { "unknown" }));
	}

	@Test
	public void unpaidPurchaseIsCancelled()
	{
		// An unpaid purchase comes back as {-1, 1}, 1 being the store's cancelled code; the next
		// read gives null, so each result can be read only once.
		assertArrayEquals(new Object[] { -1, 1 }, buy("gem_100"));
		assertNull(activity.GetPurchaseProductResult());
		// 4 is the store's answer for an id not in the catalogue.
		assertEquals(4, activity.PurchaseProduct("unknown", "payload"));
	}

	@Test
	public void paidPurchaseIsOwned() throws Exception
	{
		store.pay("gem_100");
		Object[] result = buy("gem_100");
		assertEquals(0, result[0]);
		assertEquals(0, result[1]);
		// Element 3 holds the purchase JSON the store signed, carrying the payload that
		// PurchaseProduct passed.
		JSONObject data = new JSONObject((String)result[3]);
		assertEquals("gem_100", data.getString("productId"));
		assertEquals("payload-gem_100", data.getString("developerPayload"));
		// Buying a product that is still owned gives 7.
		assertEquals(7, activity.PurchaseProduct("gem_100", "payload"));
	}

	@Test
	public void consumeForgetsPurchase()
	{
		store.pay("gem_100");
		// ConsumeProduct takes a JSON receipt holding the purchase data under purchaseData.
		String receipt = "{\"purchaseData\":" + JSONObject.quote((String)buy("gem_100")[3]) + "}";
		assertEquals(0, activity.ConsumeProduct(receipt));
		// A second consume finds no purchase with that token and gives 8; text that is not JSON
		// gives 6.
		assertEquals(8, activity.ConsumeProduct(receipt));
		assertEquals(6, activity.ConsumeProduct("not json"));
		assertNull(activity.InventoryProduct());
	}

	@Test
	public void inventorySpansPages()
	{
		Object[][] bought = new Object[3][];
		String[] ids = { "gem_100", "gem_500", "ticket" };
		for (int i = 0; i < ids.length; i++)
		{
			store.pay(ids[i]);
			bought[i] = buy(ids[i]);
		}
		String[] inventory = activity.InventoryProduct();
		assertEquals(9, inventory.length);
		// Each item takes three entries: the product id, the purchase data, and the same element 2
		// the purchase result held.
		for (int i = 0; i < ids.length; i++)
			assertArrayEquals(new Object[] { ids[i], bought[i][3], bought[i][2] }, new Object[] { inventory[i * 3], inventory[i * 3 + 1], inventory[i * 3 + 2] });
	}
}
