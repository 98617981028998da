// Stand-in for the Applilink ad network SDK's reward ads: see ApplilinkNetwork.
package jp.applilink.sdk.reward;

import android.app.Activity;
import android.util.Log;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkWebViewListener;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

public class RewardNetwork
{
	public static void getAdStatus(ApplilinkNetworkHandler handler)
	{
		handler.onSuccess(Integer.valueOf(ApplilinkNetwork.adStatus));
	}

	public static void openAdScreen(Activity activity, String placement, ApplilinkWebViewListener listener)
	{
		Log.i(ApplilinkNetwork.TAG, "openAdScreen " + placement);
		// The activity is ignored and no ad is shown; the listener only hears opened then closed,
		// or a failed open.
		ApplilinkNetwork.open(listener);
	}
}
