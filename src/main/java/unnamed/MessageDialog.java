/*
 * Shows a modal message as an off-screen rounded image that a canvas paints, with wrapped bold
 * text, an optional icon or animated logo, a scroll bar and an optional "don't show again" check
 * box. The constructor picks the soft-key commands from the type, sizes the box from the current
 * displayable and renders it once. handleKey changes scrollOffset or the check box and re-renders.
 * getImage schedules the next 300 ms animation step. Commands go either to fallbackListener or to
 * handleCommand, which acts on them and then dismisses the dialog.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageDialog implements CommandHandler {
    public Task callback;

    public int type;

    public String title;

    public Image image;

    public Graphics graphics;

    public CommandHandler fallbackListener;

    public int maxLines;

    public int width;

    public int totalLines;

    public Command positiveCommand;
    public Command negativeCommand;

    public MessageDialog(String message, int type) {
        // Passing type < 32 as lockCommand means only types below 32 get a check box; type 32
        // still gets yes/no commands because that test uses <= 32.
        this(message, type, false, null, type < 32);
    }

    public MessageDialog(String message, int type, Task callback) {
        this(message, type, callback != null, callback, type < 32);
    }

    public MessageDialog(String message, Task callback) {
        this(message, 128, true, callback, false);
    }

    private MessageDialog(String message, int type, boolean animated, Task callback,
            boolean lockCommand) {
        this.title = message;
        this.type = type;
        // Types 64 and 128 animate even when no callback was given.
        this.animated = animated || (type == 64) || (type == 128);

        if( this.animated ) {
            animationTimer = new Timer();
            Image logo = ImageLoader.loadImage("7logoanim.png");
            Image frames = Image.createImage(logo.getWidth(), logo.getHeight());
            Graphics frameGraphics = frames.getGraphics();
            frameGraphics.setColor(3302810);
            frameGraphics.fillRect(0, 0, frames.getWidth(), frames.getHeight());
            frameGraphics.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Sprite frames are square with the strip's height as their side, so the logo strip's
            // width must be a whole multiple of its height.
            logoSprite = new Sprite(frames, frames.getHeight(), frames.getHeight());
        }

        this.hasCheckBox = lockCommand;

        // Types not listed here and above 32 get no commands from this constructor; setCommands
        // can supply them later.
        switch( type ) {
        case 64:
            this.positiveCommand = UiCommands.hideCommand;
            break;
        case 128:
            this.negativeCommand = UiCommands.cancelCommand;
            break;
        case 256:
        case 1024:
            this.positiveCommand = UiCommands.okCommand;
            break;
        case 2048:
        case 4096:
            this.negativeCommand = UiCommands.exitCommand;
            break;

        default:
            break;
        }

        if( type <= 32 ) {
            this.positiveCommand = UiCommands.yesCommand;
            this.negativeCommand = UiCommands.noCommand;
        }

        this.callback = callback;

        if( Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas ) {
            // Width and line budget are taken from whatever displayable is current when the dialog
            // is built. For example, a 320-pixel-high canvas with a 16-pixel font gives 320*95/100
            // = 304, then 304/16 = 19 lines.
            this.width = (Z7Socrates.getCurrentDisplayable().getWidth() * 95) / 100;
            this.maxLines = (((CommandCanvas) Z7Socrates.getCurrentDisplayable()).getHeight() * 95) / 100
                    / Fonts.boldFont.getHeight();
        } else {
            this.width = (Z7Socrates.getCurrentDisplayable().getWidth() * 95) / 100;
            // On other displayables both soft-key bar heights are subtracted first and only 90% of
            // the rest is used.
            this.maxLines = ((Z7Socrates.getCurrentDisplayable().getHeight() - CommandCanvas.softKeyBarHeight * 2) * 90)
                    / 100 / Fonts.boldFont.getHeight();
        }

        if( hasCheckBox ) {
            if( checkBox == null ) {
                checkBox = new CheckBoxField(this.width - 10, Localizer.getString("dontShowAgain"), false);
                checkBox.backgroundColor = 3302810;
                checkBox.textColor = 16777215;
            }
        }

        // Rendering here means image is ready before the first getImage call.
        redraw(false);
    }

    public final void setCommands(Command posCommand, Command negCommand) {
        this.positiveCommand = posCommand;
        this.negativeCommand = negCommand;
    }

    private String extraText = "";

    /**
     * Synchronized because the animation timer thread calls this through redrawDialog while key
     * handling may re-render the same image and graphics.
     */
    private synchronized void redraw(boolean animationOnly) {
        try {
            // The animation-only path repaints just the sprite's rectangle over the existing
            // image. It relies on an earlier full render having created graphics and positioned
            // the sprite.
            if( animationOnly && image != null ) {
                if( logoSprite != null ) {
                    graphics.setColor(3302810);
                    graphics.fillRect(logoSprite.getX(), logoSprite.getY(), logoSprite.getWidth(),
                            logoSprite.getHeight());

                    if( logoSprite != null ) {
                        logoSprite.nextFrame();
                        logoSprite.paint(graphics);
                    }
                }

                return;
            }

            int i;
            String str = title;

            if( extraText.length() > 0 ) {
                str += ' ';
            }

            str += extraText;

            Image icon = null;

            if( type <= 32 ) {
                icon = ImageLoader.loadImage("questionmark.png");
            } else if( (type == 1024) || (type == 2048) || (type == 4096) ) {
                icon = ImageLoader.loadImage("exclamationpoint.png");
            }

            TextPager wrapper = new TextPager(str, Fonts.boldFont);
            // Wrap width leaves room for the icon plus 6 + 6 + 4 pixels of padding; for example, a
            // 228-pixel box with a 20-pixel icon wraps at 192.
            wrapper.wrap(this.width - ((icon != null) ? icon.getWidth() : 0) - 6 - 6 - 4);
            this.totalLines = wrapper.lineCount();

            if( checkBox != null ) {
                // The check box is counted in whole text lines (integer division), so it takes
                // part in scrolling and in the scroll bar.
                totalLines += (checkBox.height / Fonts.boldFont.getHeight());
            }

            int visibleLines = (this.totalLines < this.maxLines) ? this.totalLines : this.maxLines;

            // Two extra text lines and 4 pixels are added: for example, 3 visible lines at 16
            // pixels give (3+2)*16+4 = 84 pixels.
            this.image = Image.createImage(this.width, (visibleLines + 2) * Fonts.boldFont.getHeight() + 2 + 2);
            this.graphics = this.image.getGraphics();
            this.graphics.setColor(3302810);
            this.graphics.fillRoundRect(0, 0, this.image.getWidth(), this.image.getHeight(), 10, 10);
            this.graphics.setColor(16777215);
            this.graphics.setFont(Fonts.boldFont);

            int margin = 6;

            if( icon != null ) {
                this.graphics.drawImage(icon, UiUtil.mirrorPosition(6, this.image.getWidth()), 10,
                        UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
                margin += (icon.getWidth() + 6);
            } else if( logoSprite != null ) {
                logoSprite.setRefPixelPosition(UiUtil.mirrorPosition(6, image.getWidth()), 10);
                logoSprite.paint(graphics);
                logoSprite.nextFrame();
                margin += (logoSprite.getWidth() + 6);
            }

            // Skipping scrollOffset lines makes the first visible line the first one drawn. Lines
            // beyond the visible count land past the image bottom and are clipped.
            for( i = 0; i < this.scrollOffset; i++ ) {
                wrapper.nextLine();
            }

            String line = null;
            i = 0;

            while( wrapper.hasMoreLines() ) {
                line = wrapper.nextLine();
                // The pre-increment puts the first line at 2 plus one font height, leaving a blank
                // line at the top.
                this.graphics.drawString(line, UiUtil.mirrorPosition(margin, this.image.getWidth()), 2
                        + (++i) * Fonts.boldFont.getHeight(), UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
            }

            if( checkBox != null ) {
                // i now counts the drawn lines, so the check box sits one line below the last text
                // line.
                checkBox.paintAt(graphics, UiUtil.mirrorPosition(2, image.getWidth()), 2 + ((i + 1))
                        * Fonts.boldFont.getHeight(), UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
            }

            this.graphics.drawRoundRect(1, 1, this.image.getWidth() - 2 - 1, this.image.getHeight() - 2 - 1, 9, 9);
            this.graphics.setFont(Fonts.boldFont);

            // The scroll bar appears only when content, check box included, exceeds maxLines.
            if( this.totalLines > visibleLines ) {
                UiUtil.drawVerticalScrollBar(this.graphics, this.totalLines, visibleLines,
                        this.scrollOffset, 2, this.image.getHeight() - 2 - 2);
            }
        } catch( Throwable t ) {
            // For an OutOfMemoryError, an "OutOfMemory" dialog is shown unless this dialog is
            // already that one, so a failing error dialog cannot keep opening copies of itself.
            System.gc();
            if( !(t instanceof OutOfMemoryError) ) {
                this.log.warn("Dialog redraw failed: " + t.toString());
            } else if( !"OutOfMemory".equals(title) ) {
                CommandCanvas.showDialog(new MessageDialog("OutOfMemory", 1024));
            }
        }
    }

    public CheckBoxField checkBox;

    public int scrollOffset = 0;

    public boolean hasCheckBox;

    public boolean animated;

    public Timer animationTimer;

    private Sprite logoSprite;

    public final boolean isChecked() {
        if( checkBox != null ) {
            return checkBox.checked;
        } else {
            return false;
        }
    }

    public final void handleKey(int keyCode) {
        if( !(Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) ) {
            this.log.warn("Not a CommandCanvas with dialog");
            return;
        }

        CommandCanvas canvas = (CommandCanvas) Z7Socrates.getCurrentDisplayable();

        // In MIDP, game actions 6, 1 and 8 are DOWN, UP and FIRE. Scrolling down stops once the
        // last line is visible: 10 total lines with 6 visible allow offsets 0 to 4.
        if( (canvas.getGameAction(keyCode) == 6) && (this.totalLines > (this.maxLines + this.scrollOffset)) ) {
            this.scrollOffset++;
        } else if( (canvas.getGameAction(keyCode) == 1) && (this.scrollOffset > 0) ) {
            this.scrollOffset--;
        } else if( (canvas.getGameAction(keyCode) == 8) && (checkBox != null) ) {
            checkBox.checked = !checkBox.checked;
            checkBox.relayout();
        }

        // The dialog is re-rendered and repainted even for keys that changed nothing.
        redraw(false);
        canvas.repaint();
    }

    public final Image getImage() {
        try {
            if( animated ) {
                // Each call schedules a single one-shot step 300 ms later. The animation advances
                // only while getImage keeps being called.
                animationTimer.schedule(new TimerTask() {
                    public final void run() {
                        redrawDialog(MessageDialog.this, true);

                        if( Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas ) {
                            ((CommandCanvas) Z7Socrates.getCurrentDisplayable()).repaint();
                        }
                    }
                }, 300);
            }
        } catch( Throwable th ) {
            // Any failure while scheduling is reported as out of memory; the current image is
            // still returned.
            CommandCanvas.showDialog(new MessageDialog("OutOfMemory", 1024));
        }

        return this.image;
    }

    public final void onCommand(Command command) {
        // fallbackListener receives only the dialog's own positive or negative command; anything
        // else goes through the default handling below.
        if( (this.fallbackListener != null)
                && ((this.positiveCommand == command) || (this.negativeCommand == command)) ) {
            this.fallbackListener.handleCommand(command, this);
        } else {
            handleCommand(command, this);
        }
    }

    public final void dismiss() {
        if( Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas ) {
            CommandCanvas.removeDialog(this);
        }
    }

    public LogCanvas log = LogCanvas.getInstance();

    /**
     * Unexpected commands are logged but still processed and still dismiss the dialog.
     */
    public final void handleCommand(Command command, MessageDialog dialog) {
        this.log.debug("Using default dialog listener");

        if( (dialog.positiveCommand != command) && (dialog.negativeCommand != command) ) {
            this.log.warn(new StringBuffer().append("Wrong command to dialog ").append(command.getLabel()).toString());
        }

        // Accepting a check-boxed dialog (type below 32) with the box ticked stores its type
        // through addFlags and saves the settings straight away.
        if( (command == UiCommands.yesCommand) && (dialog.type < 32) ) {
            if( dialog.isChecked() ) {
                Z7Socrates.appConfig.addFlags(dialog.type);
                Z7Socrates.getInstance().appState.dataStore.saveSettings(Z7Socrates.appConfig);
            }
        } else if( command == UiCommands.closeBackCommand ) {
        } else if( command == UiCommands.hideCommand ) {
        } else if( command == UiCommands.okCommand ) {
        } else if( command == UiCommands.cancelCommand ) {
            // Cancel cancels the pending callback task, if there is one.
            if( dialog.callback != null ) {
                dialog.callback.cancel();
            }
        } else if( command == UiCommands.exitCommand ) {
            Z7Socrates.getInstance().shutDownApplication();
        }

        // This switch reads this dialog's own type rather than the parameter's. Type 1 exits the
        // application on its positive command.
        if( command == dialog.positiveCommand ) {
            switch( type ) {
            case 1:
                Z7Socrates.getInstance().shutDownApplication();
                break;
            }
        }

        dialog.dismiss();
    }

    /**
     * Static entry point that the animation TimerTask uses to trigger a redraw.
     */
    public static void redrawDialog(MessageDialog messageDialog, boolean animationOnly) {
        messageDialog.redraw(animationOnly);
    }

}
