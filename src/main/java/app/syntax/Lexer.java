/*
 * Defines the base lexer. The constructor sets up empty cache, symbol and token collections, and
 * subclasses state whether they lex incrementally. createReader returns null unless overridden,
 * and getSettings lazily creates a single shared EditorSettings.
 */
package app.syntax;

import app.api.CharSequenceReader;
import app.api.TextSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 词法分析器的接口
 */
public abstract class Lexer {
  public static final char[] DELIMITERS = new char[]{
    '(', ')',
    '{', '}',
    '.', ',', ';', '=', '+', '-', '/', '*', 
    '&', '!', '|', ':', '[', ']', '<', '>', '?',
    '~', '%', '^'
  };

  public final HashMap cache;

  public final HashMap symbols;

  public final ArrayList tokens;

  public String[] keywords;

  public String[] names;

  public final String[] words;

  /**
   * 传递设置
   */
  public EditorSettings getSettings() {
    if(EditorSettings.instance==null) EditorSettings.instance=new EditorSettings();
    return EditorSettings.instance;
  }

  /**
   * 创建底层输入流的封装对象
   */
  public TextSource createReader(CharSequenceReader reader) {
    return null;
  }

  public abstract boolean isIncremental();

  public Lexer() {
    cache=new HashMap();
    symbols=new HashMap(0);
    char[] delimiters=DELIMITERS;
    HashSet set=new HashSet(24);
    // The bound 24 is the length of DELIMITERS; a delimiter added there is not copied unless this
    // count changes too.
    for(int i=0;i<24;i++)
      set.add(delimiters[i]);
    tokens=new ArrayList();
    names=new String[0];
    words=new String[0];
  }

  public static boolean isWhitespace(char c) {
    // Besides the five ASCII blank characters, the char value 0xffff also counts as whitespace.
    return c==' '||c=='\n'||c=='\t'||c=='\r'||c=='\f'||c==0xffff;
  }
}
