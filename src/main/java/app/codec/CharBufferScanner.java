package app.codec;

import app.api.TextSource;
import java.io.Reader;

/**
 * Scanner over a character source. Its lookup tables are decoded from
 * run-length encoded strings when the class is loaded.
 */
public final class CharBufferScanner implements TextSource {

    // ── Lookup tables ─────────────────────────────────────────────────────
    public static final int[] groupIndex = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    public static final int[] charClassHigh;
    public static final int[] charClassLow;
    public static final int[] actionForState;
    public static final int[] rowOffset;
    public static final int[] transitionTable;
    public static final String[] mapTokenToType;
    public static final int[] prefixTable;

    // ── Scanner state ─────────────────────────────────────────────────────
    public Reader reader;
    public int state;
    public int lexicalState;
    public char[] buffer;
    public int markedPos;
    public int currentPos;
    public int startRead;
    public int endRead;
    public boolean atEof;
    public int finalHighSurrogate;

    // ── Lookup table decompression ───────────────────────────────────────
    // Most tables are stored as (count, value) pairs; each value is repeated
    // count times, and at least once.
    static {
        int[] highTable = new int[4352];
        int highPos = 0;
        int highOut = 0;
        while (highPos < 338) {
            int count = ""
                    .charAt(highPos);
            char value = ""
                    .charAt(highPos + 1);
            highPos += 2;
            do {
                highTable[highOut++] = value;
                count--;
            } while (count > 0);
        }
        charClassHigh = highTable;

        int[] lowTable = new int[31232];
        int lowPos = 0;
        int lowOut = 0;
        while (lowPos < 3694) {
            int count = ""
                    .charAt(lowPos);
            char value = ""
                    .charAt(lowPos + 1);
            lowPos += 2;
            do {
                lowTable[lowOut++] = value;
                count--;
            } while (count > 0);
        }
        charClassLow = lowTable;

        int[] actionTable = new int[262];
        int actionPos = 0;
        int actionOut = 0;
        while (actionPos < 194) {
            int count = ""
                    .charAt(actionPos);
            char value = ""
                    .charAt(actionPos + 1);
            actionPos += 2;
            do {
                actionTable[actionOut++] = value;
                count--;
            } while (count > 0);
        }
        actionForState = actionTable;

        // Each entry is packed from two chars: high 16 bits, then low 16 bits.
        int[] offsetTable = new int[262];
        int offsetPos = 0;
        int offsetOut = 0;
        while (offsetPos < 523) {
            int high = ""
                    .charAt(offsetPos) << 16;
            offsetTable[offsetOut] = ""
                    .charAt(offsetPos + 1) | high;
            offsetPos += 2;
            offsetOut++;
        }
        rowOffset = offsetTable;

        // Values are stored shifted up by one.
        int[] transitions = new int[16259];
        int transitionPos = 0;
        int transitionOut = 0;
        while (transitionPos < 5610) {
            int count = ""
                    .charAt(transitionPos);
            int value = ""
                    .charAt(transitionPos + 1) - 1;
            transitionPos += 2;
            do {
                transitions[transitionOut++] = value;
                count--;
            } while (count > 0);
        }
        transitionTable = transitions;

        mapTokenToType = new String[]{"", "",
                ""};

        int[] prefixData = new int[262];
        int prefixPos = 0;
        int prefixOut = 0;
        while (prefixPos < 132) {
            int count = ""
                    .charAt(prefixPos);
            char value = ""
                    .charAt(prefixPos + 1);
            prefixPos += 2;
            do {
                prefixData[prefixOut++] = value;
                count--;
            } while (count > 0);
        }
        prefixTable = prefixData;
    }
}
