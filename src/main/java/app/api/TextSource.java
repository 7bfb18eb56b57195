package app.api;

import java.io.IOException;

public interface TextSource {

    /**
     * Returns the type of the next token, or 0 at the end of input.
     */
    public int nextToken() throws IOException;

    public String getText();

    public int getLength();
}
