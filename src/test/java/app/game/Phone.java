package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator and presses the phone's keys; the game's statics are read
// through the class loader that runs it.
public class Phone {
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, OK = -1, BACK = -4, STAR = 42;

    public final MIDlet midlet;
    public final Object canvas;
    private final ClassLoader loader;

    private Phone() throws Exception {
        Headless.main(new String[] {"--rms", "file", "app.game.IrritatingMaze"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = midlet.getClass().getField("canvas").get(midlet);
    }

    // Starts the game; with wipe the phone has no saved data, else its record stores are kept.
    public static Phone boot(boolean wipe) throws Exception {
        if (wipe) {
            wipe(new File(System.getProperty("user.home"), ".microemulator"));
        }
        return new Phone();
    }

    // The game at its main menu, on a phone with no saved data.
    public static Phone fresh() throws Exception {
        return atMenu(boot(true));
    }

    // The game started again at its main menu, saved data kept.
    public static Phone started() throws Exception {
        return atMenu(boot(false));
    }

    private static Phone atMenu(Phone phone) throws Exception {
        phone.waitState(40);
        return phone;
    }

    private static void wipe(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                wipe(c);
            }
        }
        f.delete();
    }

    private Field field(String cls, String name) throws Exception {
        Field f = Class.forName("app.game." + cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    public Object of(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    public int state() throws Exception {
        return ((Integer) get("GameCore", "state")).intValue();
    }

    public void down(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
    }

    public void up(int code) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
    }

    // One press: held for about three frames, as a thumb would.
    public void press(int... codes) throws Exception {
        for (int code : codes) {
            down(code);
            Thread.sleep(70);
            up(code);
            Thread.sleep(50);
        }
    }

    // Holds a key until the game reaches the state wanted.
    public void hold(int code, int wanted) throws Exception {
        down(code);
        try {
            waitState(wanted);
        } finally {
            up(code);
        }
    }

    public int number(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public int[] ball() throws Exception {
        Object ball = get("GameCore", "ballA");
        return new int[] {((Integer) of(ball, "x")).intValue(), ((Integer) of(ball, "y")).intValue()};
    }

    // From the main menu: SELEC. FASE, then the level given (1..12), played from its countdown on.
    public void selectLevel(int level) throws Exception {
        press(DOWN, SELECT);
        waitState(51);
        while (number("GameCore", "menuSelected") != level - 1) {
            press(RIGHT);
        }
        press(SELECT);
        waitState(60);
    }

    public void waitState(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(wanted, state());
        Thread.sleep(60);
    }

    public String softLabels() throws Exception {
        return of(canvas, "softLeftText") + "|" + of(canvas, "softRightText");
    }

    // Ends the frame loop, as the game does on exit.
    public void stop() throws Exception {
        set("GameCore", "running", Boolean.FALSE);
        Thread.sleep(100);
    }
}
