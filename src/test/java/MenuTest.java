/*
 * Tests the main menu and its screens in name order, with the sound turned off at boot. Every test
 * returns to the main menu (state 3), so the next one can start there, and all of them share one
 * emulator. f writes the high score table directly with updateHighScores and never opens a screen.
 * g leaves level 2 selected, and z relies on that when it picks the exit item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2, 6, 7, 8, 9, 16 (level select) and 17 (sound off): the main menu and its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
    }

    /**
     * Reads row's score as a big-endian int from the first 4 of its 10 bytes; bytes 00 00 4E 20
     * give 20000.
     */
    static int score(byte[] table, int row) {
        return (table[row * 10] & 0xFF) << 24 | (table[row * 10 + 1] & 0xFF) << 16 | (table[row * 10 + 2] & 0xFF) << 8 | table[row * 10 + 3] & 0xFF;
    }

    static String name(byte[] table, int row) {
        // The name fills the last 6 bytes of the row; trim drops its padding.
        return new String(table, row * 10 + 4, 6).trim();
    }

    @Test
    public void a_soundOffPlaysNothing() throws Exception {
        // Ten frames give the menu time to start a sound if one were enabled.
        Emulator.frames(10);
        assertFalse((Boolean) Emulator.get("soundOn"));
        assertEquals(-1, Emulator.num("currentSound"));
        assertNull(Emulator.get("midiPlayer"));
    }

    @Test
    public void b_carouselTurnsBothWaysAndSkipsTheHiddenContinue() throws Exception {
        assertEquals(0, Emulator.num("menuIndex"));
        // RIGHT and key 54 each step the carousel one item forward, 0 to 2; key 52 and two LEFTs
        // step three back, wrapping from 2 to 5, the last item while level is 0.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(54);
        assertEquals(2, Emulator.num("menuIndex"));
        Emulator.press(52);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(5, Emulator.num("menuIndex"));
        Emulator.menu(1);
        // The left soft key on item 1 opens state 5, and the right soft key comes back.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
    }

    @Test
    public void c_helpShowsTwoPages() throws Exception {
        Emulator.menu(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 2000);
        // stateTimer holds the help page, 0 or 1, and is 0 again after leaving.
        assertEquals(0, Emulator.num("stateTimer"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.num("stateTimer"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
        assertEquals(0, Emulator.num("stateTimer"));
    }

    @Test
    public void d_aboutPagesTheCreditsWithTheSuiteVersion() throws Exception {
        // The credits text must already hold the version that the MIDlet reads from its
        // MIDlet-Version property.
        String credits = Emulator.text(30);
        assertEquals(-1, credits.indexOf('|'));
        assertTrue(credits.contains("Version " + MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version")));
        Emulator.menu(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        // After one page, aboutStart points at the 11th '^'; split with limit -1 keeps empty
        // pieces, so "a^b^" gives 3 pieces, meaning 2 carets.
        int start = Emulator.num("aboutStart");
        assertEquals('^', credits.charAt(start));
        assertEquals(11, credits.substring(0, start + 1).split("\\^", -1).length - 1);
        // At most five more pages must wrap aboutStart back to 0.
        for (int i = 0; i < 5 && Emulator.num("aboutStart") != 0; ++i) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        assertEquals(0, Emulator.num("aboutStart"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
    }

    @Test
    public void e_highScoresStartWithTheDefaultTable() throws Exception {
        Emulator.menu(2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(8, 2000);
        byte[] table = (byte[]) Emulator.get("highScores");
        // Seven rows take their names from texts 124 to 130; row r scores in [18000 - 2000r, 20000
        // - 2000r), for example row 2 in [14000, 16000).
        for (int row = 0; row < 7; ++row) {
            assertEquals(Emulator.text(124 + row), name(table, row));
            assertTrue(score(table, row) < 20000 - row * 2000 && score(table, row) >= 18000 - row * 2000);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
    }

    @Test
    public void f_aFinishedMissionsScoreIsInsertedAtItsRank() throws Exception {
        // Cloned, so that the table can still be compared after updateHighScores rewrites it.
        byte[] table = ((byte[]) Emulator.get("highScores")).clone();
        // One point below row 2's score ranks just under it; scoreRank starts at 6 and must come
        // back as 3.
        Emulator.set("Actor.score", score(table, 2) - 1);
        Emulator.set("scoreRank", (byte) 6);
        Emulator.set("playerName", "Tester".toCharArray());
        Emulator.call("GameCanvas", "updateHighScores", true);
        byte[] after = (byte[]) Emulator.get("highScores");
        assertEquals(3, Emulator.num("scoreRank"));
        for (int row = 0; row < 3; ++row) {
            assertEquals(name(table, row), name(after, row));
        }
        assertEquals("Tester", name(after, 3));
        // Rows from index 4 down are the old rows 3 to 5 moved one place, so the old last row
        // falls out.
        for (int row = 4; row < 7; ++row) {
            assertEquals(name(table, row - 1), name(after, row));
        }
        // Resets the score so later tests do not see it.
        Emulator.set("Actor.score", 0);
    }

    @Test
    public void g_levelSelectCheatOpensTheChosenBriefing() throws Exception {
        // '#' 1 9 is not the cheat and leaves the menu as it was, while '#' 9 9 9 opens the level
        // select (state 15).
        Emulator.press(Emulator.POUND);
        Emulator.press(49);
        Emulator.press(57);
        assertEquals(3, Emulator.num("state"));
        Emulator.press(Emulator.POUND);
        Emulator.press(57);
        Emulator.press(57);
        Emulator.press(57);
        Emulator.waitState(15, 2000);
        // Two steps down choose level 2; the right soft key on the briefing asks (21), and the
        // left soft key goes back to the menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(18, 2000);
        assertEquals(2, Emulator.num("level"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
    }

    @Test
    public void z_exitAsksThenDestroysTheMidlet() throws Exception {
        // The menu has one item more before exit once level is not 0.
        int exit = Emulator.num("level") == 0 ? 5 : 6;
        Emulator.menu(exit);
        Emulator.press(Emulator.FIRE);
        // The first question is declined with the right soft key; the second is answered with a
        // bare key-down and no frame waits, then the test polls for up to 5 s until the current
        // MIDlet changes.
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(21, 2000);
        Emulator.down(Emulator.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
