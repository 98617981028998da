/*
 * Checks how CRSActivity drives the Applilink ad network and the Fox tracking calls by reading
 * what those libraries log under their tags in Robolectric's ShadowLog. Each test sets
 * ApplilinkNetwork's static adStatus and failOpen switches, and LaunchedTest resets them
 * afterwards. The tests pin the order the activity keeps: a user id set before initialisation is
 * not passed on, status checks asked before initialisation are replayed by it, and an open goes
 * out only while the status is enabled.
 */
package jp.obririx.chronosring;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.applilink.sdk.applilink.ApplilinkNetwork;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdTest extends LaunchedTest
{
	/**
	 * Collects just the message text of each entry under tag, in logging order, so a whole
	 * sequence can be compared with one assertEquals.
	 */
	private static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void applilinkGetsAppIdEnvironmentAndUserId()
	{
		activity.ApplilinkSetUserID(7);
		activity.ApplilinkInitialize(true);
		activity.ApplilinkSetUserID(42);
		activity.ApplilinkInitialize(false);
		// The id 7 set before the first initialize never reaches the network; true picks SANDBOX,
		// false picks RELEASE, and each call initialises again.
		assertEquals(List.of("initialize YOUR_APPLILINK_APP_ID SANDBOX", "setUserId 42", "initialize YOUR_APPLILINK_APP_ID RELEASE"),
				logged(ApplilinkNetwork.TAG));
	}

	@Test
	public void statusRequestedBeforeInitializationIsReplayed()
	{
		ApplilinkNetwork.adStatus = 1;
		activity.ApplilinkUpdateEnableOpen();
		activity.ApplilinkUpdateEnableOpenReward();
		// Both checks were asked before initialisation, so they stay false until initialize runs
		// them.
		assertFalse(activity.IsApplilinkEnableOpen() || activity.IsApplilinkEnableOpenReward());
		activity.ApplilinkInitialize(true);
		assertTrue(activity.IsApplilinkEnableOpen() && activity.IsApplilinkEnableOpenReward());

		ApplilinkNetwork.adStatus = 0;
		activity.ApplilinkUpdateEnableOpen();
		activity.ApplilinkOpen();
		assertFalse(activity.IsApplilinkEnableOpen());
		// With status 0 the open is dropped rather than logged.
		assertFalse(logged(ApplilinkNetwork.TAG).contains("openAppList ADL_TOP"));
	}

	@Test
	public void failedOpenSetsErrorUntilCleared()
	{
		ApplilinkNetwork.adStatus = 1;
		activity.ApplilinkInitialize(true);
		activity.ApplilinkUpdateEnableOpen();
		activity.ApplilinkUpdateEnableOpenReward();
		activity.ApplilinkOpen();
		assertTrue(logged(ApplilinkNetwork.TAG).contains("openAppList ADL_TOP"));
		assertFalse(activity.IsApplilinkError());
		// failOpen makes the next open fail, which raises the error flag; it stays raised until
		// SetApplilinkError(false).
		ApplilinkNetwork.failOpen = true;
		activity.ApplilinkOpenReward();
		assertTrue(logged(ApplilinkNetwork.TAG).contains("openAdScreen ADL_TOP"));
		assertTrue(activity.IsApplilinkError());
		activity.SetApplilinkError(false);
		assertFalse(activity.IsApplilinkError());
	}

	@Test
	public void foxGetsSessionsAndConversions()
	{
		controller.pause();
		// A new intent while paused, then resume, adds a second session and re-engagement pair
		// after the launch's own pair.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crs://campaign"))).resume();
		activity.FoxSendConversion();
		activity.FoxSendLtv(500, 42);
		List<String> fox = logged("Fox");
		assertEquals(6, fox.size());
		assertEquals("sendStartSession jp.obririx.chronosring", fox.get(0));
		assertTrue(fox.get(1).startsWith("sendReengagementConversion Intent { act=android.intent.action.MAIN"));
		assertEquals("sendStartSession jp.obririx.chronosring", fox.get(2));
		assertTrue(fox.get(3).contains("dat=crs:"));
		assertEquals(List.of("sendConversion default", "sendLtvConversion 500 42"), fox.subList(4, 6));
	}
}
