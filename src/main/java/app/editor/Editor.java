package app.editor;

import android.content.Context;
import android.view.View;

import app.api.EditableText;

/**
 * The editing view's document, caret and selection. The selection runs from selectionStart to
 * selectionEnd and is empty when they are equal; view carries the drawing side.
 */
public abstract class Editor extends View {
  public EditableText text;
  public final Editor view = this;
  public int caret;
  public int selectionStart;
  public int selectionEnd;

  public Editor(Context context) {
    super(context);
  }

  public EditableText getText() {
    return text;
  }

  public void clearSelection(boolean redraw) {
    selectionStart = selectionEnd = caret;
    if (redraw) {
      invalidate();
    }
  }

  public void setEdited(boolean edited) {
    text.modified = edited;
  }

  public void setCursor(int position) {
    caret = selectionStart = selectionEnd = Math.max(0, Math.min(position, text.length()));
    scrollToCaret();
    invalidate();
  }

  public abstract void scrollToCaret();

  public abstract void insertText(String s);

  /**
   * Lays the text out and colours it again after it was changed from outside.
   */
  public abstract void refresh();

  /**
   * Selects length chars from start, with the caret at its start or its end.
   */
  public abstract void selectRange(int start, int length, boolean scroll, boolean caretAtStart);
}
