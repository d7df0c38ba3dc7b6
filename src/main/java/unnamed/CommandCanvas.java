/*
 * Provides the full-screen frame that every screen draws into, and the key and soft-key handling
 * around it. paint fills the background and draws the header, then translates and clips the
 * Graphics so the subclass's paintContent works from 0,0 inside the content area, and finally
 * draws the soft-key bar and the topmost dialog's image. keyPressed sends soft-key codes to
 * fireSoftKey, and every other key to the topmost dialog if there is one, else to the subclass's
 * handleKey. Commands are kept in a list here: the back-type command with the lowest priority
 * value takes the back side, and the rest fire directly when there is one or through a menu List
 * when there are several. The dialog Vector is static, shared by all canvases and guarded by its
 * own monitor.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Full-screen base of every screen: a header (banner image or icon and title, info line, step dots,
 * page info), the content the subclass paints below it, and a soft-key bar this class draws and
 * dispatches itself, since a full-screen Canvas gets soft keys as key codes -6 and -7 and no
 * Command. It also holds the global stack of MessageDialogs, drawn over the current screen, which
 * take the keys and soft keys first.
 */
public abstract class CommandCanvas extends Canvas {

    /**
     * Key codes that keyPressed treats as the left and right soft keys; any other code goes to the
     * dialog or to handleKey.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    /**
     * One plain line plus 4 pixels, with the labels drawn at top + 2; getHeight and paint both
     * subtract it.
     */
    public static int softKeyBarHeight = Fonts.plainFont.getHeight() + 4;
    /**
     * When true the back side moves to the right key; softKeyLabel and fireSoftKey both compute
     * left != swapSoftKeys, so a label and its action stay paired.
     */
    public static boolean swapSoftKeys = false;
    /**
     * Computed once at class load from the microedition.platform property, matched
     * case-insensitively.
     */
    public static boolean isSonyEricsson = isSonyEricssonPlatform();

    /**
     * The last element is the dialog that is shown and given the keys; changes to the stack and
     * currentDialog synchronize on this Vector.
     */
    private static final Vector dialogs = new Vector();

    public int scrollOffset;
    public Image headerImage;
    public Image titleIcon;
    public String infoLine;
    public boolean keyRepeatEnabled;

    private final Vector commands = new Vector();
    private CommandListener commandListener;
    /**
     * A total that is not above 0 hides the dots or the page counter, and headerHeight adds their
     * row only when one of the totals is positive.
     */
    private int dotsTotal = -1;
    private int dotsCurrent = -1;
    private int pageTotal = -1;
    private int pageCurrent = -1;

    public CommandCanvas() {
        // Full-screen mode removes the platform's title and command bar, which is why the soft
        // keys arrive as raw codes and the bar is drawn here.
        setFullScreenMode(true);
    }

