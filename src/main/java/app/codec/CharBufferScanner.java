/*
 * Splits text read from a Reader into integer token codes using a table-driven DFA that keeps the
 * longest match. A static initializer expands compact run-length strings into character-class,
 * row-offset, transition, attribute and action tables once, at class load. nextToken picks a start
 * state from lexicalState, maps each code point to a class, and walks transitions while
 * remembering the last accepting state; it then maps that state to an action that returns a code,
 * changes lexicalState, or skips the text and scans again. refillBuffer shifts, grows and fills
 * the shared buffer whenever the DFA runs past the data read so far. Callers must set input and a
 * non-empty buffer before the first nextToken, since this class assigns neither.
 */
package app.codec;

import app.api.TextSource;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * Scanner over a character source. Its lookup tables are decoded from
 * run-length encoded strings when the class is loaded.
 */
public final class CharBufferScanner implements TextSource {

    // ── Lookup tables ─────────────────────────────────────────────────────
  /**
   * maps each lexical state to its DFA start state
   */
  public static final int[] lexicalStates = {
          0, 0, 1, 1, 2, 2, 3, 3, 4, 4,
  };
  /**
   * Indexed by code point >> 8, so 4352 entries cover every block up to 0x10FFFF >> 8 = 4351. Each
   * entry is ORed with the character's low byte to index charClassLow.
   */
  public static final int[] charClassHigh;

  /**
   * Holds 512 class numbers. Characters below 256 index it directly; all others index it through
   * their charClassHigh entry ORed with their low byte.
   */
  public static final int[] charClassLow;
  /**
   * Gives the index where each DFA state's row starts in transitionTable: the next state for class
   * c in state s is transitionTable[rowOffset[s] + c]. It has 62 entries, one per state, like
   * stateAttributes and actionForState.
   */
  public static final int[] rowOffset;

  /**
   * Holds the rows of next states laid end to end; an entry of -1 means no transition and ends the
   * DFA walk.
   */
  public static final int[] transitionTable;

  /**
   * per DFA state: bit 1 marks an accepting state, bit 8 ends the match at once
   */
  public static final int[] stateAttributes;

  /**
   * nextToken throws entry 1 when the input matches no rule, and falls back to entry 0 if that
   * lookup fails.
   */
  public static final String[] errorMessages;

  /**
   * Maps an accepting DFA state to the action number that the switch in nextToken dispatches on.
   */
  public static final int[] actionForState;

    // ── Scanner state ─────────────────────────────────────────────────────
  /**
   * buffer of actually read characters;
   * the current lexeme text is in the buffer between {@code lexemeStart} and {@code markedPosition}
   */
  public char[] buffer;
  /**
   * start position of the current lexeme in {@code buffer}
   */
  public int lexemeStart;
  /**
   * position of the next character to read in {@code buffer}
   */
  public int currentPosition;
  /**
   * end position of the last match in {@code buffer}
   */
  public int markedPosition;
  /**
   * position of the end of the buffer's content - {@code bufferLength <= buffer.length}
   */
  public int bufferLength;

  /**
   * This is the source refillBuffer reads from, and nothing in this class assigns it.
   */
  public Reader input;
  /**
   * {@code true} iff the scanner is at EOF.
   */
  public boolean atEOF;

  /**
   * the current state of the DFA
   */
  public int currentState;
  /**
   * the current lexical state; selects the DFA start state through {@code lexicalStates}
   */
  public int lexicalState;
  /**
   * 1 while a trailing high surrogate is held back behind {@code bufferLength}, else 0
   */
  public int finalHighSurrogate;


