/*
 * Holds a debug flag and a logging entry point whose Printf discards every message.
 */
package jb.Aska;

final class Global {
    static public final boolean ___DEBUG = false;

    static public void Printf(String message) {
    }
}
