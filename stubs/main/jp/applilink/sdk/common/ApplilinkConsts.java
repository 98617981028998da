// Stand-in for the Applilink ad network SDK's constants.
package jp.applilink.sdk.common;

public class ApplilinkConsts
{
	public enum Environment
	{
		SANDBOX, RELEASE
	}
}
