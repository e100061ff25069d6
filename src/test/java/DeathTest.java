/*
 * Kills the hero on mission 3 (level index 2) and drives the game over screen that follows, with
 * each test calling die() once and then picking a menu item. The tests run in name order and share
 * one emulator, so each one starts wherever the one before it left the game: a and b end back in
 * play, and c leaves for the main menu. That is why d starts the level again. The values checked
 * suggest that stateTimer holds the game over screen's phase, with 80 for the plain menu and 50
 * when the tip is offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13 on mission 3: death, the game over screen, retry from the checkpoint, the tip offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(2);
    }

    /** The hero takes a deadly hit; returns when the game over screen offers its menu or the tip. */
    static void die() throws Exception {
        Object hero = Emulator.hero();
        // A thousand points of damage empties any health, so the asserts after it can expect 0 and
        // the dying flag.
        Emulator.invoke(hero, "damage", 1000);
        assertEquals(0, Emulator.member(hero, "health"));
        assertTrue((Boolean) Emulator.get("dying"));
        // Waits for state 10, then for stateTimer to reach 40, and presses fire so the screen's
        // menu or tip is up on return.
        Emulator.waitState(10, 10000);
        Emulator.waitFor("stateTimer", 40, 5000);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void a_retryFromTheCheckpointRestoresItsPlaceScoreAndObjective() throws Exception {
        // Score 300 and the spot 160, 420 are kept for three frames so the game records them, then
        // they are overwritten so that the retry has to bring them back.
        Emulator.set("Actor.score", 300);
        Emulator.place(Emulator.hero(), 160, 420);
        Emulator.frames(3);
        Emulator.set("Actor.score", 900);
        Emulator.place(Emulator.hero(), 100, 500);
        // Clearing the tracked objective lets the last assert show the retry restores it as index
        // 2.
        Emulator.set("Actor.trackedIndex", -1);
        die();
        // 80 is the plain game over menu, with no tip, on this first death.
        assertEquals(80, Emulator.num("stateTimer"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(4, 2000);
        Object hero = Emulator.hero();
        assertEquals(160, Emulator.px(hero, "posX"));
        assertEquals(420, Emulator.px(hero, "posY"));
        assertEquals(300, Emulator.num("Actor.score"));
        assertEquals(2, Emulator.num("Actor.trackedIndex"));
        assertEquals(Emulator.member(hero, "maxHealth"), Emulator.member(hero, "health"));
    }

    @Test
    public void b_theTipIsOfferedAfterTheSecondDeathThenRestartMission() throws Exception {
        // Waits until the timer left over from the retry has counted down to 0 before the second
        // death.
        Emulator.waitFor("stateTimer", 0, 10000);
        die();
        // 50 means the tip is offered; the right soft key declines it and leaves the menu at 80.
        assertEquals(50, Emulator.num("stateTimer"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(80, Emulator.num("stateTimer"));
        // The item below retry asks first (state 21), then goes through the briefing (18) back
        // into play (4).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(18, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(4, 20000);
    }

    @Test
    public void c_mainMenuFromTheGameOver() throws Exception {
        Emulator.waitFor("stateTimer", 0, 10000);
        die();
        // Steps the menu down until the item at index 2 is highlighted; it leads to a question and
        // then to the main menu.
        while (Emulator.num("gameOverIndex") != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
    }

    @Test
    public void d_retryKeepsAnObjectiveThatFellBeforeTheCheckpoint() throws Exception {
        Emulator.playLevel(2);
        // Creates the tracked objective's actor by its index and hits it; trackedIndex drops to -1
        // before the checkpoint at 160, 420 is recorded.
        Emulator.invoke(Emulator.call("GameCanvas", "createActor", Emulator.num("Actor.trackedIndex")), "damage", 10);
        assertEquals(-1, Emulator.num("Actor.trackedIndex"));
        Emulator.place(Emulator.hero(), 160, 420);
        Emulator.frames(3);
        die();
        // Index 0 is retry, and after it the fallen objective must stay at -1 instead of being
        // restored.
        while (Emulator.num("gameOverIndex") != 0) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(4, 2000);
        assertEquals(-1, Emulator.num("Actor.trackedIndex"));
    }
}
