package app.syntax;

import app.api.EditableText;

/**
 * 词形变换器
 */
public interface TokenRenderer {

  /**
   * 对指定的词形进行变换
   *
   * @param text 文本
   */
  public CharSequence render(EditableText text, int caret);
}
