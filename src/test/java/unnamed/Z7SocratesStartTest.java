package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The MIDlet started in a headless host with the JAD's properties and an empty (in-memory)
 * record store shows the landing flow's first screen, with the network objects in place.
 */
public class Z7SocratesStartTest {

    @Test
    public void firstRunReachesTheLandingFlowsFirstScreen() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                new File("Z7Socrates.jad").getAbsolutePath(), Z7Socrates.class.getName() });

        long end = System.currentTimeMillis() + 20000;
        Displayable first = null;
        boolean advanced = false;
        while (!advanced && System.currentTimeMillis() < end) {
            Z7Socrates app = Z7Socrates.getInstance();
            Displayable shown = app == null ? null : Z7Socrates.getCurrentDisplayable();
            if (app != null && app.serviceHandler != null
                    && (shown instanceof TextViewer || shown instanceof SetupForm)) {
                // The splash ignores the soft keys; the landing flow's screen moves on.
                ((CommandCanvas) shown).keyPressed(CommandCanvas.swapSoftKeys
                        ? CommandCanvas.KEY_SOFT_LEFT : CommandCanvas.KEY_SOFT_RIGHT);
                if (Z7Socrates.getCurrentDisplayable() != shown) {
                    first = shown;
                    advanced = true;
                }
            }
            if (!advanced) {
                Thread.sleep(100);
            }
        }

        assertTrue("the landing flow's first screen did not show", advanced);
        assertNotNull(first);
        Z7Socrates app = Z7Socrates.getInstance();
        assertEquals(0, app.appState.getAccounts().size());
        assertNotNull(app.messageBus);
        assertNotNull(app.sessionManager);
        assertNotNull(app.syncManager);
    }
}
