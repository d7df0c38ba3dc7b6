/*
 * Shows one image file at full size on a canvas, lets the user scroll it with the direction keys,
 * and returns to the screen it was opened from. The constructor only stores the path and the
 * return screen. loadImage must succeed before anything is painted, and it is also what adds the
 * back command. Painting draws the image shifted by the scroll offsets, plus a scroll bar for each
 * axis where the image is larger than the canvas.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewScreen extends CommandCanvas implements CommandListener {

    public Command backCommand2 = new Command(Localizer.getString("commandBack"), Command.BACK, 2);

    public Image image = null;

    /**
     * Pixel position of the canvas's top-left corner inside the image; the image is drawn at the
     * negated offsets.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    public String imagePath;

    public Displayable previousScreen;

    public ImageViewScreen(String imagePath, Displayable previousScreen) {
        super.keyRepeatEnabled = true;
        setTitle(imagePath);

        this.imagePath = imagePath;
        this.previousScreen = previousScreen;
    }

    /**
     * On a read failure or out-of-memory it shows a dialog and returns false without adding the
     * back command, so the caller can tell whether this screen is usable.
     */
    public boolean loadImage() {
        try {
            image = FileUtil.loadImage(imagePath);
        } catch (IOException e) {
            CommandCanvas.showDialog(new MessageDialog(Localizer.getString("cannotOpenImage"), 1024));
            return false;
        } catch (OutOfMemoryError e) {
            CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notEnoughMemory"), 1024));
            return false;
        }
        addCommand(backCommand2);
        setCommandListener(this);

        return true;
    }

    public final void paintContent(Graphics g) {
        drawStatusBar(g);
    }

    private void drawStatusBar(Graphics g) {
        if (image != null) {
            try {
                g.drawImage(image, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP);
            } catch (OutOfMemoryError e) {
                // If drawing runs out of memory, the previous screen is restored before the dialog
                // is shown, and no scroll bars are drawn.
                Z7Socrates.showDisplayable(previousScreen);
                CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notEnoughMemory"), 1024));
                return;
            }
            if (image.getHeight() > getHeight()) {
                UiUtil.drawVerticalScrollBar(g, image.getHeight(), getHeight(), offsetY, 0, getHeight());
            }
            if (image.getWidth() > getWidth()) {
                UiUtil.drawHorizontalScrollBar(g, image.getWidth(), getWidth(), offsetX,
                    0, getHeight(), getHeight());
            }

        }
    }

    /**
     * For an image larger than the canvas, each press moves a third of the canvas size and is kept
     * between 0 and image size minus canvas size. Example: canvas 300 high, image 1000 high: steps
     * of 100, max offsetY 700; DOWN at 650 gives 750, clamped to 700. Returns true for the four
     * directions and false for any other key.
     */
    public final boolean handleKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                if (offsetY > 0) {
                    offsetY -= getHeight() / 3;
                }

                if (offsetY < 0) {
                    offsetY = 0;
                }

                return true;

            case DOWN:
                if (image.getHeight() - getHeight() > offsetY) {
                    offsetY += getHeight() / 3;
                }

                if (offsetY > image.getHeight() - getHeight()) {
                    offsetY = image.getHeight() - getHeight();
                }

                return true;

            case LEFT:
                if (offsetX > 0) {
                    offsetX -= getWidth() / 3;
                }

                if (offsetX < 0) {
                    offsetX = 0;
                }

                return true;

            case RIGHT:
                if (image.getWidth() - getWidth() > offsetX) {
                    offsetX += getWidth() / 3;
                }

                if (offsetX > image.getWidth() - getWidth()) {
                    offsetX = image.getWidth() - getWidth();
                }

                return true;
        }

        return false;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand2) {
            if (image != null)  {
                // Dropping the reference and asking for collection frees the image before the
                // previous screen is shown.
                image = null;
                System.gc();
            }

            Z7Socrates.showDisplayable(previousScreen);
        }
    }
}
