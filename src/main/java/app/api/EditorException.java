/*
 * Gives application exceptions an abstract base, plus a static check that reports a false
 * condition and never throws.
 */
package app.api;

import android.util.Log;

/**
 * Abstract superclass for application-specific exceptions.
 *
 */
public abstract class EditorException extends Exception {
    public static void assertTrue(String msg, boolean condition) {
        if (!condition) {
            System.err.print("TextWarrior assertion failed: ");
            Log.i("CodeEditor", msg);
        }
    }
}
