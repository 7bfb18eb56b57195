package app.event;

/**
 * Told of every change of an EditableText before it is applied.
 */
public interface TextListener {

  /**
   * @param text the text inserted or removed
   * @param start where it starts
   * @param group the undo group of the change
   * @param removed true when text is removed, false when it is inserted
   * @param typed true for an edit in the editor, false for undo and redo
   */
  public void onTextChanged(String text, int start, int group, boolean removed, boolean typed);
}
