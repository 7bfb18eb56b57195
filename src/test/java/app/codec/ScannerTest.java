/*
 * Compares two C tokenizers on the same texts: scan runs either ReaderLexer's or CharBufferLexer's
 * reader over an EditableText and records each token's code and length until nextToken returns 0,
 * and codes asserts both gave identical pairs before keeping only the codes. The tests then pin
 * the codes for comments, strings and preprocessor lines.
 */
package app.codec;

import static org.junit.Assert.assertEquals;

import app.api.CharSequenceReader;
import app.api.EditableText;
import app.api.TextSource;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ScannerTest {

    /** Token code and length pairs; checks the tokens cover the whole text. */
    private static List<Integer> scan(boolean lookupReader, String text) throws IOException {
        CharSequenceReader reader = new CharSequenceReader(new EditableText(text));
        TextSource source = lookupReader
                ? new ReaderLexer().createReader(reader)
                : new CharBufferLexer().createReader(reader);
        List<Integer> out = new ArrayList<>();
        int covered = 0;
        // Token lengths must add up to the text length, so a gap or overlap between tokens fails
        // the assertion below.
        for (int code; (code = source.nextToken()) != 0; covered += source.getLength()) {
            out.add(code);
            out.add(source.getLength());
        }
        assertEquals(text.length(), covered);
        return out;
    }

    private static List<Integer> codes(String text) throws IOException {
        List<Integer> pairs = scan(false, text);
        assertEquals(pairs, scan(true, text));
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i += 2) {
            codes.add(pairs.get(i));
        }
        return codes;
    }

    @Test
    public void bothScannersAgreeOnTheWholeText() throws IOException {
        String c = "int main(void) { return a->b[0] ? x::y : 0x1F + 1.5e-3f * .5; } // end\n"
                + "char s[] = \"a\\\"b\", t = '\\''; /* c\r\n */ #if X\r\n"
                + "#include <stdio.h>\n#define M(a) \\\n (a) @\n\"open\n";
        StringBuilder big = new StringBuilder();
        // The sample is repeated past 40000 chars so a long text is compared too; the empty string
        // checks that both stop at once.
        while (big.length() < 40000) {
            big.append(c);
        }
        for (String text : new String[] {c, big.toString(), ""}) {
            assertEquals(scan(false, text), scan(true, text));
        }
        // "int main(" gives four pairs, with lengths 3 for "int", 1 for the space, 4 for "main"
        // and 1 for "(".
        assertEquals(List.of(1, 3, 23, 1, 1, 4, 12, 1), scan(false, "int main(").subList(0, 8));
    }

    @Test
    public void commentSpansLines() throws IOException {
        assertEquals(List.of(7, 7, 7, 7, 7, 23, 1, 22), codes("/* a\n * b */ x\n"));
    }

    @Test
    public void unterminatedStringEndsAtLineEnd() throws IOException {
        assertEquals(List.of(17, 17, 22, 1, 16), codes("\"ab\nx;"));
        assertEquals(List.of(17, 17, 17, 23, 2), codes("\"a\\\"b\" 1"));
    }

    @Test
    public void preprocessorLines() throws IOException {
        assertEquals(List.of(19, 23, 18, 22, 1), codes("#include <stdio.h>\nx"));
        assertEquals(List.of(19, 23, 6, 12, 6, 12, 23, 4, 23, 6, 22, 1),
                codes("#define F(a) \\\n a\nb"));
        assertEquals(List.of(19, 23, 1, 22, 1), codes("#pragma once\nx"));
    }
}
