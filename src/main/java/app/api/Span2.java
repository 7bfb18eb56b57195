package app.api;

/**
 * One recorded edit of the undo history: text inserted (TextToken) or removed (SpaceToken) at
 * start. Spans of one group are undone and redone together.
 */
public abstract class Span2 {
  public int group;
  public String text;
  public int start;
  public int length;
  public EditableText document;

  public abstract void undo();

  public abstract void redo();

  /**
   * Where the caret lands after this span is undone.
   */
  public abstract int getUndoPosition();

  /**
   * Where the caret lands after this span is redone.
   */
  public abstract int getRedoPosition();
}
