package app.api;

import java.util.LinkedList;

/**
 * The undo history of an EditableText. Spans before index are done, spans from index on can be
 * redone.
 */
public final class Cursor {
  public final LinkedList<Span2> spans = new LinkedList<Span2>();
  public int index;
  public final EditableText text;
  public int group;

  public Cursor(EditableText text) {
    this.text = text;
  }

  /**
   * Records an edit and returns its group. Single characters typed or deleted one after another
   * share a group, up to a line end; anything else starts a new one.
   */
  public int record(Span2 span, int start, String s) {
    boolean dropped = spans.size() > index;
    while (spans.size() > index) {
      spans.removeLast();
    }
    Span2 last = index > 0 ? spans.get(index - 1) : null;
    boolean joins = !dropped && last != null && last.getClass() == span.getClass()
        && s.length() == 1 && last.length == 1 && !"\n".equals(last.text)
        && (span instanceof TextToken ? last.start + 1 == start : start + 1 == last.start || start == last.start);
    if (!joins) {
      group++;
    }
    span.group = group;
    span.text = s;
    span.start = start;
    span.length = s.length();
    span.document = text;
    spans.add(span);
    index++;
    return group;
  }
}
