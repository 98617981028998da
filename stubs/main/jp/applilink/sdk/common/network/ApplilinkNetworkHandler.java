// Stand-in for the Applilink ad network SDK's request handler.
package jp.applilink.sdk.common.network;

public interface ApplilinkNetworkHandler
{
	void onSuccess(Object result);

	void onFailure(Throwable error);
}
