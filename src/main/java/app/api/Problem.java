/*
 * A Span with a severity, printed as start and end positions, severity and message.
 */
package app.api;

public final class Problem extends Span {
    public int severity;

    @Override
    public String toString() {
        return "(" + startLine + ":" + startColumn + "," + endLine + ":" +
                endColumn + ",sev=" + severity + ",msg=" + message + ")";
    }

}
