package app.codec;

import app.api.TextSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

// Table-driven scanner over a buffered character input, refilling the buffer from a reader.
public final class CharLookupReader implements TextSource {
    /**
     * Start state of the automaton for each lexical state.
     */
    public static final int[] LEXICAL_STATES = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * Top level of the character map, indexed by the high bits of a code point.
     */
    public static final int[] CHAR_CLASS_HIGH;
    /**
     * Blocks of the character map, giving the character class.
     */
    public static final int[] CHAR_CLASS_LOW;
    /**
     * Action number for each state.
     */
    public static final int[] ACTIONS;
    /**
     * Offset of each state's row in the transition table.
     */
    public static final int[] ROW_MAP;
    /**
     * Transition table; -1 means no transition.
     */
    public static final int[] TRANSITIONS;
    /**
     * Scanner error messages.
     */
    public static final String[] ERROR_MESSAGES;
    /**
     * Attributes of each state: bit 1 final, bit 8 no further transitions.
     */
    public static final int[] ATTRIBUTES;

    // The tables are shared with CharBufferScanner, which decodes them from its packed strings.
    static {
        CHAR_CLASS_HIGH = CharBufferScanner.charClassHigh;
        CHAR_CLASS_LOW = CharBufferScanner.charClassLow;
        ACTIONS = CharBufferScanner.actionForState;
        ROW_MAP = CharBufferScanner.rowOffset;
        TRANSITIONS = CharBufferScanner.transitionTable;
        ERROR_MESSAGES = CharBufferScanner.errorMessages;
        ATTRIBUTES = CharBufferScanner.stateAttributes;
    }

    /**
     * This is the reader the scanner gets its input from.
     */
    public Reader input;

    /**
     * The current state of the automaton.
     */
    public int currentState;

    /**
     * The current lexical state.
     */
    public int lexicalState;

    /**
     * The character buffer.
     */
    public char[] buffer;

    /**
     * End of the longest match so far.
     */
    public int markedPos;

    /**
     * Current position in the buffer while scanning.
     */
    public int currentPos;

    /**
     * Start of the current match.
     */
    public int lexemeStart;

    /**
     * End of the valid input in the buffer.
     */
    public int bufferLength;

    /**
     * Set once the end of input is reached.
     */
    public boolean atEnd;

    /**
     * 1 while a high surrogate at the end of the buffer is held back, else 0.
     */
    public int finalHighSurrogate;

    @Override
    public final int nextToken() throws IOException {
        int theInput;
        int action;
        int endRead = bufferLength;

        char[] localBuffer = buffer;

        while (true) {
            int peekPos = markedPos;
            int position = lexemeStart;
            int EOLMode = 0;

            // remember whether the previous match ended with '\r'
            while (position < peekPos) {
                // Decoding is bounded by peekPos so a surrogate pair is never read across the end
                // of the previous match.
                int C = Character.codePointAt(localBuffer, position, peekPos);
                int readNum = Character.charCount(C);
                position += readNum;

                EOLMode = (C == '\r') ? 1 : 0;
            }

            // the character following a '\r' is looked at, but not used
            if (EOLMode != 0) {
                if (peekPos < endRead) {
                    char next = localBuffer[peekPos];
                } else if (!atEnd) {
                    boolean eof = refill();
                    endRead = bufferLength;
                    // refill may move or replace the buffer, so positions and the array are
                    // reloaded from the fields.
                    peekPos = markedPos;
                    localBuffer = buffer;
                    if (!eof) {
                        char next = localBuffer[peekPos];
                    }
                }
            }

            lexemeStart = peekPos;
            currentPos = peekPos;

            // lexicalState selects the start state; actions below change it to 0, 2, 4, 6 or 8.
            action = LEXICAL_STATES[lexicalState];
            currentState = action;

            int matchEnd = peekPos;
            // A start state that is not final means no match yet; action stays -1 unless a final
            // state is reached, which leads to the error branch.
            if ((ATTRIBUTES[action] & 1) != 1) {
                action = -1;
            }
            int nextState;

            while (true) {
                if (peekPos >= endRead) {
                    if (atEnd) {
                        theInput = -1;
                        break;
                    }
                    // Positions are parked in fields before refill, because refill shifts the
                    // buffer and translates only the fields; matchEnd rides in markedPos so it is
                    // shifted too.
                    currentPos = peekPos;
                    markedPos = matchEnd;
                    boolean eof = refill();
                    matchEnd = markedPos;
                    peekPos = currentPos;
                    localBuffer = buffer;
                    endRead = bufferLength;
                    if (eof) {
                        theInput = -1;
                        break;
                    }
                    theInput = Character.codePointAt(localBuffer, peekPos, endRead);
                    peekPos += Character.charCount(theInput);
                } else {
                    theInput = Character.codePointAt(localBuffer, peekPos, endRead);
                    peekPos += Character.charCount(theInput);
                }

                int low = theInput & 0xff;
                // Two-level character map: a code point below 256 indexes CHAR_CLASS_LOW directly;
                // otherwise CHAR_CLASS_HIGH[cp >> 8] gives a block base that is OR'd with the low
                // byte, e.g. 0x4E2D uses CHAR_CLASS_HIGH[0x4E] | 0x2D.
                int offs = ROW_MAP[currentState] + (low == theInput ? CHAR_CLASS_LOW[low] : CHAR_CLASS_LOW[low | CHAR_CLASS_HIGH[theInput >> 8]]);
                nextState = TRANSITIONS[offs];
                // No transition ends the scan; the longest final match seen so far (matchEnd,
                // action) wins.
                if (nextState == -1)
                    break;

                currentState = nextState;
                int attributes = ATTRIBUTES[nextState];

                if ((attributes & 1) != 1)
                    continue;

                matchEnd = peekPos;
                action = nextState;
                // Bit 8 marks a state with no further transitions, so scanning stops without
                // reading more input.
                if ((attributes & 8) == 8)
                    break;
            }

            // The match ends at the last accepting position; characters read past it are scanned
            // again on the next call.
            markedPos = matchEnd;

            // end of input
            if (theInput == -1 && lexemeStart == currentPos) {
                atEnd = true;
                return 0;
            }

            if (action >= 0) {
                action = ACTIONS[action];
            }

            switch (action) {
                case 1:
                    return 24;
                case 2:
                    return 23;
                case 3:
                    return 22;
                case 4:
                    return 1;
                case 5:
                    lexicalState = 2;
                    return 7;
                case 6:
                    return 2;
                case 7:
                    lexicalState = 4;
                    return 17;
                case 8:
                    return 12;
                case 9:
                    return 13;
                case 10:
                    return 8;
                case 11:
                    return 16;
                case 12:
                    return 3;
                case 13:
                    return 9;
                case 14:
                    return 11;
                case 15:
                    return 10;
                case 16:
                    return 15;
                case 17:
                    return 14;
                case 18:
                    return 7;
                case 19:
                    lexicalState = 0;
                    return 22;
                case 20:
                    lexicalState = 0;
                    return 7;
                case 21:
                    // Actions 21 and 22 leave the switch and yield 17.
                    break;
                case 22:
                    lexicalState = 0;
                    break;
                case 23:
                    return 19;
                case 24:
                    return 5;
                case 25:
                    return 6;
                case 26:
                    return 4;
                case 27:
                    lexicalState = 6;
                    return 19;
                case 28:
                    return 18;
                case 29:
                    lexicalState = 8;
                    return 19;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                    // matched text is skipped
                    continue;
                default: {
                    // no action matched: scan error
                    String message;
                    try {
                        // Falls back to the first message when the table holds only one entry.
                        message = ERROR_MESSAGES[1];
                    } catch (ArrayIndexOutOfBoundsException ignore) {
                        message = ERROR_MESSAGES[0];
                    }
                    throw new Error(message);
                }
            }
            return 17;
        }
    }

