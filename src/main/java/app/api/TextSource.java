package app.api;

import java.io.IOException;

public interface TextSource {

    /**
     * Returns int, not char, like Reader.read.
     */
    public int readChar() throws IOException;

    public String getText();

    public int getLength();
}
