package jp.obririx.chronosring;

/**
 * Holds the name of the app's own C2D_MESSAGE permission.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.obririx.chronosring.permission.C2D_MESSAGE";
    }
}