    @Override
    public final String getText() {
        // Text runs from the match start to the match end; the length is in chars, so a surrogate
        // pair counts as two.
        return new String(buffer, lexemeStart, markedPos - lexemeStart);
    }

    @Override
    public final int getLength() {
        return markedPos - lexemeStart;
    }

    /**
     * Refills the buffer.
     *
     * @return     <code>false</code>, iff there was new input.
     *
     * @exception   IOException  if any I/O-Error occurs
     */
    public final boolean refill() throws IOException {

        int C;

        // first: make room (if you can)
        if (lexemeStart > 0) {
            // A held-back high surrogate is counted as valid again before shifting, so it moves
            // with the rest of the text.
            bufferLength = bufferLength + finalHighSurrogate;
            finalHighSurrogate = 0;

            // Text before the current match start is discarded to make room.
            System.arraycopy(buffer, lexemeStart, buffer, 0, bufferLength-lexemeStart);

            // translate stored positions
            bufferLength -= lexemeStart;
            currentPos   -= lexemeStart;
            markedPos    -= lexemeStart;

            lexemeStart = 0;
        }

        // The buffer is doubled only when the scan position has reached its end.
        if (currentPos >= buffer.length - finalHighSurrogate) {
            // if input requires more buffer space

            char[] newBuffer = new char[Math.min(buffer.length * 2, Integer.MAX_VALUE)];
            System.arraycopy(buffer,0,newBuffer,0,buffer.length);
            buffer = newBuffer;

            bufferLength = bufferLength + finalHighSurrogate;
            finalHighSurrogate = 0;
        }

        final int requested = buffer.length - bufferLength;
        final int numRead = input.read(buffer, bufferLength, requested);

        if (numRead == 0) {
          // Zero characters with no room left means the buffer limit; zero with room requested
          // means the reader misbehaved.
          if (requested == 0) {
            throw new EOFException("Scan buffer limit reached ["+buffer.length+"]");
          }
          else {
            throw new IOException("Reader returned 0 characters. See JFlex examples/zero-reader for a workaround.");
          }
        }
        else if (numRead > 0) {
          bufferLength += numRead;

          // a high surrogate at the end of the buffer is held back, or completed
          // with the next character from the reader
          if (Character.isHighSurrogate(buffer[bufferLength - 1])) {
            // When the buffer is full, the trailing high surrogate is held back so it is never
            // decoded without its low half; otherwise one more char is read to complete it.
            if (numRead == requested) {
              bufferLength--;
              finalHighSurrogate = 1;
            } else {
              C = input.read();
              if (C == -1) return true;
              else buffer[bufferLength++] = (char) C;
            }
          }
          return false;
        }
        else {
          // numRead < 0
          return true;
        }
    }

}
