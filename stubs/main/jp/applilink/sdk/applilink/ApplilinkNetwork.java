// Stand-in for the Applilink ad network SDK: shows no ads and reaches no server. It logs what it is
// given and answers with the ad status and open result that a test sets here.
package jp.applilink.sdk.applilink;

import android.content.Context;
import android.util.Log;

import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.ApplilinkWebViewListener;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

public class ApplilinkNetwork
{
	public static final String TAG = "Applilink";
	/** The ad status every status request answers: 0 no ads, 1 ads. */
	public static int adStatus = 0;
	/** When set, every open answers OnFailedOpen. */
	public static boolean failOpen = false;

	public static void initialize(Context context, String appId, ApplilinkConsts.Environment environment, ApplilinkNetworkHandler handler)
	{
		Log.i(TAG, "initialize " + appId + " " + environment);
		handler.onSuccess(null);
	}

	public static void setUserId(String userId)
	{
		Log.i(TAG, "setUserId " + userId);
	}

	/** Shows no screen: answers opened then closed, or a failed open. */
	public static void open(ApplilinkWebViewListener listener)
	{
		if (failOpen)
		{
			listener.OnFailedOpen(new IllegalStateException("ad screen failed to open"));
			return;
		}
		listener.OnOpened();
		listener.OnClosed();
	}
}
