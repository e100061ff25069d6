/*
 * Starts mission 1 with startLevel instead of playLevel, so that its opening cutscene is still
 * running, then tests its hints and arrows. c and d each leave through pause item 4 and a
 * confirmation to the main menu. From there c plays mission 5 (level index 4) and d plays mission
 * 4 (level index 3). The tests share one emulator and depend on name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the opening cutscene, hints and tutorial arrows of mission 1, the jeep of mission 5, the lightning of mission 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFeaturesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.startLevel(0);
    }

    @Test
    public void a_theOpeningCutsceneHasALetterboxAndIsSkippedAfterItsLock() throws Exception {
        Emulator.frames(2);
        Object script = Emulator.get("scriptActor");
        assertNotNull(script);
        assertEquals(1, Emulator.member(script, "animation"));
        assertFalse((Boolean) Emulator.get("gameActive"));
        // While skipLock is above 0, fire leaves the same script running; once it reaches 0 with
        // the letterbox at 5, fire ends the cutscene within a frame.
        assertTrue(Emulator.num("Actor.skipLock") > 0);
        Emulator.press(Emulator.FIRE);
        assertSame(script, Emulator.get("scriptActor"));
        Emulator.waitFor("Actor.skipLock", 0, 5000);
        assertEquals(5, Emulator.num("letterbox"));
        Emulator.press(Emulator.FIRE);
        Emulator.frames(1);
        assertNull(Emulator.get("scriptActor"));
        assertTrue((Boolean) Emulator.get("gameActive"));
        // Play resumes with tutorial arrows set, and the letterbox then shrinks to 0.
        assertNotNull(Emulator.get("arrowPoints"));
        Emulator.waitFor("letterbox", 0, 5000);
    }

    @Test
    public void b_hintsShowAndWaitForTheirKeys() throws Exception {
        Object hero = Emulator.hero();
        // At 160, 540 a hint pauses the game with message sprite 5 until fire is pressed.
        Emulator.place(hero, 160, 540);
        Emulator.frames(8);
        assertTrue((Boolean) Emulator.get("paused"));
        assertEquals(5, Emulator.num("messageSprite"));
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertFalse((Boolean) Emulator.get("paused"));
        // At 470 the arrows are cleared and play goes on unpaused.
        Emulator.place(hero, 160, 470);
        Emulator.frames(3);
        assertNull(Emulator.get("arrowPoints"));
        assertTrue((Boolean) Emulator.get("gameActive"));
        Emulator.place(hero, 160, 430);
        Emulator.frames(3);
        // At 430 the hint sets messageKeys to 0x1010; key 48 then pauses on it, and after fire the
        // mask is 0 and play is active.
        assertEquals(0x1010, Emulator.num("messageKeys"));
        Emulator.press(48);
        assertTrue((Boolean) Emulator.get("paused"));
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(0, Emulator.num("messageKeys"));
        assertTrue((Boolean) Emulator.get("gameActive"));
    }

    @Test
    public void c_theJeepIsBoardedDrivenAndFiresShells() throws Exception {
        // Item 4, then the left soft key on the question, returns to the main menu, as in
        // PauseTest.
        Emulator.pauseItem(4);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
        Emulator.playLevel(4);
        Emulator.press(Emulator.FIRE);
        Object hero = Emulator.hero();
        // Walks up for at most 30 frames, one at a time, until a vehicle is boarded; the hero is
        // then hidden.
        for (int i = 0; i < 30 && Emulator.get("Actor.vehicle") == null; ++i) {
            Emulator.hold(Emulator.UP, 1);
        }
        Object jeep = Emulator.get("Actor.vehicle");
        assertNotNull(jeep);
        assertTrue((Boolean) Emulator.member(hero, "hidden"));
        int y = Emulator.px(jeep, "posY");
        // Ten frames up must lower the jeep's y, and the hero must ride at the same y.
        Emulator.hold(Emulator.UP, 10);
        assertTrue(Emulator.px(jeep, "posY") < y);
        assertEquals(Emulator.px(jeep, "posY"), Emulator.px(hero, "posY"));
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.num("Actor.maxMagazines"));
        // A 30-point hit must leave the jeep at 70 and the hero at 40.
        Emulator.invoke(jeep, "damage", 30);
        assertEquals(70, Emulator.member(jeep, "health"));
        assertEquals(40, Emulator.member(hero, "health"));
    }

    @Test
    public void d_lightningStrikesInTheNightRaid() throws Exception {
        // Lightning is off in mission 5 and must be on after mission 4 loads.
        assertFalse((Boolean) Emulator.get("lightning"));
        Emulator.pauseItem(4);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
        Emulator.playLevel(3);
        assertTrue((Boolean) Emulator.get("lightning"));
    }
}
