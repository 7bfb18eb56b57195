package app.api;

import java.io.Reader;

public final class CharSequenceReader extends Reader {
    // the CharSequence being read
    public CharSequence text;
    // position (index) in the CharSequence
    public int position = 0;

    /**
     * Creates a new reader
     *
     * @param text
     *            the CharSequence used as input
     */
    public CharSequenceReader(EditableText text) {
        this.text = text;
    }

    @Override
    public void close() {
        text = null;
        position = 0;
    }

    @Override
    public int read(char[] buffer, int offset, int len) {
        // Chars left, capped at len. For example, length 10, position 7 and len 5 give count 3. A
        // count of 0 or less means end of stream.
        final int count = Math.min(text.length() - position, len);
        for (int i = 0; i < count; i++) {
            char c;
            try {
                // position advances even when charAt fails, so a failed index is skipped, not
                // retried.
                c = text.charAt(position++);
            } catch (Exception e) {
                continue;
            }
            try {
                buffer[offset] = c;
            } catch (Exception e) {
            }
            offset++;
        }

        if (count <= 0)
            return -1;

        return count;
    }
}
