// Stand-in for the GCM client library's base service: dispatches what the push service hands the
// app (a registration answer or a message) to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action))
		{
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registrationId != null)
			{
				GCMRegistrar.getPreferences(context).edit().putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
				onRegistered(context, registrationId);
			}
			else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.getPreferences(context).edit().remove(GCMRegistrar.PROPERTY_REG_ID).commit();
				onUnregistered(context, oldId);
			}
			else
			{
				// Every error goes straight to onError in this stub, unlike the GCM library, which
				// first retries SERVICE_NOT_AVAILABLE with backoff.
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		}
		else if (INTENT_FROM_GCM_MESSAGE.equals(action))
		{
			// Deleted-messages notices also land in onMessage here, unlike the library, which
			// sends them to onDeletedMessages.
			onMessage(context, intent);
		}
	}
}
