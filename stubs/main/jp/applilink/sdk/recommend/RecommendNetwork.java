// Stand-in for the Applilink ad network SDK's app list: see ApplilinkNetwork.
package jp.applilink.sdk.recommend;

import android.app.Activity;
import android.util.Log;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkWebViewListener;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

public class RecommendNetwork
{
	public static void getAppListStatus(ApplilinkNetworkHandler handler)
	{
		handler.onSuccess(Integer.valueOf(ApplilinkNetwork.adStatus));
	}

	public static void openAppList(Activity activity, String placement, ApplilinkWebViewListener listener)
	{
		Log.i(ApplilinkNetwork.TAG, "openAppList " + placement);
		// The activity is ignored and no list is shown; the listener only hears opened then
		// closed, or a failed open.
		ApplilinkNetwork.open(listener);
	}
}
