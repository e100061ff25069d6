/*
 * Plays the first mission to its end with the finishing cheat, leaves the game from the menu,
 * boots again and checks that the saved level, player name and score come back. A fresh home
 * directory and file record storage keep data from earlier runs out and let saves outlast the
 * first MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 4 and 14 (progress saved): the saved name and mission come back when the MIDlet starts again. */
public class ContinueTest {
    @Test
    public void continueBringsBackTheSavedMission() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("gloftbrar").toString());
        System.setProperty("rms", "file");
        Emulator.boot(false);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(18, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(4, 20000);
        Emulator.waitFor("stateTimer", 0, 10000);
        Emulator.set("Actor.score", 700);
        // '#' 3 5 7: the cheat that finishes the mission
        Emulator.press(Emulator.POUND);
        Emulator.press(51);
        Emulator.press(53);
        Emulator.press(55);
        Emulator.waitState(14, 20000);
        int score;
        // Each pass reads the score before pressing fire, so once state 14 is left the last value
        // read is the final tallied score.
        do {
            score = Emulator.num("Actor.score");
            Emulator.press(Emulator.FIRE);
        } while (Emulator.num("state") == 14);
        assertEquals(18, Emulator.num("state"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
        Emulator.menu(6);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(21, 2000);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.down(Emulator.LEFT_SOFT);
        // Waits for the MIDlet to exit before a second one boots.
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            Thread.sleep(20);
        }

        Emulator.boot(false);
        // The second boot reads level 1 from storage before any mission starts.
        assertEquals(1, Emulator.num("level"));
        Emulator.menu(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(18, 2000);
        assertEquals("Aaa", new String((char[]) Emulator.get("playerName")).trim());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(4, 20000);
        assertEquals(1, Emulator.num("level"));
        assertEquals(score, Emulator.num("Actor.score"));
        assertEquals("Aaa", ((String) Emulator.get("nameString")).trim());
    }
}
