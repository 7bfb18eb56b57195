/*
 * Replays a recorded removal: undo restores the text at start with the caret after it, and redo
 * removes it again.
 */
package app.api;

/**
 * A removal: undo puts the text back.
 */
public final class SpaceToken extends Span2 {

  @Override
  public void undo() {
    document.put(start, text);
  }

  @Override
  public void redo() {
    document.remove(start, length);
  }

  @Override
  public int getUndoPosition() {
    return start + length;
  }

  @Override
  public int getRedoPosition() {
    return start;
  }
}
