/*
 * Static editor helpers: turn a key event into the character to insert, log any values for
 * debugging, and keep a shared slot for the last toast shown.
 */
package app.api;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Arrays;

public abstract class EditorUtils {

    public static char keyEventToChar(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return '\n';
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            return '\b';
        }
        // Since && binds tighter than ||, Tab always gives a tab, and Space gives a tab only with
        // Shift held.
        if (event.isShiftPressed() && event.getKeyCode() == KeyEvent.KEYCODE_SPACE || event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            return '\t';
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
            return ' ';
        }
        if (event.isPrintingKey()) {
            return (char) event.getUnicodeChar(event.getMetaState());
        }
        // '\0' tells callers the key inserts no character.
        return '\0';
    }

    public static void log(Object... o) {
        Log.d("CodeEditor", "log: " + Arrays.toString(o));
    }

    /**
     * Lets callers cancel the previous toast before showing a new one.
     */
    public static Toast lastToast;
}
