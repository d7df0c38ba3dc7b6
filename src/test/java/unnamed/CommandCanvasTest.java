/*
 * Tests how a command canvas routes keys: soft keys fire the screen's commands, an open dialog
 * takes keys and soft keys first, and a dialog matched by a flag in the application config is not
 * shown. One static screen, set up once with the host and application started, serves every test,
 * and the After method resets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

public class CommandCanvasTest {

    /** A bare screen that records the keys it gets and the commands its listener gets. */
    static class Screen extends CommandCanvas implements CommandListener {
        /**
         * Filled by commandAction and handleKey; the tests read these to see whether the screen or
         * a dialog got an event.
         */
        final Vector fired = new Vector();
        final Vector keys = new Vector();

        public void paintContent(Graphics g) {
        }

        public boolean handleKey(int keyCode) {
            keys.addElement(new Integer(keyCode));
            return true;
        }

        public void commandAction(Command c, Displayable d) {
            fired.addElement(c);
        }
    }

    private static Screen screen;
    private static ClientConfig savedConfig;

    @BeforeClass
    public static void startHost() {
        HostFixture.midlet();
        savedConfig = Z7Socrates.appConfig;
        new Z7Socrates(); // the application the dialogs are shown in
        screen = new Screen();
        // The screen is its own listener, so every fired command lands in fired.
        screen.setCommandListener(screen);
        Z7Socrates.showDisplayable(screen);
    }

    @After
    public void clear() {
        CommandCanvas.clearDialogs();
        // The screen and the dialog stack are static and shared, so commands, dialogs, records and
        // the config are reset after each test to keep one test's leftovers from changing the
        // next.
        screen.clearCommands();
        screen.fired.removeAllElements();
        screen.keys.removeAllElements();
        Z7Socrates.appConfig = savedConfig;
    }

    @Test
    public void softKeysFireTheCommandOfTheirSide() {
        screen.addCommand(UiCommands.saveCommand);
        screen.addCommand(UiCommands.backCommand);

        // Back was added last, yet the left soft key fires it and the right one fires save; the
        // assertions check that order.
        screen.keyPressed(CommandCanvas.KEY_SOFT_LEFT);
        screen.keyPressed(CommandCanvas.KEY_SOFT_RIGHT);

        assertEquals(2, screen.fired.size());
        assertSame(UiCommands.backCommand, screen.fired.elementAt(0));
        assertSame(UiCommands.saveCommand, screen.fired.elementAt(1));
    }

    @Test
    public void dialogTakesKeysAndSoftKeysBeforeTheScreen() {
        screen.addCommand(UiCommands.backCommand);
        MessageDialog dialog = new MessageDialog("Long text", 1024);
        CommandCanvas.showDialog(dialog);
        assertSame(dialog, CommandCanvas.currentDialog());

        int down = screen.getKeyCode(Canvas.DOWN);
        screen.keyPressed(down);
        screen.keyPressed(CommandCanvas.KEY_SOFT_RIGHT); // the dialog's OK closes it

        // With the dialog open, neither the DOWN key nor the right soft key reached the screen;
        // once it closed, the same keys do.
        assertTrue(screen.keys.isEmpty());
        assertTrue(screen.fired.isEmpty());
        assertFalse(CommandCanvas.hasDialog());

        screen.keyPressed(down);
        screen.keyPressed(CommandCanvas.KEY_SOFT_LEFT);
        assertEquals(1, screen.keys.size());
        assertSame(UiCommands.backCommand, screen.fired.elementAt(0));
    }

    @Test
    public void dialogTheUserAskedNotToSeeAgainIsNotShown() {
        Z7Socrates.appConfig = new ClientConfig();
        // A dialog created with 4 matches the flag set here and is skipped; one created with 2
        // does not match and is shown.
        Z7Socrates.appConfig.addFlags(4);

        CommandCanvas.showDialog(new MessageDialog("Suppressed", 4));
        assertNull(CommandCanvas.currentDialog());

        MessageDialog other = new MessageDialog("Shown", 2);
        CommandCanvas.showDialog(other);
        assertSame(other, CommandCanvas.currentDialog());
    }
}
