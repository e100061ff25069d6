import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        Object player = Emulator.call("GameCanvas", "getPlayer");
        return player == null ? 0 : (Integer) Emulator.invoke(player, "getState");
    }

    @Test
    public void a_bootsToTheMainMenuWithTheMenuMusicPlaying() throws Exception {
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
        Emulator.waitState(5, 2000);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("soundOn"));
        Emulator.frames(3);
        assertTrue(playerState() != 400);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("hintsOn"));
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
}
