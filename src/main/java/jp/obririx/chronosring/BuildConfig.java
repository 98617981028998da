package jp.obririx.chronosring;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
