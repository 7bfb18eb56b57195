package app.api;

/**
 * Span is a location in source code, is line and column based.
 *
 */
public class Span {
    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
    /**
     * Free text for the span; Problem prints it in toString.
     */
    public String message;
}
