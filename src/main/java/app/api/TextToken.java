/*
 * Replays a recorded insertion: undo removes it and leaves the caret at start, and redo puts the
 * text back with the caret after it.
 */
package app.api;

/**
 * An insertion: undo removes the text again.
 */
public final class TextToken extends Span2 {

  @Override
  public void undo() {
    document.remove(start, length);
  }

  @Override
  public void redo() {
    document.put(start, text);
  }

  @Override
  public int getUndoPosition() {
    return start;
  }

  @Override
  public int getRedoPosition() {
    return start + length;
  }
}
