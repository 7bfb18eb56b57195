/*
 * Provides a non-incremental lexer with an empty keyword list, created on the first getInstance
 * call and then reused.
 */
package app.syntax;

/**
 * 简单的不做词法分析的实现
 */
public final class SimpleLexer extends Lexer {
  public static SimpleLexer instance;
  public static Lexer getInstance() {
    if(instance==null) {
      SimpleLexer simple_lexer=new SimpleLexer();
      simple_lexer.keywords=new String[0];
      instance=simple_lexer;
    }
    return instance;
  }
  @Override
  public final boolean isIncremental() { return false; }
}