    // ── Lookup table decompression ───────────────────────────────────────
    // Most tables are stored as (count, value) pairs; each value is repeated
    // count times, and at least once.
    static {
        // Holds one entry per 256-code-point block: 0x110000 / 256 = 4352.
        int[] highTable = new int[4352];
        int highPos = 0;
        int highOut = 0;
        // The loop bound of 4 chars allows exactly two (count, value) pairs.
        while (highPos < 4) {
            int count = "\1\0\u10ff\u0100"
                    .charAt(highPos);
            char value = "\1\0\u10ff\u0100"
                    .charAt(highPos + 1);
            highPos += 2;
            do {
                highTable[highOut++] = value;
                count--;
            } while (count > 0);
        }
        charClassHigh = highTable;

        int[] lowTable = new int[512];
        int lowPos = 0;
        int lowOut = 0;
        // The 122 chars form 61 pairs, and their counts must total exactly 512. A larger total
        // writes past the array; a smaller one leaves trailing zero entries.
        while (lowPos < 122) {
            int count = ("\11\0\1\1\1\2\1\0\1\3\1\4\22\0\1\1"
                    + "\1\5\1\6\1\7\1\10\2\5\1\11\2\12\1\13"
                    + "\1\14\1\15\1\16\1\17\1\20\12\21\1\22\1\23"
                    + "\1\24\1\5\1\25\1\26\1\0\4\27\1\30\12\27"
                    + "\1\30\12\27\1\31\1\32\1\31\1\5\1\33\1\0"
                    + "\2\27\1\34\1\35\1\36\1\37\2\27\1\40\2\27"
                    + "\1\41\1\27\1\42\1\27\1\30\4\27\1\43\5\27"
                    + "\1\44\1\5\1\44\1\5\u0181\0")
                    .charAt(lowPos);
            char value = ("\11\0\1\1\1\2\1\0\1\3\1\4\22\0\1\1"
                    + "\1\5\1\6\1\7\1\10\2\5\1\11\2\12\1\13"
                    + "\1\14\1\15\1\16\1\17\1\20\12\21\1\22\1\23"
                    + "\1\24\1\5\1\25\1\26\1\0\4\27\1\30\12\27"
                    + "\1\30\12\27\1\31\1\32\1\31\1\5\1\33\1\0"
                    + "\2\27\1\34\1\35\1\36\1\37\2\27\1\40\2\27"
                    + "\1\41\1\27\1\42\1\27\1\30\4\27\1\43\5\27"
                    + "\1\44\1\5\1\44\1\5\u0181\0")
                    .charAt(lowPos + 1);
            lowPos += 2;
            do {
                lowTable[lowOut++] = value;
                count--;
            } while (count > 0);
        }
        charClassLow = lowTable;

        int[] actionTable = new int[62];
        int actionPos = 0;
        int actionOut = 0;
        // The 90 chars form 45 pairs, whose counts must total the 62 slots, one action per DFA
        // state.
        while (actionPos < 90) {
            int count = ("\5\0\1\1\1\2\2\3\1\12\1\7\1\27\1\4"
                    + "\1\14\1\10\1\20\1\12\1\16\1\12\1\6\1\15"
                    + "\1\13\1\15\1\21\1\11\2\22\1\25\2\23\1\26"
                    + "\1\25\1\34\1\1\1\31\3\27\1\14\1\0\1\16"
                    + "\1\5\1\30\1\6\1\17\1\24\1\0\1\25\1\34"
                    + "\2\32\10\27\1\35\1\27\1\33")
                    .charAt(actionPos);
            char value = ("\5\0\1\1\1\2\2\3\1\12\1\7\1\27\1\4"
                    + "\1\14\1\10\1\20\1\12\1\16\1\12\1\6\1\15"
                    + "\1\13\1\15\1\21\1\11\2\22\1\25\2\23\1\26"
                    + "\1\25\1\34\1\1\1\31\3\27\1\14\1\0\1\16"
                    + "\1\5\1\30\1\6\1\17\1\24\1\0\1\25\1\34"
                    + "\2\32\10\27\1\35\1\27\1\33")
                    .charAt(actionPos + 1);
            actionPos += 2;
            do {
                actionTable[actionOut++] = value;
                count--;
            } while (count > 0);
        }
        actionForState = actionTable;

        // Each entry is packed from two chars: high 16 bits, then low 16 bits.
        int[] offsetTable = new int[62];
        // Each step here reads two chars as one value with no count. The loop ends after offsetPos
        // 122, so it runs 62 times and fills every entry.
        int offsetPos = 0;
        int offsetOut = 0;
        while (offsetPos < 123) {
            int high = ("\0\0\0\45\0\112\0\157\0\224\0\271\0\336\0\271"
                    + "\0\u0103\0\271\0\271\0\u0128\0\u014d\0\u0172\0\271\0\271"
                    + "\0\u0197\0\u01bc\0\u01e1\0\u0206\0\u022b\0\271\0\271\0\271"
                    + "\0\271\0\u0250\0\u0275\0\u029a\0\271\0\u02bf\0\271\0\u02e4"
                    + "\0\u0309\0\u032e\0\u0353\0\u0378\0\u039d\0\u03c2\0\271\0\u03e7"
                    + "\0\271\0\271\0\u040c\0\u0431\0\271\0\271\0\u02e4\0\u0456"
                    + "\0\271\0\271\0\u047b\0\u04a0\0\u04c5\0\u04ea\0\u050f\0\u0534"
                    + "\0\u0559\0\u057e\0\u05a3\0\u0378\0\u05c8\0\u0378")
                    .charAt(offsetPos) << 16;
            // Shifting the first char up 16 bits and ORing in the second lets one int entry exceed
            // the 16-bit range of a single char; for example, chars 1 and 5 give 65541.
            offsetTable[offsetOut] = ("\0\0\0\45\0\112\0\157\0\224\0\271\0\336\0\271"
                    + "\0\u0103\0\271\0\271\0\u0128\0\u014d\0\u0172\0\271\0\271"
                    + "\0\u0197\0\u01bc\0\u01e1\0\u0206\0\u022b\0\271\0\271\0\271"
                    + "\0\271\0\u0250\0\u0275\0\u029a\0\271\0\u02bf\0\271\0\u02e4"
                    + "\0\u0309\0\u032e\0\u0353\0\u0378\0\u039d\0\u03c2\0\271\0\u03e7"
                    + "\0\271\0\271\0\u040c\0\u0431\0\271\0\271\0\u02e4\0\u0456"
                    + "\0\271\0\271\0\u047b\0\u04a0\0\u04c5\0\u04ea\0\u050f\0\u0534"
                    + "\0\u0559\0\u057e\0\u05a3\0\u0378\0\u05c8\0\u0378")
                    .charAt(offsetPos + 1) | high;
            offsetPos += 2;
            offsetOut++;
        }
        rowOffset = offsetTable;

        // Values are stored shifted up by one.
        int[] transitions = new int[1517];
        int transitionPos = 0;
        int transitionOut = 0;
        // The 580 chars form 290 (count, value) pairs, which must expand to exactly 1517 entries:
        // the rows of all states laid end to end.
        while (transitionPos < 580) {
            int count = ("\1\6\1\7\1\10\1\7\1\11\1\12\1\13\1\14"
                    + "\1\15\1\16\1\17\2\12\1\20\1\21\1\22\1\23"
                    + "\1\24\1\25\1\26\2\12\1\27\2\15\1\30\1\6"
                    + "\11\15\1\31\13\32\1\33\31\32\2\34\1\35\1\34"
                    + "\1\36\1\34\1\37\23\34\1\40\12\34\1\6\1\7"
                    + "\1\35\1\7\1\36\1\12\1\13\1\6\1\15\1\16"
                    + "\1\17\2\12\1\20\1\21\1\22\1\23\1\24\1\25"
                    + "\1\26\1\41\1\12\1\27\2\15\1\30\1\42\11\15"
                    + "\1\31\1\6\1\7\1\35\1\7\1\36\1\12\1\13"
                    + "\1\6\1\43\1\16\1\17\2\12\1\20\1\21\1\22"
                    + "\1\23\1\24\1\25\1\26\2\12\1\27\2\43\1\30"
                    + "\1\42\11\43\1\31\46\0\1\7\1\0\1\7\43\0"
                    + "\1\10\43\0\1\14\25\0\2\44\3\0\1\44\1\45"
                    + "\2\44\1\46\3\44\11\0\1\15\10\0\1\15\5\0"
                    + "\2\15\2\0\11\15\1\0\2\16\1\0\1\16\1\0"
                    + "\4\16\1\47\20\16\1\50\12\16\25\0\1\51\40\0"
                    + "\1\24\36\0\1\52\4\0\1\53\43\0\1\24\1\0"
                    + "\1\24\5\0\1\24\1\54\2\0\3\24\1\54\5\24"
                    + "\23\0\1\55\22\0\13\32\1\0\31\32\20\0\1\56"
                    + "\24\0\2\34\1\0\1\34\1\0\1\34\1\0\23\34"
                    + "\1\57\12\34\2\0\1\35\42\0\4\34\1\60\40\34"
                    + "\2\41\1\0\1\41\1\0\20\41\1\61\17\41\2\0"
                    + "\1\62\1\0\1\63\50\0\1\43\10\0\1\43\5\0"
                    + "\2\43\2\0\11\43\30\0\2\44\3\0\10\44\30\0"
                    + "\2\44\3\0\2\44\1\64\5\44\30\0\2\44\3\0"
                    + "\6\44\1\65\1\44\1\0\2\16\1\0\1\16\1\0"
                    + "\40\16\2\53\1\0\1\53\1\0\40\53\14\0\1\24"
                    + "\1\0\2\24\1\0\1\24\5\0\1\24\1\54\2\0"
                    + "\3\24\1\54\5\24\1\0\4\34\1\0\1\34\1\0"
                    + "\23\34\1\57\12\34\2\0\1\62\71\0\2\44\3\0"
                    + "\3\44\1\66\4\44\30\0\2\44\3\0\1\67\7\44"
                    + "\30\0\2\44\3\0\4\44\1\70\3\44\30\0\2\44"
                    + "\3\0\5\44\1\71\2\44\30\0\2\44\3\0\6\44"
                    + "\1\72\1\44\30\0\2\44\3\0\7\44\1\73\30\0"
                    + "\2\44\3\0\2\44\1\74\5\44\30\0\2\44\3\0"
                    + "\1\44\1\75\6\44\30\0\2\44\3\0\2\44\1\76"
                    + "\5\44\1\0")
                    .charAt(transitionPos);
            // A char cannot be negative, so each value is stored one higher and restored here. A
            // stored 0 becomes the -1 no-transition marker, and a stored 6 becomes state 5.
            int value = ("\1\6\1\7\1\10\1\7\1\11\1\12\1\13\1\14"
                    + "\1\15\1\16\1\17\2\12\1\20\1\21\1\22\1\23"
                    + "\1\24\1\25\1\26\2\12\1\27\2\15\1\30\1\6"
                    + "\11\15\1\31\13\32\1\33\31\32\2\34\1\35\1\34"
                    + "\1\36\1\34\1\37\23\34\1\40\12\34\1\6\1\7"
                    + "\1\35\1\7\1\36\1\12\1\13\1\6\1\15\1\16"
                    + "\1\17\2\12\1\20\1\21\1\22\1\23\1\24\1\25"
                    + "\1\26\1\41\1\12\1\27\2\15\1\30\1\42\11\15"
                    + "\1\31\1\6\1\7\1\35\1\7\1\36\1\12\1\13"
                    + "\1\6\1\43\1\16\1\17\2\12\1\20\1\21\1\22"
                    + "\1\23\1\24\1\25\1\26\2\12\1\27\2\43\1\30"
                    + "\1\42\11\43\1\31\46\0\1\7\1\0\1\7\43\0"
                    + "\1\10\43\0\1\14\25\0\2\44\3\0\1\44\1\45"
                    + "\2\44\1\46\3\44\11\0\1\15\10\0\1\15\5\0"
                    + "\2\15\2\0\11\15\1\0\2\16\1\0\1\16\1\0"
                    + "\4\16\1\47\20\16\1\50\12\16\25\0\1\51\40\0"
                    + "\1\24\36\0\1\52\4\0\1\53\43\0\1\24\1\0"
                    + "\1\24\5\0\1\24\1\54\2\0\3\24\1\54\5\24"
                    + "\23\0\1\55\22\0\13\32\1\0\31\32\20\0\1\56"
                    + "\24\0\2\34\1\0\1\34\1\0\1\34\1\0\23\34"
                    + "\1\57\12\34\2\0\1\35\42\0\4\34\1\60\40\34"
                    + "\2\41\1\0\1\41\1\0\20\41\1\61\17\41\2\0"
                    + "\1\62\1\0\1\63\50\0\1\43\10\0\1\43\5\0"
                    + "\2\43\2\0\11\43\30\0\2\44\3\0\10\44\30\0"
                    + "\2\44\3\0\2\44\1\64\5\44\30\0\2\44\3\0"
                    + "\6\44\1\65\1\44\1\0\2\16\1\0\1\16\1\0"
                    + "\40\16\2\53\1\0\1\53\1\0\40\53\14\0\1\24"
                    + "\1\0\2\24\1\0\1\24\5\0\1\24\1\54\2\0"
                    + "\3\24\1\54\5\24\1\0\4\34\1\0\1\34\1\0"
                    + "\23\34\1\57\12\34\2\0\1\62\71\0\2\44\3\0"
                    + "\3\44\1\66\4\44\30\0\2\44\3\0\1\67\7\44"
                    + "\30\0\2\44\3\0\4\44\1\70\3\44\30\0\2\44"
                    + "\3\0\5\44\1\71\2\44\30\0\2\44\3\0\6\44"
                    + "\1\72\1\44\30\0\2\44\3\0\7\44\1\73\30\0"
                    + "\2\44\3\0\2\44\1\74\5\44\30\0\2\44\3\0"
                    + "\1\44\1\75\6\44\30\0\2\44\3\0\2\44\1\76"
                    + "\5\44\1\0")
                    .charAt(transitionPos + 1) - 1;
            transitionPos += 2;
            do {
                transitions[transitionOut++] = value;
                count--;
            } while (count > 0);
        }
        transitionTable = transitions;

        errorMessages = new String[]{"Unknown internal scanner error", "Error: could not match input",
                "Error: pushback value was too large"};

        int[] prefixData = new int[62];
        int prefixPos = 0;
        int prefixOut = 0;
        // The 48 chars form 24 pairs, which expand to one attribute per DFA state, 62 in all.
        while (prefixPos < 48) {
            int count = ("\5\0\1\11\1\1\1\11\1\1\2\11\3\1\2\11"
                    + "\5\1\4\11\3\1\1\11\1\1\1\11\7\1\1\11"
                    + "\1\0\2\11\2\1\2\11\1\0\1\1\2\11\14\1")
                    .charAt(prefixPos);
            char value = ("\5\0\1\11\1\1\1\11\1\1\2\11\3\1\2\11"
                    + "\5\1\4\11\3\1\1\11\1\1\1\11\7\1\1\11"
                    + "\1\0\2\11\2\1\2\11\1\0\1\1\2\11\14\1")
                    .charAt(prefixPos + 1);
            prefixPos += 2;
            do {
                prefixData[prefixOut++] = value;
                count--;
            } while (count > 0);
        }
        stateAttributes = prefixData;
    }