    private static boolean isSonyEricssonPlatform() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.toLowerCase().indexOf("sonyericsson") >= 0;
    }

    public abstract void paintContent(Graphics g);

    public abstract boolean handleKey(int keyCode);

    // ---------------------------------------------------------------- dialogs

    /**
     * Shows d over the current screen. A dialog type the user chose not to see again is answered
     * with its positive command at once instead.
     */
    public static void showDialog(MessageDialog d) {
        // Types 32 and above are always shown. For a lower type with its flag set in appConfig,
        // the positive command runs at once and the dialog never joins the stack; with no
        // appConfig the dialog is always shown.
        if (d.type < 32 && Z7Socrates.appConfig != null && !Z7Socrates.appConfig.isFlagClear(d.type)) {
            d.onCommand(d.positiveCommand);
            return;
        }
        synchronized (dialogs) {
            // A dialog that is already on the stack keeps its place, so showing it again does not
            // make it topmost.
            if (!dialogs.contains(d)) {
                dialogs.addElement(d);
            }
        }
        // Only a current CommandCanvas is repainted; other displayables, such as the command menu
        // List, show no dialog.
        repaintCurrent();
    }

    public static void clearDialogs() {
        synchronized (dialogs) {
            for (int i = 0; i < dialogs.size(); i++) {
                // Timers are cancelled before the stack is emptied, so no animation keeps running
                // for a dialog that is gone.
                stopAnimation((MessageDialog) dialogs.elementAt(i));
            }
            dialogs.removeAllElements();
        }
        repaintCurrent();
    }

    public static void removeDialog(MessageDialog d) {
        synchronized (dialogs) {
            dialogs.removeElement(d);
            // The timer is stopped even when d was not on the stack.
            stopAnimation(d);
        }
        repaintCurrent();
    }

    public static boolean hasDialog() {
        return !dialogs.isEmpty();
    }

    public static MessageDialog currentDialog() {
        synchronized (dialogs) {
            // null stands for no dialog, and every caller here tests for it.
            return dialogs.isEmpty() ? null : (MessageDialog) dialogs.lastElement();
        }
    }

    private static void stopAnimation(MessageDialog d) {
        if (d != null && d.animationTimer != null) {
            d.animationTimer.cancel();
        }
    }

    private static void repaintCurrent() {
        // Does nothing while Z7Socrates.getInstance() returns null.
        if (Z7Socrates.getInstance() != null && Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
            ((CommandCanvas) Z7Socrates.getCurrentDisplayable()).repaint();
        }
    }

    // ---------------------------------------------------------------- commands

    public void addCommand(Command cmd) {
        // Null and duplicates are ignored, and insertion order is kept; otherCommands uses it to
        // break ties between equal priorities.
        if (cmd != null && !commands.contains(cmd)) {
            commands.addElement(cmd);
            repaint();
        }
    }

    public void removeCommand(Command cmd) {
        // Repaints only if the command was there.
        if (commands.removeElement(cmd)) {
            repaint();
        }
    }

    public void clearCommands() {
        commands.removeAllElements();
        repaint();
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    public void transferCommandsTo(CommandCanvas target) {
        // Clearing first leaves target with exactly this canvas's commands; the command listener
        // is not copied.
        target.clearCommands();
        for (int i = 0; i < commands.size(); i++) {
            target.addCommand((Command) commands.elementAt(i));
        }
    }

    private static boolean isBackType(Command c) {
        int t = c.getCommandType();
        return t == Command.BACK || t == Command.EXIT || t == Command.CANCEL || t == Command.STOP;
    }

    /** The command of the left soft key: the BACK/EXIT/CANCEL/STOP command of lowest priority value. */
    private Command backSideCommand() {
        // The strict < keeps the earliest added command when priorities are equal. Example: BACK
        // at priority 2 and EXIT at priority 1 put EXIT on the back side.
        Command best = null;
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (isBackType(c) && (best == null || c.getPriority() < best.getPriority())) {
                best = c;
            }
        }
        return best;
    }

    /** The commands not on the back side, ordered by priority. */
    private Vector otherCommands() {
        // Insertion sort: each command is placed after every earlier one whose priority is not
        // greater than its own, so equal priorities keep their order. Example: priorities 3, 1, 3
        // come out as 1, 3, 3.
        Command back = backSideCommand();
        Vector v = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Only the single command chosen for the back side is left out; other back-type
            // commands appear on the other key or in the menu.
            if (c == back) {
                continue;
            }
            int at = v.size();
            while (at > 0 && ((Command) v.elementAt(at - 1)).getPriority() > c.getPriority()) {
                at--;
            }
            v.insertElementAt(c, at);
        }
        return v;
    }

    private String softKeyLabel(boolean left) {
        MessageDialog d = currentDialog();
        // backSide is true for the left key unless swapSoftKeys is set, and for the right key when
        // it is.
        boolean backSide = left != swapSoftKeys;
        Command c;
        if (d != null) {
            // A dialog replaces the canvas's commands entirely: its negative command goes on the
            // back side and its positive command on the other.
            c = backSide ? d.negativeCommand : d.positiveCommand;
        } else if (backSide) {
            c = backSideCommand();
        } else {
            Vector others = otherCommands();
            // With two or more commands the key shows the localized menu label instead of a
            // command name.
            if (others.size() > 1) {
                return Localizer.getString("commandMenu");
            }
            c = others.isEmpty() ? null : (Command) others.elementAt(0);
        }
        return c == null ? null : c.getLabel();
    }

    private void fireSoftKey(boolean left) {
        boolean backSide = left != swapSoftKeys;
        MessageDialog d = currentDialog();
        if (d != null) {
            Command c = backSide ? d.negativeCommand : d.positiveCommand;
            if (c != null) {
                d.onCommand(c);
            }
            // Returns even when the dialog has no command for that side, so while a dialog is up
            // the soft keys never reach the canvas's own commands.
            return;
        }
        if (backSide) {
            fire(backSideCommand());
            return;
        }
        Vector others = otherCommands();
        // With no commands on that side the key does nothing.
        if (others.size() == 1) {
            fire((Command) others.elementAt(0));
        } else if (others.size() > 1) {
            showMenu(others);
        }
    }

    private void fire(Command c) {
        // Without a listener, a command is dropped.
        if (c != null && commandListener != null) {
            commandListener.commandAction(c, this);
        }
    }

    /**
     * Lists the commands in an implicit List; the chosen one fires on this canvas's listener once the
     * canvas is current again (callSerially runs after the display's queued switch).
     */
    private void showMenu(final Vector cmds) {
        // Items are appended in the order of cmds, so a List index maps straight back to its
        // command.
        final List menu = new List(getTitle(), List.IMPLICIT);
        for (int i = 0; i < cmds.size(); i++) {
            menu.append(((Command) cmds.elementAt(i)).getLabel(), null);
        }
        menu.addCommand(UiCommands.backCommand);
        menu.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable source) {
                // Every command on the List, Back included, first returns to this canvas.
                Z7Socrates.showDisplayable(CommandCanvas.this);
                // getSelectedIndex is -1 when nothing is selected, and then nothing fires.
                if (c == List.SELECT_COMMAND && menu.getSelectedIndex() >= 0) {
                    final Command chosen = (Command) cmds.elementAt(menu.getSelectedIndex());
                    Display.getDisplay(Z7Socrates.getInstance()).callSerially(new Runnable() {
                        public void run() {
                            fire(chosen);
                        }
                    });
                }
            }
        });
        Z7Socrates.showDisplayable(menu);
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        // Soft keys are taken here whether or not a dialog is up; fireSoftKey decides between the
        // dialog and the canvas.
        if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
            fireSoftKey(keyCode == KEY_SOFT_LEFT);
        } else {
            MessageDialog d = currentDialog();
            if (d != null) {
                d.handleKey(keyCode);
            } else {
                handleKey(keyCode);
            }
        }
        // Repainting after every key lets soft-key labels and dialog changes show even when the
        // handler does not repaint.
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Repeats are dropped unless a screen opts in, because each repeat acts as a full key
        // press.
        if (keyRepeatEnabled) {
            keyPressed(keyCode);
        }
    }

    // ---------------------------------------------------------------- header and painting

    public void setTitle(String title) {
        super.setTitle(title);
        repaint();
    }

    public void setDots(int total, int current) {
        dotsTotal = total;
        dotsCurrent = current;
        repaint();
    }

    public void setPageInfo(int total, int current) {
        pageTotal = total;
        pageCurrent = current;
        repaint();
    }

    public void enableStatus() {
        // The status icons are shown by the screens' own items; nothing more to draw here.
    }

    private int lineHeight() {
        return Fonts.boldFont.getHeight() + 2;
    }

    private int headerHeight() {
        // Example: bold font 14, plain font 12, a 20 px title icon and an info line, no dots:
        // lineHeight 16 is beaten by the icon's 20, and the info row adds 14, giving 34.
        int h;
        if (headerImage != null) {
            h = headerImage.getHeight();
        } else {
            h = lineHeight();
            if (titleIcon != null && titleIcon.getHeight() > h) {
                h = titleIcon.getHeight();
            }
        }
        if (infoLine != null) {
            h += Fonts.plainFont.getHeight() + 2;
        }
        if (dotsTotal > 0 || pageTotal > 0) {
            h += Fonts.plainFont.getHeight() + 2;
        }
        return h;
    }

    /** Full height of the canvas, header and soft-key bar included. */
    public int getScreenHeight() {
        return super.getHeight();
    }

    /** Height of the content area between the header and the soft-key bar. */
    public int getHeight() {
        // Screens get the content height so their layout fits between the header and the bar.
        // Example: a 320 px screen with a 34 px header and a 16 px bar gives 270.
        if (calledByHost()) {
            return super.getHeight();
        }
        return super.getHeight() - headerHeight() - softKeyBarHeight;
    }

    /**
     * MicroEmulator places a full-screen Canvas, and sizes its repaints, by getHeight(): the host
     * is given the full height, the screens the content height.
     */
    private static boolean calledByHost() {
        // Starts at index 1, skipping this method, walks past every getHeight frame (this one and
        // any subclass override calling super), and judges the first other caller by its
        // class-name prefix.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            if (!"getHeight".equals(stack[i].getMethodName())) {
                String caller = stack[i].getClassName();
                return caller.startsWith("org.microemu.") || caller.startsWith("javax.microedition.lcdui.");
            }
        }
        // A stack made only of getHeight frames counts as a call from a screen.
        return false;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int screenHeight = getScreenHeight();
        int header = headerHeight();
        // setClip replaces any clip from a partial repaint, so the whole screen is redrawn each
        // time.
        g.setClip(0, 0, width, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, screenHeight);
        paintHeader(g, width);

        // Computed from screenHeight and not from getHeight, so the result does not depend on the
        // stack check in getHeight.
        int contentHeight = screenHeight - header - softKeyBarHeight;
        // paintContent sees 0,0 at the top-left of the content area, and the clip keeps it off the
        // header and the bar.
        g.translate(0, header);
        g.setClip(0, 0, width, contentHeight);
        paintContent(g);
        // Translating by the negative of the current translation brings the origin back to 0,0,
        // even if paintContent left a translation of its own.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, screenHeight);

        paintSoftKeys(g, width, screenHeight);

        // Under the lock, so that a dialog that is being removed, its animation stopped, is not asked
        // for another frame.
        synchronized (dialogs) {
            MessageDialog d = currentDialog();
            if (d != null) {
                Image img = d.getImage();
                if (img != null) {
                    // The image is centred in the content area, not on the whole screen.
                    g.drawImage(img, width / 2, header + contentHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void paintHeader(Graphics g, int width) {
        int y = 0;
        g.setColor(0x1177AA);
        if (headerImage != null) {
            g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            y = headerImage.getHeight();
        } else {
            int top = lineHeight();
            if (titleIcon != null && titleIcon.getHeight() > top) {
                top = titleIcon.getHeight();
            }
            g.fillRect(0, 0, width, top);
            int x = 2;
            if (titleIcon != null) {
                g.drawImage(titleIcon, UiUtil.mirrorPosition(x, width), top / 2,
                        UiUtil.flipAnchor(Graphics.LEFT | Graphics.VCENTER));
                x += titleIcon.getWidth() + 2;
            }
            String title = getTitle();
            if (title != null) {
                g.setColor(0xFFFFFF);
                g.setFont(Fonts.boldFont);
                // The title is cut to the width left after the icon and a 2 px margin on each
                // side.
                g.drawString(UiUtil.ellipsize(title, width - x - 2, Fonts.boldFont), UiUtil.mirrorPosition(x, width),
                        1, UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
            }
            y = top;
        }
        g.setFont(Fonts.plainFont);
        int rowHeight = Fonts.plainFont.getHeight() + 2;
        if (infoLine != null) {
            g.setColor(0xEEFEFE);
            g.fillRect(0, y, width, rowHeight);
            g.setColor(0x000000);
            g.drawString(UiUtil.ellipsize(infoLine, width - 4, Fonts.plainFont), UiUtil.mirrorPosition(2, width),
                    y + 1, UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
            y += rowHeight;
        }
        if (dotsTotal > 0 || pageTotal > 0) {
            g.setColor(0x1177AA);
            if (dotsTotal > 0) {
                // Each dot is half a row wide with a 4 px gap, the group is centred, and the dot
                // at dotsCurrent is filled. Example: row 14, 5 dots and width 240 give d = 7 and a
                // start x of (240 − 55) / 2 = 92.
                int d = rowHeight / 2;
                int x = (width - dotsTotal * (d + 4)) / 2;
                for (int i = 0; i < dotsTotal; i++) {
                    if (i == dotsCurrent) {
                        g.fillArc(x, y + d / 2, d, d, 0, 360);
                    } else {
                        g.drawArc(x, y + d / 2, d, d, 0, 360);
                    }
                    x += d + 4;
                }
            }
            if (pageTotal > 0) {
                // The page counter shares the dots row and sits at its right edge.
                g.drawString(pageCurrent + "/" + pageTotal, UiUtil.mirrorPosition(width - 2, width), y + 1,
                        UiUtil.flipAnchor(Graphics.RIGHT | Graphics.TOP));
            }
        }
    }

    private void paintSoftKeys(Graphics g, int width, int screenHeight) {
        int top = screenHeight - softKeyBarHeight;
        g.setColor(0x1177AA);
        g.fillRect(0, top, width, softKeyBarHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Fonts.plainFont);
        // The labels come from softKeyLabel, so they follow the same dialog, swap and menu rules
        // as fireSoftKey.
        String left = softKeyLabel(true);
        String right = softKeyLabel(false);
        if (left != null) {
            // Each label gets at most half the width less the margins, so the two labels never
            // overlap.
            g.drawString(UiUtil.ellipsize(left, width / 2 - 4, Fonts.plainFont), 2, top + 2, Graphics.LEFT | Graphics.TOP);
        }
        if (right != null) {
            g.drawString(UiUtil.ellipsize(right, width / 2 - 4, Fonts.plainFont), width - 2, top + 2,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }
}
