import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's MIDlet in MicroEmulator's headless mode, as the host does, and drives it
 * through the host's display: keys, touches, hide/show and size changes.
 */
class Game {
    /**
     * Compared with the canvas's screenState field, so each number must equal the value the canvas
     * uses for that screen.
     */
    static final int MAINMENU=2, GAME=3, OPTIONS=5, ABOUT=7, HELP=8, PAUSE=9, SCOREBOARD=10,
        NOORIENTATION=17, FADEOUT=20, ENDSCREEN=21;
    static final int UP=Canvas.KEY_NUM2, DOWN=Canvas.KEY_NUM8, LEFT=Canvas.KEY_NUM4,
        RIGHT=Canvas.KEY_NUM6, FIRE=Canvas.KEY_NUM5;

    final Common host;
    MIDlet midlet;
    Object canvas;
    int leftSoft, rightSoft;

    Game() throws Exception {
        // The host is read from Headless's private field "emulator".
        host=(Common) field(new Headless(), "emulator");
        // "--rms memory" keeps record stores in memory, so a later start() on this object reads
        // what the earlier run saved.
        host.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "Main"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
    }

    /** Starts the MIDlet (again, on the same record store) and waits for its canvas. */
    Game start() throws Exception {
        host.initMIDlet(true);
        midlet=MIDletBridge.getCurrentMIDlet();
        // If no canvas shows within five seconds, canvas stays null and the field reads below
        // fail.
        long end=System.currentTimeMillis()+5000;
        while((canvas=Display.getDisplay(midlet).getCurrent())==null&&System.currentTimeMillis()<end) {
            Thread.sleep(20);
        }
        // The first two key codes are the soft keys, so tests press the codes the game itself
        // checks.
        int[] keyCodes=(int[]) get("keyCodes");
        leftSoft=keyCodes[0]; rightSoft=keyCodes[1];
        return this;
    }

    /** Starts and skips the splash with fire, so the main menu shows. */
    Game toMenu() throws Exception {
        start();
        waitState(FADEOUT, 20000);
        press(FIRE);
        waitScreen(MAINMENU);
        return this;
    }

    /** Opens Play Classic from the menu and waits for the level. */
    Game toGame() throws Exception {
        toMenu();
        press(FIRE);
        waitScreen(GAME);
        return this;
    }

    /** Opens the options, the last item of the menu. */
    Game toOptions() throws Exception {
        toMenu();
        press(UP);
        press(FIRE);
        waitScreen(OPTIONS);
        return this;
    }

    /** Keys up, up, down, down, left, right, left, right: the debug combo. */
    void debugCombo() throws Exception {
        int[] combo={UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT};
        for(int kx=0;kx<combo.length;kx++) {
            press(combo[kx]);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key over two frames of the game, so that its own tick sees it. */
    void press(int key) throws Exception {
        DisplayAccess display=display(); // still there when the key ends the MIDlet
        display.keyPressed(key);
        waitFrames(2);
        display.keyReleased(key);
        // Two frames after the release, so the next press starts from a released key.
        waitFrames(2);
    }

    void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        waitFrames(2);
        display().pointerReleased(x, y);
        waitFrames(2);
    }

    /** Runs r on the host's event thread, which paints the game too, so no frame sees r half done. */
    void serially(final Runnable r) throws Exception {
        final Thread caller=Thread.currentThread();
        // The lock is taken before callSerially: the event thread cannot notify until wait
        // releases it, so the notify is never lost.
        synchronized(caller) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    r.run();
                    synchronized(caller) { caller.notify(); }
                }
            });
            // After three seconds this returns even if r has not run, and reports nothing.
            caller.wait(3000);
        }
    }

    void waitFrames(int frames) throws Exception {
        for(int fx=0;fx<frames;fx++) {
            // Each round waits for the counter to change, at most three seconds, and goes on
            // without error if it never does.
            Object count=get("frameCount");
            long end=System.currentTimeMillis()+3000;
            while(count.equals(get("frameCount"))&&System.currentTimeMillis()<end) {
                Thread.sleep(5);
            }
        }
    }

    int state() throws Exception {
        return ((Number) get("screenState")).intValue();
    }

    void waitState(int state, long millis) throws Exception {
        waitFor("screenState", state, millis);
    }

    /** Waits for a screen and for its opening slide to end, after which it takes input. */
    void waitScreen(int state) throws Exception {
        waitState(state, 5000);
        waitFor("slideOffset", new Integer(0), 5000);
    }

    void waitFor(String name, Object value, long millis) throws Exception {
        long end=System.currentTimeMillis()+millis;
        // Compared as strings, so an Integer 0 matches the same value held as a Byte, Long or
        // other box.
        while(!String.valueOf(get(name)).equals(String.valueOf(value))) {
            if(System.currentTimeMillis()>end) {
                // The message reads the field again, so it may show a newer value than the one
                // compared.
                throw new AssertionError(name+" is "+get(name)+", not "+value);
            }
            Thread.sleep(20);
        }
    }

    Object get(String name) throws Exception {
        return field(canvas, name);
    }

    void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields of the canvas's own class, not inherited ones.
        Field f=canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m=canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /**
     * Destroys the MIDlet as the host does when it closes, unless the MIDlet ended itself. The
     * canvas's own thread never returns by itself: a touch on the left soft key's corner with no
     * key codes ends it.
     */
    void stop() throws Exception {
        MIDletContext context=MIDletBridge.getMIDletContext(midlet);
        // Null once the MIDlet has already ended, so it is not destroyed twice.
        if(context!=null) {
            context.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(context);
        }
        set("pointerX", new Integer(1));
        set("pointerY", new Integer(219));
        set("keyCodes", null);
        set("pointerDown", Boolean.TRUE);
        ((Thread) get("gameThread")).join(2000);
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the owner's runtime class are found.
        Field f=owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
