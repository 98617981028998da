// Stand-in for the Applilink ad network SDK's ad screen listener.
package jp.applilink.sdk.common;

public interface ApplilinkWebViewListener
{
	void OnOpened();

	void OnFailedOpen(Throwable e);

	void OnClosed();

	void OnClosedWithError(int errorCode, String description);
}
