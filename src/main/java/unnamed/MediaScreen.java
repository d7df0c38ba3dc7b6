package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays an audio or video file through MMAPI. The file is opened with FileConnection and handed to
 * Manager.createPlayer(InputStream, type), the type taken from the file name. Play starts over,
 * Back (handled by the listener) calls cancel().
 */
public final class MediaScreen extends CommandCanvas implements PlayerListener {

    private static final String[] EXTENSIONS = {"wav", "au", "mp3", "mid", "midi", "m4a", "mp4", "3gp", "mpg", "mpeg"};
    private static final String[] TYPES = {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/midi",
        "audio/mp4", "video/mp4", "video/3gpp", "video/mpeg", "video/mpeg"};

    private final String url;

    private Player player;
    private FileConnection file;
    private InputStream input;
    private boolean playing;

    /** returnScreen is where the listener's Back goes; the listener keeps it itself. */
    public MediaScreen(String url, Displayable returnScreen) {
        this.url = url;
    }

    /** Shows this screen if needed and plays the file from its start. */
    public void play() {
        if (Z7Socrates.getCurrentDisplayable() != this) {
            Z7Socrates.showDisplayable(this);
        }
        cancel();
        try {
            file = (FileConnection) Connector.open(url, Connector.READ);
            input = file.openInputStream();
            Player p = Manager.createPlayer(input, contentType(url));
            if (p == null) {
                throw new MediaException(url);
            }
            player = p;
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            p.start();
            playing = true;
        } catch (MediaException e) {
            fail();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            // SecurityException, or the host's IllegalArgumentException on a machine with no
            // audio line.
            fail();
        }
        repaint();
    }

    /** Stops and closes the player and the file. */
    public void cancel() {
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
            player.close();
            player = null;
        }
        try {
            if (input != null) {
                input.close();
            }
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
        input = null;
        file = null;
    }

    private void fail() {
        cancel();
        showDialog(new MessageDialog(Localizer.getString("notSupportedFileType"), 1024));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (lower.endsWith("." + EXTENSIONS[i])) {
                return TYPES[i];
            }
        }
        return "application/octet-stream";
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p != player) {
            return;
        }
        if (PlayerListener.STARTED.equals(event)) {
            playing = true;
        } else if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
            playing = false;
        }
        repaint();
    }

    /** The title, and below it a play triangle while playing or a stop square otherwise. */
    public void paintContent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.setFont(Fonts.plainFont);
        String title = getTitle();
        if (title != null) {
            g.drawString(title, w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        int size = 20;
        int x = (w - size) / 2;
        int y = (h - size) / 2;
        g.setColor(0x1177AA);
        if (playing) {
            g.fillTriangle(x, y, x, y + size, x + size, y + size / 2);
        } else {
            g.fillRect(x, y, size, size);
        }
    }

    public boolean handleKey(int keyCode) {
        return false;
    }
}
