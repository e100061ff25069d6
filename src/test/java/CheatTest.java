/*
 * Tests the in-mission cheats on level 3 in name order, so rank and score carry from one test to
 * the next; Emulator.cheat enters each code as key codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 16 in a mission: '#' 2 6 8 full health and ammo, '#' 4 4 4 score to the next rank, '#' 3 5 7 finish the mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(3);
    }

    @Test
    public void a_fullHealthAndAmmoIsToggled() throws Exception {
        Object hero = Emulator.hero();
        Emulator.cheat(50, 54, 56);
        assertTrue(((boolean[]) Emulator.get("cheats"))[0]);
        assertTrue((Emulator.num("cheatTimer") & 0xFF) > 0);
        Emulator.setMember(hero, "health", 5);
        Emulator.setMember(hero, "bullets", 2);
        Emulator.frames(2);
        // The cheat refills health to 40, the maximum at rank 0, and bullets to 30 within two
        // frames; entering it again turns it off, so health then stays 5.
        assertEquals(40, Emulator.member(hero, "health"));
        assertEquals(30, Emulator.member(hero, "bullets"));
        Emulator.cheat(50, 54, 56);
        Emulator.setMember(hero, "health", 5);
        Emulator.frames(2);
        assertEquals(5, Emulator.member(hero, "health"));
    }

    @Test
    public void b_scoreReachesTheNextRank() throws Exception {
        Emulator.cheat(52, 52, 52);
        // The score jumps to the first rank threshold, 2 * 800, and the next frames raise rank to
        // 1 and health to 45.
        assertEquals(2 * 800, Emulator.num("Actor.score"));
        Emulator.frames(2);
        assertEquals(1, Emulator.num("Hero.rank"));
        assertEquals(45, Emulator.member(Emulator.hero(), "health"));
    }

    @Test
    public void c_theMissionIsFinished() throws Exception {
        Emulator.cheat(51, 53, 55);
        // State 13 is the one completeMission sets.
        Emulator.waitState(13, 2000);
    }
}
