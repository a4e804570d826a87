package app.game;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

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

    // The game's class as the running MIDlet has it.
    public Class<?> type(String cls) throws Exception {
        return Class.forName("app.game." + cls, true, loader);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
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
        return number("GameCore", "state");
    }

    public void down(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
    }

    public void up(int code) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
    }

    // One press a key: held until a frame has read it, released until a frame has read that.
    public void press(int... codes) throws Exception {
        for (int code : codes) {
            down(code);
            seen(true);
            up(code);
            seen(false);
        }
    }

    private void seen(boolean held) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while ((number("GameCore", "lastKeysDown") != 0) != held && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Thread.sleep(25);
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

    // Sets the ball on the level's end.
    public void reachEnd() throws Exception {
        Object end = ((Object[]) get("GameCore", "markers"))[3];
        Object ball = get("GameCore", "ballA");
        ball.getClass().getMethod("setPosition", int.class, int.class).invoke(ball, of(end, "x"), of(end, "y"));
        waitState(58);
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

    // The text one frame leaves on the screen: the frame is painted on the phone's own thread into a Graphics that keeps the strings.
    public String screen() throws Exception {
        final StringBuffer text = new StringBuffer();
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 220);
        final Graphics recorder = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void fillRect(int x, int y, int w, int h) {
                if (x <= 0 && y <= 0 && w >= 176 && h >= 176) {
                    text.setLength(0);
                }
            }
        };
        final CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, recorder);
                } catch (Exception e) {
                    text.append(e);
                }
                painted.countDown();
            }
        });
        painted.await(5, TimeUnit.SECONDS);
        return text.toString();
    }

    // The score server stand-in from stubs/, on a free port of this machine; the game reaches it through the JVM's proxy settings.
    public static Process startScoreServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    // What another phone gets from the score server for the query given.
    public static String ask(String query) throws Exception {
        InputStream in = new URL("http://scores.example/hiscore/servlet/J2MEHSServlet?gamename=irritating_maze&" + query).openStream();
        Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = all.hasNext() ? all.next() : "";
        in.close();
        return body;
    }

    // Waits, five seconds at most, until the MIDlet is destroyed.
    public void waitDestroyed() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    // Ends the frame loop, as the game does on exit, and waits until the MIDlet is destroyed.
    public void stop() throws Exception {
        set("GameCore", "running", Boolean.FALSE);
        waitDestroyed();
        Thread.sleep(200);
    }
}