  /**
   * Refills the input buffer.
   *
   * @return      {@code false}, iff there was new input.
   *
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  public final boolean refillBuffer() throws java.io.IOException {

    /* first: make room (if you can) */
    if (lexemeStart > 0) {
      // A held-back high surrogate sits just past bufferLength. Counting it back in before the
      // shift moves it along with the rest of the data.
      bufferLength += finalHighSurrogate;
      finalHighSurrogate = 0;
      // Characters before the current lexeme can no longer be part of a match, so they are dropped
      // and the lexeme moves to index 0. Every position is shifted by the same amount so that all
      // of them stay aligned.
      System.arraycopy(buffer, lexemeStart, buffer, 0, bufferLength - lexemeStart);
      bufferLength -= lexemeStart;
      currentPosition -= lexemeStart;
      markedPosition -= lexemeStart;
      lexemeStart = 0;
    }

    /* is the buffer big enough? */
    if (currentPosition >= buffer.length - finalHighSurrogate) {
      /* if not: blow it up */
      char[] newBuffer = new char[Math.min(buffer.length * 2, Integer.MAX_VALUE)];
      // The buffer is doubled only when no room is left past currentPosition even after the shift,
      // so a lexeme longer than the buffer still fits. The copy keeps every old index valid.
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
      // After growing, the held-back surrogate has room behind it, so it rejoins the counted data.
      bufferLength += finalHighSurrogate;
      finalHighSurrogate = 0;
    }

