/*
 * Tests start-up under an emulator: the game boots with sound on into the main menu, the options
 * screen toggles sound and hints, every tune plays, and images and sprites load the same when a
 * stream hands over a few bytes per read. The Emulator helper reads and sets game fields by name
 * and feeds key presses. Methods run in name order on one booted game, so each starts where the
 * last left off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 5 and 17: boot with sound on, the menu music, the options, every tune. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(true);
    }

    static int playerState() throws Exception {
        Object player = Emulator.get("midiPlayer");
        // 400 is the STARTED state of a Mobile Media API player; no player counts as 0.
        return player == null ? 0 : (Integer) Emulator.invoke(player, "getState");
    }

    @Test
    public void a_bootsToTheMainMenuWithTheMenuMusicPlaying() throws Exception {
        // State 3 is the main menu, and after a few frames tune 0 plays.
        assertEquals(3, Emulator.num("state"));
        assertTrue((Boolean) Emulator.get("soundOn"));
        Emulator.frames(5);
        assertEquals(0, Emulator.num("currentSound"));
        assertEquals(400, playerState());
    }

    @Test
    public void b_optionsToggleSoundAndHints() throws Exception {
        Emulator.menu(1);
        Emulator.press(Emulator.FIRE);
        // Menu entry 1 opens options (state 5); its first entry toggles sound, which must stop the
        // player.
        Emulator.waitState(5, 2000);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("soundOn"));
        Emulator.frames(3);
        assertTrue(playerState() != 400);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("hintsOn"));
        // With hints off, message refuses the text and returns false.
        assertFalse((Boolean) Emulator.call("GameCanvas", "message", 0, "hint", 5));
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("hintsOn"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
        Emulator.frames(10);
        assertEquals(-1, Emulator.num("currentSound"));
    }

    @Test
    public void c_everyTunePlaysThroughTheEmulatorsPlayer() throws Exception {
        Emulator.menu(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5, 2000);
        // Sound is turned back on here, then menu entry 3 leads to state 7, where the test waits
        // until no tune is set before playing tunes 1 to 13 and waiting out soundBusy for each.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
        Emulator.menu(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 2000);
        Emulator.waitFor("currentSound", -1, 5000);
        for (int id = 1; id < 14; ++id) {
            Emulator.call("GameCanvas", "playSound", id);
            while ((Boolean) Emulator.get("soundBusy")) {
                Thread.sleep(1);
            }
            assertEquals(id, Emulator.num("currentSound"));
        }
    }

    /** A resource stream that hands over at most five bytes a read, as a phone's may. */
    static InputStream inPieces(InputStream in) {
        return new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at five bytes, so a reader that expects one read to fill
                // its buffer gets short data.
                return super.read(b, off, Math.min(len, 5));
            }
        };
    }

    @Test
    public void d_fontsAndSpritesAreReadWholeFromStreamsThatDeliverInPieces() throws Exception {
        // Loads PaletteImage afresh in a loader whose resources come in pieces, so that copy reads
        // through inPieces while the normal one reads whole; other classes come from the parent.
        ClassLoader pieces = new ClassLoader(BootTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("PaletteImage")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = getParent().getResourceAsStream("PaletteImage.class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return inPieces(getParent().getResourceAsStream(name));
            }
        };
        for (String name : (String[]) Emulator.get("resourceNames")) {
            PaletteImage whole = new PaletteImage();
            whole.loadResource(name);
            Object cut = Class.forName("PaletteImage", true, pieces).getDeclaredConstructor().newInstance();
            Emulator.invoke(cut, "loadResource", name);
            assertArrayEquals(whole.frameInfo, (byte[]) Emulator.member(cut, "frameInfo"));
            assertArrayEquals(whole.pixelData, (byte[]) Emulator.member(cut, "pixelData"));
        }
        DataInputStream whole = new DataInputStream(BootTest.class.getResourceAsStream("/anim.bin"));
        DataInputStream cut = new DataInputStream(inPieces(BootTest.class.getResourceAsStream("/anim.bin")));
        // Skips the sprite count so both streams stand at the first sprite.
        cut.readUnsignedShort();
        for (int i = whole.readUnsignedShort(); i > 0; --i) {
            Sprite a = new Sprite(), b = new Sprite();
            a.readHeader(whole);
            b.readHeader(cut);
            assertArrayEquals(a.pixelTable, b.pixelTable);
            assertArrayEquals(a.drawCommands, b.drawCommands);
            assertArrayEquals(a.animations, b.animations);
        }
    }
}
