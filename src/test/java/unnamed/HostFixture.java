package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Test helper: starts one headless MicroEmulator host (in-memory RMS) per JVM, with a bare MIDlet in it. */
public class HostFixture extends MIDlet {
    private static MIDlet midlet;

    /** The host's running MIDlet; starts the host on first use. */
    public static synchronized MIDlet midlet() {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", HostFixture.class.getName() });
            long end = System.currentTimeMillis() + 20000;
            while (midlet == null && System.currentTimeMillis() < end) {
                try { HostFixture.class.wait(100); } catch (InterruptedException e) { break; }
            }
        }
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(midlet());
    }

    protected void startApp() {
        synchronized (HostFixture.class) {
            midlet = this;
            HostFixture.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
