/*
 * Builds a LineIndex over a TextPager wrapped to width 60 and checks, for each found link, its
 * wrapped line, its text and its order. It also checks the dialable form of the phone number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineIndexTest {

    /** The links of a mail body as MessageViewer shows it, wrapped narrow so links cross lines. */
    @Test
    public void findsLinksInWrappedText() {
        HostFixture.midlet();
        String marker = Localizer.getString("readMore");
        String body = "Write to <mailto:john.doe@example.com> or call +1 (555) 123-4567.\r\n"
                + "Order 42 ships 2026-12-17, see http://example.com/a/very/long/path?id=7. Thanks\n" + marker;
        TextPager pager = new TextPager(body, Fonts.plainFont);
        pager.wrap(60);
        // lineIndex is moved away from 0 to show that build returns the pager to its first line.
        pager.lineIndex = 3;
        LineIndex index = new LineIndex();
        index.build(pager);

        assertEquals(0, pager.lineIndex);
        assertEquals(4, index.count());
        // Each entry is read as {line, start, end}. Each link's start must not fall before the
        // previous link's end.
        int[][] expected = {{1}, {3}, {4}, {8}};
        String[] texts = {"mailto:john.doe@example.com", "+1 (555) 123-4567", "http://example.com/a/very/long/path?id=7", marker};
        int lastEnd = 0;
        for (int i = 0; i < 4; i++) {
            int[] e = index.getLine(i);
            assertEquals(expected[i][0], e[0]);
            assertEquals(texts[i], index.textOf(e));
            assertEquals(true, e[1] >= lastEnd);
            lastEnd = e[2];
        }
        // toDialable drops the spaces, parentheses and dash, so "+1 (555) 123-4567" becomes
        // "+15551234567".
        assertEquals("+15551234567", LineIndex.toDialable(index.textOf(index.getLine(1))));
    }
}
