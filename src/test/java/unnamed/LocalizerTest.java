/*
 * Checks Localizer's placeholder filling, its fallback for unknown keys, and its text for a status
 * code that has no entry of its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class LocalizerTest {

    @Test
    public void fillsPlaceholdersAndFallsBackToTheKey() {
        Hashtable args = new Hashtable();
        // The key is the whole placeholder "{0}", and the Integer 3 must replace it in the result.
        args.put("{0}", new Integer(3));
        String text = Localizer.getFormatted("deleteManyConfirmation", args);
        assertTrue(text, text.indexOf('3') >= 0 && text.indexOf("{0}") < 0 && !text.equals("deleteManyConfirmation"));

        assertEquals("no.such.key", Localizer.getString("no.such.key"));
        // getStringOrDefault returns the given default, here null, where getString returns the
        // key.
        assertEquals(null, Localizer.getStringOrDefault("no.such.key", null));
        // A status code without its own text gives the network error with the code.
        assertEquals(Localizer.getString("netWorkError") + ": 4242", Localizer.errorMessage(new StatusCode(4242)));
    }
}
