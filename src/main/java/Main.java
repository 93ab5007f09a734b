/*
 * MIDlet entry point: each start applies the volume from an application property and shows the
 * single MainCanvas, which is created on the first start, and pausing stops music. Main.main,
 * display and canvas are static so other classes can reach them, and readLanguage loads a string
 * table resource.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static final String VERSION = "1.12.7";
    private boolean initialized;
    public static Main main;
    public static Display display;
    public static MainCanvas canvas;
    
    public Main() {
        this.initialized = false;
    }

    public void startApp() {
        if (ArmGame.music != null) {
            ArmGame.stopMusic(true);
        }
        String volumeSetting;
        // The value is clamped to 10..90, so "5" gives 10 and "95" gives 90; an unparsable value
        // sets 50, and a missing property keeps the current volume.
        if ((volumeSetting = this.getAppProperty("Sound-Volume-Percentage")) != null) {
            try {
                int vol = Integer.parseInt(volumeSetting.toLowerCase());
                if (vol <= 10) {
                    vol = 10;
                } else if (vol >= 90) {
                    vol = 90;
                }
                ArmGame.volume = vol;
            } catch (Exception ex) {
                ArmGame.volume = 50;
                ex.printStackTrace();
            }
        }
        // If the canvas constructor throws, initialized stays false and the next startApp tries
        // again.
        if (!this.initialized) {
            Main.main = this;
            Main.display = Display.getDisplay(this);
            try {
                Main.canvas = new MainCanvas();
                this.initialized = true;
            } catch (Exception e) {
            }
        } else {
            ArmGame.loading = true;
        }
        Main.display.setCurrent(Main.canvas);
    }

    public void pauseApp() {
        if (ArmGame.music != null) {
            ArmGame.stopMusic(true);
        }
        if (!ArmGame.canvasReady) {
            Main.canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public void exitMidlet() {
        ArmGame.loading = true;
        this.destroyApp(true);
    }
    
    /**
     * Expects a big-endian int count followed by that many readUTF strings; the path is resolved
     * through String's class, and any read failure reaches the caller unchanged.
     */
    public static String[] readLanguage(final String name) {
        String[] strings = null;
        DataInputStream input = null;
        InputStream istream = name.getClass().getResourceAsStream(name);
        try {
            input = new DataInputStream(istream);
            int stringCount;
            strings = new String[stringCount = input.readInt()];
            for (int i = 0; i < stringCount; ++i) {
                strings[i] = input.readUTF();
            }
            input.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
        return strings;
    }

    // Passes any exception on to the caller without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast checks nothing and the original throwable is thrown as is;
        // the RuntimeException return type only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }
}
