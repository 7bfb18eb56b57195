/*
 * Renders and edits a document. refresh re-lexes the whole text into parallel token arrays and
 * lays it out into rows; onDraw paints only the visible rows and finds each char's colour by
 * binary search over the token starts. Line and row starts are sorted offset arrays, and rowOf,
 * xOf, offsetAt and offsetOf convert between offsets, rows, pixels and the server's line and
 * column. Touches, hardware keys and the soft keyboard all end in insertText or deleteBack, which
 * change the EditableText and then call edited to re-lex, re-layout and scroll.
 */
package g;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import app.api.CharSequenceReader;
import app.api.EditorUtils;
import app.api.Problem;
import app.api.TextSource;
import app.editor.Editor;
import app.syntax.EditorSettings;
import app.syntax.Lexer;
import app.syntax.SimpleLexer;
import app.syntax.TokenRenderer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Draws the text in rows, coloured by the lexer's tokens, with the caret, the selection and the
 * server's problems, and takes touches, keys and the soft keyboard's input.
 */
public final class EditorView extends Editor {
  /**
   * The colour kind of each token code of the scanners (src/main/jflex/c.flex), and 25 for a
   * keyword: 0 plain, 1 keyword, 2 number, 3 string, 4 comment, 5 preprocessor, 6 operator.
   */
  public static final int[] KIND = {0, 0, 2, 3, 5, 4, 5, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 5, 0, 0, 0, 0, 0, 1};
  /**
   * Indexed by the kind that KIND gives; darkMode picks the table, and each table has one entry
   * per kind from 0 to 6.
   */
  public static final int[] LIGHT = {0xFF202020, 0xFF0000C0, 0xFF098658, 0xFFA31515, 0xFF008000, 0xFF8000A0, 0xFF7F4000};
  public static final int[] DARK = {0xFFDCDCDC, 0xFF569CD6, 0xFFB5CEA8, 0xFFCE9178, 0xFF6A9955, 0xFFC586C0, 0xFFD7BA7D};
  /**
   * Underline colours indexed by a problem's severity, which onDraw clamps to at most 4.
   */
  public static final int[] SEVERITY = {0xFFE51400, 0xFFE51400, 0xFFF0A000, 0xFF1E90FF, 0xFF1E90FF};

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Width of "m" in the monospace font. It is the advance of every ASCII char, and four times it
   * is the advance of a tab.
   */
  public final float charWidth;
  /**
   * Rows are stacked with no extra spacing, so row n's top is at n times lineHeight.
   */
  public final int lineHeight;
  public final GestureDetector gestures;

  public Lexer lexer = SimpleLexer.getInstance();
  public HashSet<String> keywords = new HashSet<String>();
  /**
   * Parallel arrays: tokenStarts[i] is where token i begins, in ascending order, and tokenCodes[i]
   * is its code. Only the first tokenCount entries are valid.
   */
  public int[] tokenStarts = new int[0];
  public int[] tokenCodes = new int[0];
  public int tokenCount;

  /**
   * Sorted offsets where each line and each display row begin, with lineCount and rowCount valid
   * entries. Without wrap, both arrays hold the same values.
   */
  public int[] lineStarts = new int[0];
  public int lineCount;
  public int[] rowStarts = new int[0];
  public int rowCount;
  public float maxRowWidth;

  public boolean wordWrap;
  public boolean showNonPrinting;
  public TokenRenderer formatter;
  public List<Problem> problems = Collections.emptyList();
  public ListPopupWindow completions;