    /* finally: fill the buffer with new input */
    int numRead = input.read(buffer, bufferLength, buffer.length - bufferLength);

    // A Reader returns 0 characters legitimately only for a zero-length request, which happens
    // only when the buffer is full. A zero from any other request is treated as an error instead
    // of being retried, which could loop forever.
    if (numRead == 0) {
      if (buffer.length - bufferLength == 0) {
        throw new EOFException("Scan buffer limit reached ["+buffer.length+"]");
      } else {
        throw new IOException("Reader returned 0 characters. See JFlex examples/zero-reader for a workaround.");
      }
    } else if (numRead > 0) {
      bufferLength += numRead;
      /* unicode fix */
      if (Character.isHighSurrogate(buffer[bufferLength - 1])) {
        // bufferLength was just raised by numRead, so the right side equals the free space before
        // the read. Equality means the read filled the buffer, and no character can follow the
        // trailing high surrogate.
        if (numRead == buffer.length - bufferLength + numRead) {
          // Hiding the high surrogate until its low half arrives on a later refill keeps
          // codePointAt in nextToken from splitting a pair.
          --bufferLength;
          finalHighSurrogate = 1;
        } else {
          // There is still room, so one more char is read to complete the pair. End of stream at
          // this point makes the call report EOF.
          int c = input.read();
          if (c == -1) {
            return true;
          } else {
            buffer[bufferLength++] = (char) c;
          }
        }
      }
      /* potentially more input available */
      return false;
    }

