// Stand-in for the Fox ad-tracking SDK: sends nothing, logs each call with its values.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager
{
	static final String TAG = "Fox";

	public AdManager(Context context)
	{
	}

	public void sendConversion(String url)
	{
		Log.i(TAG, "sendConversion " + url);
	}

	public void sendReengagementConversion(Intent intent)
	{
		Log.i(TAG, "sendReengagementConversion " + intent);
	}
}
