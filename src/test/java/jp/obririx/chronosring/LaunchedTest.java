package jp.obririx.chronosring;

import com.android.vending.billing.PlayStore;

import jp.applilink.sdk.applilink.ApplilinkNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test runs on a CRSActivity launched as the start launches it, with the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedTest
{
	protected PlayStore store;
	protected ActivityController<CRSActivity> controller;
	protected CRSActivity activity;

	@Before
	public void launch()
	{
		// Installed before launch, because launch idles the main looper, which is when the billing
		// service connects.
		store = Start.installPlayStore();
		controller = Start.launch();
		activity = controller.get();
	}

	@After
	public void close()
	{
		if (CRSActivity.mActive)
			controller.pause();
		if (!controller.get().isDestroyed())
			controller.stop().destroy();
		// These static fields outlive the activity, so they go back to their defaults here.
		CRSActivity.mRegistrationID = null;
		ApplilinkNetwork.adStatus = 0;
		ApplilinkNetwork.failOpen = false;
	}
}
