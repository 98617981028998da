package jp.obririx.chronosring;

import jp.applilink.sdk.common.ApplilinkProvider;

/**
 * Subclasses the SDK's provider without changes, giving it a class in this package.
 */
public class ChronosRingProvider extends ApplilinkProvider {

}