  public EditorView(Context context) {
    super(context);
    paint.setTypeface(Typeface.MONOSPACE);
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    charWidth = paint.measureText("m");
    Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
    lineHeight = metrics.descent - metrics.ascent;
    setFocusable(true);
    setFocusableInTouchMode(true);
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Taking the down event is what lets the detector see the later tap and scroll events of
        // the same gesture.
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // Touch coordinates are view-relative, so the scroll is added to get content coordinates.
        setCursor(offsetAt(e.getX() + getScrollX(), e.getY() + getScrollY()));
        showProblemAt(caret);
        requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(EditorView.this, 0);
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // dx and dy are the distance since the last scroll event; they are added to the current
        // scroll and then clamped.
        scrollWithin(getScrollX() + (int) dx, getScrollY() + (int) dy);
        return true;
      }
    });
  }

  public void setLexer(Lexer lexer) {
    this.lexer = lexer;
    // The keyword set is rebuilt from the lexer, so an identifier is checked against that lexer's
    // own list.
    keywords = new HashSet<String>(Arrays.asList(lexer.keywords));
    refresh();
  }

  public void setWordWrap(boolean wordWrap) {
    this.wordWrap = wordWrap;
    // Rows depend on wrap mode, so they are laid out again; the tokens stay valid.
    layoutRows();
    invalidate();
  }

  public void setShowNonPrinting(boolean showNonPrinting) {
    this.showNonPrinting = showNonPrinting;
    invalidate();
  }

  public void setFormatter(TokenRenderer formatter) {
    this.formatter = formatter;
  }

  public void setProblems(List<Problem> problems) {
    this.problems = problems;
    invalidate();
  }

  public String getSelectedText() {
    return text.getSubstring(selectionStart, selectionEnd - selectionStart);
  }

  public int getSelectionStart() {
    return selectionStart;
  }

  @Override
  public void refresh() {
    lex();
    layoutRows();
    invalidate();
  }

  /**
   * Splits the text into tokens; an identifier in the lexer's keywords becomes 25.
   */
  public void lex() {
    tokenCount = 0;
    // A null source leaves tokenCount at 0, and colorOf then paints everything as kind 0.
    TextSource source = lexer.createReader(new CharSequenceReader(text));
    if (source == null) {
      return;
    }
    try {
      int start = 0;
      // Tokens are taken as contiguous: each start is the previous start plus the previous token's
      // length, and code 0 ends the scan.
      for (int code; (code = source.nextToken()) != 0; start += source.getLength()) {
        if (tokenCount == tokenStarts.length) {
          // Grows to double plus 64, so the first growth gives 64 slots and the next 192.
          tokenStarts = Arrays.copyOf(tokenStarts, tokenCount * 2 + 64);
          tokenCodes = Arrays.copyOf(tokenCodes, tokenCount * 2 + 64);
        }
        tokenStarts[tokenCount] = start;
        // Only code 1 is checked against the keywords; a match becomes 25, which KIND maps to kind
        // 1.
        tokenCodes[tokenCount++] = code == 1 && keywords.contains(source.getText()) ? 25 : code;
      }
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
  }

  /**
   * Finds where lines start and, with word wrap, where a line is broken at the view's width.
   */
  public void layoutRows() {
    int length = text.length();
    lineCount = 0;
    rowCount = 0;
    maxRowWidth = 0;
    // Before the view is measured this is 0 or less, and wrapping stays off.
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    // Uses <= so that empty text, or text ending in a newline, still gets a final empty line at
    // length.
    for (int lineStart = 0; lineStart <= length; ) {
      lineStarts = add(lineStarts, lineCount++, lineStart);
      rowStarts = add(rowStarts, rowCount++, lineStart);
      float x = 0;
      int i = lineStart;
      for (; i < length && text.charAt(i) != '\n'; i++) {
        float w = advance(text.charAt(i));
        // Breaks before char i when it wouldn't fit, but never before a row's first char, so a
        // char wider than the view still gets a row. For example, with width 100 and charWidth 10,
        // the 11th char of a line starts a new row at x 0.
        if (wordWrap && width > 0 && x + w > width && i > rowStarts[rowCount - 1]) {
          rowStarts = add(rowStarts, rowCount++, i);
          x = 0;
        }
        x += w;
        maxRowWidth = Math.max(maxRowWidth, x);
      }
      // Steps past the newline, which stays the last char of its line's last row.
      lineStart = i + 1;
    }
  }

  /**
   * Callers pass count++, so index never passes the array's length. The array grows to double plus
   * 64 when full, and the result must be stored back because it may be a new array.
   */
  public static int[] add(int[] array, int index, int value) {
    if (index == array.length) {
      array = Arrays.copyOf(array, index * 2 + 64);
    }
    array[index] = value;
    return array;
  }

  public float advance(char c) {
    // A tab is a fixed four chars wide with no tab stops; chars outside ASCII are measured one by
    // one.
    return c == '\t' ? charWidth * 4 : c < 128 ? charWidth : paint.measureText(String.valueOf(c));
  }

  public int rowOf(int offset) {
    // For an offset between row starts, binarySearch returns minus the insertion point minus 1, so
    // -row - 2 is the row before it. For example, with starts {0, 10, 20} and offset 15 the result
    // is -3, giving row 1.
    int row = Arrays.binarySearch(rowStarts, 0, rowCount, offset);
    return row >= 0 ? row : -row - 2;
  }

  public int rowEnd(int row) {
    // The last row runs to the end of the text.
    return row + 1 < rowCount ? rowStarts[row + 1] : text.length();
  }

  public float xOf(int offset) {
    float x = getPaddingLeft();
    for (int i = rowStarts[rowOf(offset)]; i < offset; i++) {
      x += advance(text.charAt(i));
    }
    return x;
  }

  public int offsetAt(float x, float y) {
    // A point above or below the text clamps to the first or last row.
    int row = Math.max(0, Math.min(rowCount - 1, (int) (y / lineHeight)));
    int end = rowEnd(row);
    float left = getPaddingLeft();
    for (int i = rowStarts[row]; i < end; i++) {
      char c = text.charAt(i);
      float w = advance(c);
      // Returns the char whose left half holds x. A newline catches any x past the end of its
      // line, putting the caret before it.
      if (c == '\n' || x < left + w / 2) {
        return i;
      }
      left += w;
    }
    // A wrapped row ends before the first char of the next one.
    return row + 1 < rowCount && text.charAt(end - 1) != '\n' ? end - 1 : end;
  }

  /**
   * The offset of a line and column of the server's, within the text.
   */
  public int offsetOf(int line, int column) {
    // Lines past the text map to its end.
    if (line >= lineCount) {
      return text.length();
    }
    int lineEnd = line + 1 < lineCount ? lineStarts[line + 1] - 1 : text.length();
    return Math.min(lineStarts[line] + column, lineEnd);
  }

  public int colorOf(int offset) {
    int token = Arrays.binarySearch(tokenStarts, 0, tokenCount, offset);
    // Uses the token that starts at or before offset. An offset before the first token takes token
    // 0, no tokens give code 0, and codes beyond KIND fall back to kind 0.
    int code = tokenCount == 0 ? 0 : tokenCodes[token >= 0 ? token : Math.max(0, -token - 2)];
    return (EditorSettings.darkMode ? DARK : LIGHT)[code < KIND.length ? KIND[code] : 0];
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Wrapping depends on the width, so rows are laid out again and the scroll is clamped to the
    // new size.
    layoutRows();
    scrollWithin(getScrollX(), getScrollY());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int[] colors = EditorSettings.darkMode ? DARK : LIGHT;
    // Only rows that meet the visible height are drawn.
    int first = Math.max(0, getScrollY() / lineHeight);
    int last = Math.min(rowCount - 1, (getScrollY() + getHeight()) / lineHeight);
    float ascent = paint.getFontMetricsInt().ascent;
    for (int row = first; row <= last; row++) {
      float top = row * lineHeight;
      float x = getPaddingLeft();
      int end = rowEnd(row);
      // Runs up to end inclusive so the caret can be drawn after the row's last char; at end
      // nothing else is drawn.
      for (int i = rowStarts[row]; i <= end; i++) {
        // An offset that is both one row's end and the next row's start gets the caret only on the
        // row that rowOf picks, which is the later one.
        if (i == caret && rowOf(caret) == row) {
          paint.setColor(colors[0]);
          canvas.drawRect(x, top, x + 2, top + lineHeight, paint);
        }
        if (i == end) {
          break;
        }
        char c = text.charAt(i);
        // A newline is given one charWidth, so its selection and mark have a visible width.
        float w = c == '\n' ? charWidth : advance(c);
        if (i >= selectionStart && i < selectionEnd) {
          paint.setColor(EditorSettings.darkMode ? 0x80264F78 : 0x603399FF);
          canvas.drawRect(x, top, x + w, top + lineHeight, paint);
        }
        for (Problem p : problems) {
          // Each problem's range is converted from line and column for every char drawn, with the
          // end exclusive.
          if (i >= offsetOf(p.startLine, p.startColumn) && i < offsetOf(p.endLine, p.endColumn)) {
            paint.setColor(SEVERITY[Math.min(p.severity, 4)]);
            canvas.drawRect(x, top + lineHeight - 3, x + w, top + lineHeight, paint);
          }
        }
        // Newline, tab and space are drawn only as marks, and only when showNonPrinting is on;
        // otherwise they leave blank space.
        String mark = c == '\n' ? "¶" : c == '\t' ? "→" : c == ' ' ? "·" : null;
        if (mark == null) {
          paint.setColor(colorOf(i));
          // The baseline is top minus ascent, and ascent is negative, so the glyphs fill the row
          // from its top.
          canvas.drawText(String.valueOf(c), x, top - ascent, paint);
        } else if (showNonPrinting) {
          paint.setColor(0xFF999999);
          canvas.drawText(mark, x, top - ascent, paint);
        }
        x += w;
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestures.onTouchEvent(event) || super.onTouchEvent(event);
  }

  public void scrollWithin(int x, int y) {
    // Without wrap the view can scroll right until the widest row plus one char fits; with wrap it
    // never scrolls sideways.
    int maxX = wordWrap ? 0 : (int) Math.max(0, maxRowWidth + charWidth + getPaddingLeft() - getWidth());
    int maxY = Math.max(0, rowCount * lineHeight - getHeight());
    scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
  }

  @Override
  public void scrollToCaret() {
    if (rowCount == 0) {
      return;
    }
    int top = rowOf(caret) * lineHeight;
    int x = (int) xOf(caret);
    // Scrolls the least amount that brings the caret's column into view: left if the caret is left
    // of the view, right if its right edge is past it. Rows work the same way.
    int scrollX = Math.max(Math.min(getScrollX(), x), x + (int) charWidth - getWidth());
    int scrollY = Math.max(Math.min(getScrollY(), top), top + lineHeight - getHeight());
    scrollWithin(scrollX, scrollY);
  }

  /**
   * Shows the message of the server's problem at the offset, if there is one.
   */
  public void showProblemAt(int offset) {
    for (Problem p : problems) {
      // Here the end is inclusive, unlike the underline in onDraw, so a tap just after a problem
      // still shows it.
      if (offset >= offsetOf(p.startLine, p.startColumn) && offset <= offsetOf(p.endLine, p.endColumn)) {
        // The previous toast is cancelled so messages don't queue up.
        if (EditorUtils.lastToast != null) {
          EditorUtils.lastToast.cancel();
        }
        (EditorUtils.lastToast = Toast.makeText(getContext(), p.message, Toast.LENGTH_LONG)).show();
        return;
      }
    }
  }

  @Override
  public void selectRange(int start, int length, boolean scroll, boolean caretAtStart) {
    // Nothing is clamped here; start and length must already lie within the text.
    selectionStart = start;
    selectionEnd = start + length;
    caret = caretAtStart ? start : selectionEnd;
    if (scroll) {
      scrollToCaret();
    }
    invalidate();
  }

  public void deleteSelection() {
    if (selectionStart != selectionEnd) {
      // Goes through the document, so the removal is recorded as one undoable span and reported to
      // the listener.
      text.delete(selectionStart, selectionEnd - selectionStart, true);
      caret = selectionStart;
      clearSelection(false);
    }
  }

  /**
   * Puts s at the caret, in place of the selection. A word character typed asks the formatter
   * for completions.
   */
  @Override
  public void insertText(String s) {
    // The selection is removed first, so the insertion lands where the selection started.
    deleteSelection();
    text.insert(caret, s, true);
    caret += s.length();
    edited();
    // Completion is asked for only when a single word char is typed; anything else, pasted text
    // included, closes the list.
    if (formatter != null && s.length() == 1 && isWordChar(s.charAt(0))) {
      formatter.render(text, caret);
    } else if (completions != null) {
      completions.dismiss();
    }
  }

  public void deleteBack() {
    // With no selection, the char before the caret is removed. With a selection, only the
    // selection is removed, and the following deleteSelection does that.
    if (selectionStart == selectionEnd && caret > 0) {
      text.delete(--caret, 1, true);
    }
    deleteSelection();
    edited();
  }

  /**
   * Re-lexes and lays out the whole text after every edit, so each keystroke costs time in
   * proportion to the document's size.
   */
  public void edited() {
    text.modified = true;
    clearSelection(false);
    refresh();
    scrollToCaret();
  }

  public static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * Lists the server's completions at the caret; picking one replaces the word before the caret.
   */
  public void showCompletions(final List<String> words) {
    if (completions != null) {
      completions.dismiss();
    }
    if (words.isEmpty() || !isShown()) {
      return;
    }
    completions = new ListPopupWindow(getContext());
    completions.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, words));
    completions.setAnchorView(this);
    completions.setWidth((int) (charWidth * 30));
    // Offsets are relative to this view as anchor: x is the caret's on-screen x, and y moves up
    // from the view's bottom to just below the caret's row.
    completions.setHorizontalOffset((int) xOf(caret) - getScrollX());
    completions.setVerticalOffset((rowOf(caret) + 1) * lineHeight - getScrollY() - getHeight());
    completions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The word before the caret is found again at click time, so it is replaced even if typing
        // went on after the list opened.
        int start = caret;
        while (start > 0 && isWordChar(text.charAt(start - 1))) {
          start--;
        }
        // Selecting the word lets insertText replace it, and the caret ends after the chosen word.
        selectRange(start, caret - start, false, false);
        insertText(words.get(position));
        completions.dismiss();
      }
    });
    completions.show();
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return true;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // Asks for multi-line text with no suggestions, no fullscreen extract UI and no enter action.
    outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    // Created with fullEditor false; committed text goes straight to insertText.
    return new BaseInputConnection(this, false) {
      @Override
      public boolean commitText(CharSequence s, int newCursorPosition) {
        insertText(s.toString());
        return true;
      }

      @Override
      public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Removes only text before the caret, one deleteBack per char, and each call re-lexes the
        // text; afterLength is not used.
        for (int i = 0; i < beforeLength; i++) {
          deleteBack();
        }
        return true;
      }
    };
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // '\b' deletes back, '\0' passes the key on to the default handling, and any other char is
    // typed.
    char c = EditorUtils.keyEventToChar(event);
    if (c == '\b') {
      deleteBack();
    } else if (c != '\0') {
      insertText(String.valueOf(c));
    } else {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }
}
