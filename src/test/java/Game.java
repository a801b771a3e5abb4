import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: the emulator wired once per JVM, then GameMidlet's canvas driven frame by frame. */
class Game {
    private static Common common;

    final GameMidlet midlet;
    final BattleCanvas canvas;
    final Image screen;
    final Graphics g;

    static synchronized void wire() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    Game() {
        wire();
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        midlet = new GameMidlet();
        midlet.startApp();
        BattleCanvas current = null;
        for (int i = 0; i < 200 && (current == null || current.unitStats[0][2] == 0); i++) {
            pause(10);
            current = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
        }
        canvas = current;
        // run() resets the screen state right after filling the tables; let it finish.
        pause(50);
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each paint gets the Graphics fresh, as the device hands it over.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            canvas.paint(g);
        }
    }

    /** Presses and releases a key, with one frame in between. */
    void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
    }

    /** Splash to title menu, without the splash's 1.5 s hold. */
    Game title() {
        frames(1);
        canvas.logoTime = 0;
        frames(2);
        return this;
    }

    /** From the title, a new game, through the curtain onto map 1. */
    Game newGame() {
        title();
        press(53);
        frames(13);
        return this;
    }

    /** One step: the arrow and four frames of walking. */
    void step(int key) {
        press(key);
        frames(4);
    }

    /** Puts the walker on a cell, as loading a map there would. */
    void place(int col, int row) {
        canvas.playerCol = (short) col;
        canvas.playerRow = (short) row;
    }

    /** Runs an event to its end on the map, pressing 5 on each message page. */
    void closeDialogs() {
        for (int i = 0; i < 60 && (canvas.scriptRunning || canvas.messageShown) && canvas.gameState == 2; i++) {
            if (canvas.messageShown) {
                press(53);
            } else {
                frames(1);
            }
        }
    }

    /** Pages through a message box opened outside an event. */
    void closeMessage() {
        for (int i = 0; i < 20 && canvas.messageShown; i++) {
            press(53);
        }
    }

    /** Loads a map directly, both passes and the curtain. */
    void load(int level, int col, int row) {
        place(col, row);
        canvas.loadLevel(level);
        frames(12);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    Object call(String name, Object... args) {
        for (Method m : BattleCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
