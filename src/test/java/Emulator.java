import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the suite in MicroEmulator, presses keys and reads the game's statics through the MIDlet's class loader. */
public final class Emulator {
    /**
     * The negative codes are the emulated device's arrow, fire and soft keys. STAR and POUND, like
     * the digit codes 48 to 57 used by the tests, are the characters' own codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    /**
     * Set by boot(). Every reflective lookup goes through it, so nothing else here works before
     * boot().
     */
    static ClassLoader loader;

    /** Boots the MIDlet and answers the sound question; returns at the main menu. */
    public static void boot(boolean sound) throws Exception {
        // The rms property picks the record store, "memory" by default. The screen is 240 by 320,
        // which the camera checks in NewGameTest rely on.
        Headless.main(new String[] {"--rms", System.getProperty("rms", "memory"), "--resizableDevice", "240", "320", "GloftBRAR"});
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s until the bridge reports the GloftBRAR MIDlet rather than none or
        // another one.
        while (MIDletBridge.getCurrentMIDlet() == null || !"GloftBRAR".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // The game's classes are loaded by the MIDlet's loader, so Class.forName through the
        // test's own loader would not see the same statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("loadStep", 4, 40000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(3, 5000);
    }

    /** From the main menu, the level select cheat ('#' 9 9 9), then the level's briefing and loading; returns in play. */
    public static void playLevel(int level) throws Exception {
        startLevel(level);
        waitFor("stateTimer", 0, 30000);
    }

    /** As playLevel, but returns at the mission's first frame. */
    public static void startLevel(int level) throws Exception {
        press(POUND);
        press(57);
        press(57);
        press(57);
        waitState(15, 3000);
        // There is no limit: level must be one the list reaches by DOWN presses, or this loops
        // forever.
        while (num("levelSelect") != level) {
            press(DOWN);
        }
        press(FIRE);
        waitState(18, 3000);
        press(FIRE);
        waitState(4, 30000);
    }

    /** Pauses the mission with the left soft key and selects an item of the pause menu. */
    public static void pauseItem(int index) throws Exception {
        press(LEFT_SOFT);
        waitState(11, 2000);
        while (num("pauseIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** '#' and a cheat's keys. */
    public static void cheat(int... keys) throws Exception {
        press(POUND);
        for (int key : keys) {
            press(key);
        }
    }

    public static Object hero() throws Exception {
        return get("Actor.hero");
    }

    /** Places an actor at x, y (pixels). */
    public static void place(Object actor, int x, int y) throws Exception {
        // Positions are kept in 1/256 pixel, so 160 px is stored as 40960.
        setMember(actor, "posX", x << 8);
        setMember(actor, "posY", y << 8);
    }

    public static int px(Object actor, String name) throws Exception {
        // The arithmetic shift floors, so a raw -1 reads as -1 px, not 0.
        return ((Integer) member(actor, name)) >> 8;
    }

    /** The scene object of the given type nearest to the start of the list, created if it is not yet. */
    public static Object sceneObject(int type, int nth) throws Exception {
        byte[] data = (byte[]) get("sceneData");
        int[] offsets = (int[]) get("objectOffsets");
        for (int i = 0; i < offsets.length; ++i) {
            // nth is counted down only on a matching type, so nth 0 returns the first match and 1
            // the second. Byte 1 of each object's record holds its type.
            if (data[offsets[i] + 1] == type && nth-- == 0) {
                return call("GameCanvas", "createActor", i);
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(String path) throws Exception {
        int dot = path.lastIndexOf('.');
        // A path with no dot names a GameCanvas static. Because of lastIndexOf, everything before
        // the last dot is the class name.
        Field f = type(dot < 0 ? "GameCanvas" : path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static such as "state" (GameCanvas) or "Actor.score". */
    public static Object get(String path) throws Exception {
        return field(path).get(null);
    }

    public static int num(String path) throws Exception {
        return ((Number) field(path).get(null)).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        field(path).set(null, value);
    }

    static Field memberField(Object target, String name) throws Exception {
        // Searches from the object's class upward, so a subclass field hides one of the same name
        // above it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object of the game, such as the hero's "health". */
    public static Object member(Object target, String name) throws Exception {
        return memberField(target, name).get(target);
    }

    public static void setMember(Object target, String name, Object value) throws Exception {
        memberField(target, name).set(target, value);
    }

    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            // Overloads are told apart only by argument count. getDeclaredMethods has no set
            // order, so two of equal arity may resolve to either. The null target means the method
            // must be static.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static String text(int id) throws Exception {
        return (String) Array.get(get("texts"), id);
    }

    /** The colour (RGB) of a pixel of the phone's screen. */
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Drops the alpha byte so results compare with plain 0xRRGGBB values.
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Calls a method of an object of the game. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Moves the main menu's carousel to an item. */
    public static void menu(int index) throws Exception {
        while (num("menuIndex") != index) {
            press(RIGHT);
        }
    }

    public static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void up(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key, one game frame apart. */
    public static void press(int code) throws Exception {
        // The release comes a frame after the press so the game sees the key held for at least one
        // frame update.
        down(code);
        frames(1);
        up(code);
        frames(1);
    }

    /** Holds a key for n game frames. */
    public static void hold(int code, int n) throws Exception {
        down(code);
        frames(n);
        up(code);
        frames(1);
    }

    public static void frames(int n) throws Exception {
        // The +1 skips the frame that may already be under way. On timeout (2 s plus 200 ms a
        // frame) it returns without failing, so callers check state themselves.
        int end = num("frameCount") + n + 1;
        long limit = System.currentTimeMillis() + 2000 + n * 200L;
        while (num("frameCount") < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    public static void waitFor(String path, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Fails once millis pass. The value is read again for the message, so it may differ from
        // the one that last failed the check.
        while (num(path) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + num(path) + ", not " + value);
            }
            Thread.sleep(10);
        }
    }

    public static void waitAtLeast(String path, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(path) < value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + num(path) + ", below " + value);
            }
            Thread.sleep(10);
        }
    }

    public static void waitState(int state, long millis) throws Exception {
        waitFor("state", state, millis);
    }
}
