// Stand-in for the Fox ad-tracking SDK: sends nothing, logs each call with its values.
package jp.appAdForce.android;

import android.util.Log;

public class LtvManager
{
	public LtvManager(AdManager adManager)
	{
	}

	public void sendLtvConversion(int value, String userId)
	{
		Log.i(AdManager.TAG, "sendLtvConversion " + value + " " + userId);
	}
}
