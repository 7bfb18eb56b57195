/*
 * Provides an incremental lexer that wraps each CharSequenceReader in a new CharLookupReader, set
 * up like CharBufferLexer's scanner with a private 16384-char buffer.
 */
package app.codec;

import app.api.CharSequenceReader;
import app.api.TextSource;
import app.syntax.Lexer;

public final class ReaderLexer extends Lexer {
  public static ReaderLexer instance;
  /**
   * 缓冲区大小
   */
  protected static final int DEFAULT_BUFFER_SIZE=16384;

  @Override
  public final boolean isIncremental() { return true; }

  @Override
  public final TextSource createReader(CharSequenceReader reader) {
    CharLookupReader obj=new CharLookupReader();
    // Starts in state 0 with no held-back high surrogate.
    obj.currentState=0;
    // A fresh buffer per reader keeps readers independent.
    obj.buffer=new char[DEFAULT_BUFFER_SIZE];
    obj.finalHighSurrogate=0;
    obj.input=reader;
    return obj;
  }
}
