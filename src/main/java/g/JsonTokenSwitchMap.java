/*
 * Maps each android.util.JsonToken ordinal to a small case number so code can switch on a token
 * through an int array. NAME, BEGIN_OBJECT, END_OBJECT, END_ARRAY and END_DOCUMENT get 1 to 5, and
 * every other token stays 0.
 */
package g;

import android.util.JsonToken;

public abstract class JsonTokenSwitchMap {

    public static final int[] $SwitchMap$android$util$JsonToken = new int[JsonToken.values().length];

    static {
        // Each entry is filled in its own try block, so a token constant that is missing at
        // runtime leaves only that slot at 0 while the class still loads.
        try {
            $SwitchMap$android$util$JsonToken[JsonToken.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$android$util$JsonToken[JsonToken.BEGIN_OBJECT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$android$util$JsonToken[JsonToken.END_OBJECT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$android$util$JsonToken[JsonToken.END_ARRAY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$android$util$JsonToken[JsonToken.END_DOCUMENT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }

}
