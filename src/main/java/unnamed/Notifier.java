/*
 * Alerts the user according to account settings: if any of the three flags is set, it asks the
 * application to come to the foreground and may switch the lights on. It then plays a tone,
 * flashes the backlight or vibrates, one effect per flag.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class Notifier
{
    public static void applyNotifications(final AccountSettings s) {
        if (s.notifications || s.confirmDelete || s.useSsl) {
            ((MIDlet)Z7Socrates.getInstance()).resumeRequest();
            try {
                // Class.forName checks for DeviceControl first; if the class is absent or the
                // platform property is missing, the exception is swallowed and the lights are
                // skipped.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                if (System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") == -1) {
                    DeviceControl.setLights(0, 100);
                }
            }
            catch (Exception ex) {}
        }
        if (s.notifications) {
            playTone(s.defaultPriority);
        }
        if (s.confirmDelete) {
            flashBacklight();
        }
        if (s.useSsl) {
            vibrate();
        }
    }
    
    private static void vibrate() {
        Display.getDisplay(Z7Socrates.getInstance()).vibrate(1000);
    }
    
    private static void flashBacklight() {
        Display.getDisplay(Z7Socrates.getInstance()).flashBacklight(1000);
    }
    
    /**
     * Runs on its own thread so the caller does not wait: three 300 ms tones at notes 80, 90 and
     * 100, started 200 ms apart, at the given volume.
     */
    private static void playTone(final int n) {
        new Thread(new Runnable() {
            private final int volume = n;
            
            public final void run() {
                try {
                    for (int i = 0; i < 3; ++i) {
                        Manager.playTone(80 + i * 10, 300, this.volume);
                        Thread.sleep(200L);
                    }
                }
                catch (MediaException mediaException) {}
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }).start();
    }
}
