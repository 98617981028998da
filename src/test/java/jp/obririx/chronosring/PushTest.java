/*
 * Tests GCM push handling: registration at launch through GCMRegistrar, and messages handled by
 * GCMIntentService. Intents are delivered by building the service and idling every looper so that
 * its worker finishes, and the registration request is read back from the services the application
 * started. Registration is requested only while no id is stored, and a message shows a
 * notification only while CRSActivity is not active.
 */
package jp.obririx.chronosring;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends LaunchedTest
{
	/** Hands an intent to GCMIntentService as Android does, and waits for the service's worker. */
	private static void deliver(Intent intent)
	{
		// The service's work runs on a looper of its own, so every looper is idled, not just the
		// main one.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}

	/** The registration GCMRegistrar handed on, or null. */
	private static Intent registration()
	{
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
				return intent;
		return null;
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registersOnlyWhileNoIdIsStored()
	{
		Intent registration = registration();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertTrue(registration.getStringExtra("registration_id").contains("YOUR_GCM_PROJECT_ID"));
		deliver(registration);
		// Delivering the registration stores its id, which the activity then reports as the device
		// token.
		assertEquals(registration.getStringExtra("registration_id"), activity.GetDeviceToken());

		controller.pause().stop().destroy();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		controller = Start.launch();
		// With an id stored, a relaunch requests no new registration yet still reports the stored
		// token.
		assertNull(registration());
		assertEquals(registration.getStringExtra("registration_id"), controller.get().GetDeviceToken());

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jp.obririx.chronosring"));
		// After unregistering, both the activity and GCMRegistrar give the empty literal itself;
		// assertSame checks identity, not just equality.
		assertSame("", controller.get().GetDeviceToken());
		assertSame("", GCMRegistrar.getRegistrationId(activity));

		// An empty id read back from storage is a new string, and still means unregistered.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
				.putString("regId", new String("")).commit();
		controller.pause().stop().destroy();
		controller = Start.launch();
		assertNotNull(registration());
	}

	@Test
	public void messageNotifiesOnlyWhenNotActive()
	{
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Stamina is full");
		deliver(message);
		// While the activity is active, a message gives no notification.
		assertNull(shadowOf(notifications()).getNotification(1));

		controller.pause();
		deliver(message);
		// Once the activity is paused, the message shows as notification 1 carrying the message
		// text.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_notification, notification.icon);
		// Auto-cancel is the only flag set, and tapping the notification opens CRSActivity.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		assertEquals(CRSActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
