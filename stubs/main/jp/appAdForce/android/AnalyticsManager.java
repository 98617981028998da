// Stand-in for the Fox ad-tracking SDK: sends nothing, logs each call with its values.
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager
{
	public static void sendStartSession(Context context)
	{
		Log.i(AdManager.TAG, "sendStartSession " + context.getPackageName());
	}
}
