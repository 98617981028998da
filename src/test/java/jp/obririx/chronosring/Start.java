package jp.obririx.chronosring;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: Robolectric stands for Android and launches CRSActivity as the
 * launcher does, with the stand-ins of stubs/. Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final ComponentName BILLING_SERVICE = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

	/** Puts the Play Store stand-in where InAppBilling looks for the billing service. */
	static PlayStore installPlayStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(app);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(BILLING_SERVICE);
		shadowOf(app.getPackageManager()).addIntentFilterForService(BILLING_SERVICE, new IntentFilter(BILLING_BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING_BIND).setPackage("com.android.vending"), BILLING_SERVICE, store);
		return store;
	}

	static ActivityController<CRSActivity> launch()
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<CRSActivity> controller = Robolectric.buildActivity(CRSActivity.class, main).create().start().resume();
		// Runs what Android's main loop would run next, such as the billing service's connection.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start()
	{
		installPlayStore().addProduct("gem_100", "100 gems", "A pouch of 100 gems", "$0.99");
		CRSActivity activity = launch().get();
		System.out.println("Launched " + activity.getClass().getName() + ": active " + CRSActivity.mActive
				+ ", version " + activity.GetApplicationVersion() + ", billing " + activity.CanPurchaseDevice()
				+ ", products " + String.join(" | ", activity.RequestProduct(new String[] { "gem_100" })));
	}
}
