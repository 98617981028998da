/*
 * Covers CRSActivity's device-facing calls (battery, network, storage, sharing intents, the text
 * keyboard, ids and hashing) by setting Robolectric's shadow state and then reading what the
 * activity returns or which intent it starts. Some calls need a round trip: battery values arrive
 * by broadcast and need the main looper run, and the keyboard is a second activity whose result
 * must be handed back before the activity reports the typed text. LaunchedTest supplies the
 * launched activity and tears it down after each test.
 */
package jp.obririx.chronosring;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends LaunchedTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Makes packageName look installed by giving the package manager a launcher activity for it,
	 * which is enough for the Line and Twitter checks below to find the app.
	 */
	private static void installLauncherActivity(String packageName) throws Exception
	{
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	private void sendBattery(int level, int status)
	{
		// The scale is fixed at 100, so a level of 45 should read back as 0.45.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
		// Broadcast receivers run on the main looper, so it has to be idled before the activity
		// sees the new values.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into KeyboardActivity, started from CRSActivity's intent, and hands its result back. */
	private void keyboard(int inputType, int maxLines, int maxLength, String typed, boolean enter)
	{
		activity.StartKeyboardActivity(inputType, maxLines, maxLength);
		// The keyboard does not count as ended until its result has been handed back.
		assertFalse(activity.IsEndKeyboardActivity());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, started.intent).setup().get();
		// The test expects 1 to give a number field and any other value a text field; only the
		// class bits of the input type are compared.
		assertEquals((inputType == 1) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT,
				keyboard.mEditText.getInputType() & InputType.TYPE_MASK_CLASS);
		keyboard.mEditText.setText(typed);
		// Enter commits the text and back cancels; either way the keyboard must finish itself.
		if (enter)
			keyboard.mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		else
			keyboard.onBackPressed();
		assertTrue(keyboard.isFinishing());
		// The result is handed to CRSActivity by hand, since the keyboard was built on its own
		// from the captured intent.
		shadowOf(activity).receiveResult(started.intent, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
		assertTrue(activity.IsEndKeyboardActivity());
	}

	@Test
	public void batteryLevelAndCharging()
	{
		sendBattery(45, BatteryManager.BATTERY_STATUS_CHARGING);
		// 45 out of a scale of 100.
		assertEquals(0.45f, activity.GetBattery(), 0.0001f);
		// Charging maps to 1 and discharging to 0.
		assertEquals(1, activity.GetBattery_State());
		sendBattery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(0, activity.GetBattery_State());
	}

	@Test
	public void applicationVersionAndDeviceName()
	{
		ShadowBuild.setModel("CRS Phone");
		assertEquals("1.0", activity.GetApplicationVersion());
		assertEquals("CRS Phone", activity.GetDeviceName());
	}

	@Test
	public void networkStatus()
	{
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives 0, Wi-Fi gives 1 and mobile gives 2.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, activity.GetNetworkStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, activity.GetNetworkStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, activity.GetNetworkStatus());
	}

	@Test
	public void browserMailAndClipboard()
	{
		activity.OpenBrowser("https://example.com/news");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/news", browser.getDataString());

		activity.InviteByMail("Play with me", "Join the ring");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Join the ring", mail.getStringExtra(Intent.EXTRA_TEXT));

		activity.ClipBoard("code 1234");
		ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void invitesNeedLineOrTwitter() throws Exception
	{
		assertFalse(activity.IsInstalledLine() || activity.IsLoginTwitter());
		activity.InviteByLine("Join me");
		activity.InviteByTwitter("Join me");
		// With neither app installed, both invites start nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		installLauncherActivity("jp.naver.line.android");
		installLauncherActivity("com.twitter.android");
		assertTrue(activity.IsInstalledLine() && activity.IsLoginTwitter());
		activity.InviteByLine("Join me & win");
		assertEquals("line://msg/text/Join+me+%26+win", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.InviteByTwitter("Join me");
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		// The tweet is a plain ACTION_SEND aimed at the Twitter app's package.
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("Join me", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void freeSizeOnlyWhenMounted()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Only an unmounted card gives 0; read-only still counts, and the value is the external
		// directory's free space in bytes.
		assertEquals(0, activity.GetDeviceFreeSize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(Environment.getExternalStorageDirectory().getFreeSpace(), activity.GetDeviceFreeSize());
		assertTrue(activity.GetDeviceFreeSize() > 0);
	}

	@Test
	public void clearCacheRemovesFolder() throws Exception
	{
		File cache = Files.createTempDirectory("cache").toFile();
		assertTrue(new File(cache, "data.bin").createNewFile());
		// The test does not rely on the folder being gone at once; it polls up to 100 times, 50 ms
		// apart, about five seconds in all.
		assertTrue(activity.ClearCache(cache.getPath()));
		for (int i = 0; i < 100 && cache.exists(); i++)
			Thread.sleep(50);
		assertFalse(cache.exists());
	}

	@Test
	public void keyboardReturnsTextOnEnterAndNothingOnBack()
	{
		// A number keyboard limited to 4 characters keeps only 1234 of the typed 123456.
		keyboard(1, 1, 4, "123456", true);
		assertEquals("1234", activity.GetEditText());
		// Back discards the typed text, so the result is empty.
		keyboard(0, 3, 100, "typed then cancelled", false);
		assertEquals("", activity.GetEditText());
	}

	@Test
	public void uniqueUserIdAndHash()
	{
		String id = activity.GetUniqueUserID();
		// The id must be a UUID in canonical form and must be the same on a second call.
		assertEquals(id, UUID.fromString(id).toString());
		assertEquals(id, activity.GetUniqueUserID());
		// The SHA-256 of "abc", as lowercase hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", activity.GetHash_SHA256("abc"));
	}
}
