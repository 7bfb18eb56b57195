package app.api;

import app.event.TextListener;

/**
 * The document, kept in a gap buffer: chars holds the text with a gap of gapLength unused chars
 * at offset, where the last edit happened. Edits through insert and delete are recorded in cursor
 * and reported to listener before they are applied; put and remove only change the text.
 */
public final class EditableText implements CharSequence {
  public char[] chars;
  public int offset;
  public int gapLength;
  public boolean modified;
  public final Cursor cursor = new Cursor(this);
  public TextListener listener;

  public EditableText(CharSequence initialText) {
    int length = initialText.length();
    chars = new char[length + 64];
    for (int i = 0; i < length; i++) {
      chars[i] = initialText.charAt(i);
    }
    offset = length;
    gapLength = 64;
  }

  @Override
  public int length() {
    return chars.length - gapLength;
  }

  @Override
  public char charAt(int index) {
    if (index < 0 || index >= length()) {
      throw new IndexOutOfBoundsException("index " + index + ", length " + length());
    }
    return chars[index < offset ? index : index + gapLength];
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return getSubstring(start, end - start);
  }

  public String getSubstring(int start, int length) {
    char[] result = new char[length];
    for (int i = 0; i < length; i++) {
      result[i] = charAt(start + i);
    }
    return new String(result);
  }

  @Override
  public String toString() {
    return getSubstring(0, length());
  }

  public void insert(int start, String s, boolean typed) {
    int group = cursor.record(new TextToken(), start, s);
    if (listener != null) {
      listener.onTextChanged(s, start, group, false, typed);
    }
    put(start, s);
  }

  public void delete(int start, int length, boolean typed) {
    String s = getSubstring(start, length);
    int group = cursor.record(new SpaceToken(), start, s);
    if (listener != null) {
      listener.onTextChanged(s, start, group, true, typed);
    }
    remove(start, length);
  }

  public void put(int start, String s) {
    moveGap(start);
    int length = s.length();
    if (length > gapLength) {
      // Grows the gap to at least double the text, so appends stay cheap.
      int grow = Math.max(length, chars.length) + 64;
      char[] larger = new char[chars.length + grow];
      System.arraycopy(chars, 0, larger, 0, offset);
      int tail = chars.length - offset - gapLength;
      System.arraycopy(chars, offset + gapLength, larger, larger.length - tail, tail);
      chars = larger;
      gapLength += grow;
    }
    s.getChars(0, length, chars, offset);
    offset += length;
    gapLength -= length;
  }

  public void remove(int start, int length) {
    moveGap(start);
    gapLength += length;
  }

  private void moveGap(int start) {
    if (start < offset) {
      System.arraycopy(chars, start, chars, start + gapLength, offset - start);
    } else {
      System.arraycopy(chars, offset + gapLength, chars, offset, start - offset);
    }
    offset = start;
  }
}
