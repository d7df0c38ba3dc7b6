/*
 * Loads images from the application's resource root by putting a slash before the name.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private ImageLoader() {
    }
    
    public static Image loadImage(final String filename) {
        Image i = null;
        try {
            i = Image.createImage("/" + filename);
        }
        catch (IOException e) {
            // On IOException the failure is logged and a blank 10x10 image is returned in its
            // place.
            LogCanvas.getShared().error("couldn't open image /" + filename);
            i = Image.createImage(10, 10);
        }
        return i;
    }
    
    static {
        new ImageLoader();
    }
}