    /* numRead < 0 ==> end of stream */
    return true;
  }

  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  @Override
  public final int nextToken() throws java.io.IOException {
    // The buffer and its end are cached in locals for speed. They are reloaded after every
    // refillBuffer call, because a refill may shift or replace the buffer.
    int zzEndReadL = bufferLength;
    char[] zzBufferL = buffer;

    // Each pass scans one match. Passes whose action returns no token loop back here and start at
    // the end of the previous match.
    while (true) {
      int zzMarkedPosL = markedPosition;

      /* is the last character of the previous match a CR? */
      boolean zzR = false;
      int charAdvC;
      // zzR ends true only if the previous match's last code point is a CR. For example, text
      // ending in CR leaves it set, while CR LF clears it at the LF, because case 10 breaks out to
      // the reset.
      for (int zzCharS = lexemeStart; zzCharS < zzMarkedPosL; zzCharS += charAdvC) {
        int zzCodePointL = Character.codePointAt(zzBufferL, zzCharS, zzMarkedPosL);
        charAdvC = Character.charCount(zzCodePointL);
        switch (zzCodePointL) {
          case 13:
            zzR = true;
            continue;
          case 133:
          case 8232:
          case 8233:
            break;
          case 10:
            if (zzR) {
              break;
            }
            continue;
          default:
            zzR = false;
            continue;
        }
        zzR = false;
      }

      if (zzR) {
        // the character after a trailing CR is read but not used
        char zzPeek;
        // Refilling may shift the buffer, so the marked position is reloaded along with the
        // buffer.
        if (zzMarkedPosL < zzEndReadL) {
          zzPeek = zzBufferL[zzMarkedPosL];
        } else if (!atEOF) {
          boolean eof = refillBuffer();
          zzEndReadL = bufferLength;
          zzMarkedPosL = markedPosition;
          zzBufferL = buffer;
          if (!eof) {
            zzPeek = zzBufferL[zzMarkedPosL];
          }
        }
      }

      // The new lexeme starts where the last match ended.
      lexemeStart = zzMarkedPosL;
      currentPosition = zzMarkedPosL;
      int zzCurrentPosL = zzMarkedPosL;

      int zzAction = -1;
      // lexicalStates stores its values in pairs, so the lexicalState values the actions set (0,
      // 2, 4, 6 and 8) select start states 0 through 4.
      currentState = lexicalStates[lexicalState];
      // A start state that is itself accepting records the empty match as the fallback action.
      if ((stateAttributes[currentState] & 1) == 1) {
        zzAction = currentState;
      }

      int zzInput;
      while (true) {

        // A whole code point is read here, so a surrogate pair advances the position by two chars.
        if (zzCurrentPosL < zzEndReadL) {
          zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL, zzEndReadL);
          zzCurrentPosL += Character.charCount(zzInput);
        } else if (atEOF) {
          zzInput = -1;
          break;
        } else {
          // Positions are written back before refilling so that refillBuffer shifts them together
          // with the buffer; they are then read back into the locals.
          currentPosition = zzCurrentPosL;
          markedPosition = zzMarkedPosL;
          boolean eof = refillBuffer();
          zzCurrentPosL = currentPosition;
          zzMarkedPosL = markedPosition;
          zzBufferL = buffer;
          zzEndReadL = bufferLength;
          if (eof) {
            zzInput = -1;
            break;
          }

          zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL, zzEndReadL);
          zzCurrentPosL += Character.charCount(zzInput);
        }

        // characters below 256 index the class table directly
        int zzLow = zzInput & 0xff;
        int zzCharClass = zzLow == zzInput
                ? charClassLow[zzLow]
                : charClassLow[zzLow | charClassHigh[zzInput >> 8]];
        // A -1 entry means the DFA cannot go further, so the walk stops and the last accepted
        // match stands.
        int zzNext = transitionTable[rowOffset[currentState] + zzCharClass];

        if (zzNext == -1) {
          break;
        }

        currentState = zzNext;

        int zzAttributes = stateAttributes[zzNext];
        if ((zzAttributes & 1) == 1) {
          // The longest match so far is remembered here. The DFA keeps reading past it and falls
          // back to it if it later gets stuck.
          zzAction = zzNext;
          zzMarkedPosL = zzCurrentPosL;
          if ((zzAttributes & 8) == 8) {
            break;
          }
        }
      }

      // Committing the match end here is what getText, getLength and the next pass read, even
      // though the DFA may have read further ahead.
      markedPosition = zzMarkedPosL;
      // currentPosition changes only at refills, so it still equals lexemeStart only when the
      // input ran out before this match read any character. In that case atEOF is set and 0 is
      // returned.
      if (zzInput == -1 && lexemeStart == currentPosition) {
        atEOF = true;
        return 0;
      }

      if (zzAction >= 0) {
        // Turns the accepting state into its action number. A value of -1 is left as it is and
        // reaches the default case.
        zzAction = actionForState[zzAction];
      }

      switch (zzAction) {
        case 1:
          return 24;

        case 2:
          return 23;

        case 3:
          return 22;

        case 4:
          return 1;

        // Setting lexicalState changes the start state of later matches; the value 2 selects start
        // state 1 through lexicalStates.
        case 5:
          lexicalState = 2;
          return 7;

        case 6:
          return 2;

        // The value 4 selects start state 2 for later matches.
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

        // Setting lexicalState to 0 returns later matches to start state 0.
        case 19:
          lexicalState = 0;
          return 22;

        case 20:
          lexicalState = 0;
          return 7;

        // Actions 21 and 22 leave the switch without returning in their case, so they reach the
        // final return after it. Action 22 also resets lexicalState to 0.
        case 21:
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

        // The value 6 selects start state 3 for later matches.
        case 27:
          lexicalState = 6;
          return 19;

        case 28:
          return 18;

        // The value 8 selects start state 4 for later matches.
        case 29:
          lexicalState = 8;
          return 19;

        // actions without a token: scan on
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
          continue;

        // Reached for -1, when the walk passed no accepting state, and for any action number that
        // has no case.
        default: {
          String message;
          try {
            message = errorMessages[1];
          }
          catch (ArrayIndexOutOfBoundsException e) {
            message = errorMessages[0];
          }

          throw new Error(message);
        }
      }
      // Reached only from actions 21 and 22, which break out of the switch.
      return 17;
    }
  }

  /**
   * Builds the text of the span from lexemeStart up to markedPosition, which nextToken committed
   * for the last match.
   */
  @Override
  public final String getText() {
    // Valid only until the next nextToken, which may move or overwrite the buffer.
    return new String(buffer, lexemeStart, markedPosition - lexemeStart);
  }

  @Override
  public final int getLength() {
    // The length counts chars, not code points, so a surrogate pair in the match adds 2.
    return markedPosition - lexemeStart;
  }

}
