/*
 * Supplies an incremental lexer whose createReader wraps each CharSequenceReader in a new
 * CharBufferScanner with its own 16384-char buffer; getSettings defers to the shared
 * EditorSettings from Lexer.
 */
package app.codec;

import app.api.CharSequenceReader;
import app.api.TextSource;
import app.syntax.EditorSettings;
import app.syntax.Lexer;

public final class CharBufferLexer extends Lexer {
  public static CharBufferLexer instance;

  @Override
  public final EditorSettings getSettings() {
    return super.getSettings();
  }

  /**
   * 缓冲区大小
   */
  protected static final int DEFAULT_BUFFER_SIZE=16384;

  @Override
  public final boolean isIncremental() { return true; }

  @Override
  public final TextSource createReader(CharSequenceReader reader) {
    CharBufferScanner scanner=new CharBufferScanner();
    // Starts in state 0 with no held-back high surrogate, reading from the given input.
    scanner.currentState=0;
    // Each scanner gets its own buffer, so scanners created for different inputs never share
    // characters.
    scanner.buffer=new char[DEFAULT_BUFFER_SIZE];
    scanner.finalHighSurrogate=0;
    scanner.input=reader;
    return scanner;
  }
}
