/*
 * Plays mission 9 (level index 8), walks the hero to the exit, and follows the tally, the ending,
 * the credits and the high scores. b continues from the screen where a stopped, so the two must
 * run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14 and 15: the end of mission 9, the ending, the credits, the high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionEndTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(8);
    }

    @Test
    public void a_theMissionEndTalliesTheBonusGradesPromotesAndSaves() throws Exception {
        // Rank 3 and score 10000 are set before the hero is moved to 160, 40, where the mission
        // ends and state 13 begins.
        Emulator.set("Hero.rank", (byte) 3);
        Emulator.set("Actor.score", 10000);
        Emulator.place(Emulator.hero(), 160, 40);
        Emulator.waitState(13, 2000);
        int bonus = Emulator.num("Actor.levelBonus");
        assertTrue(bonus > 400);
        Emulator.waitState(14, 20000);
        // The bonus counts down to 0 into the score; a bonus of 500 would leave 10500.
        Emulator.waitFor("Actor.levelBonus", 0, 20000);
        assertEquals(10000 + bonus, Emulator.num("Actor.score"));
        // Rank and grade are read only once screenTimer passes 90, and the rank must rise from 3
        // to 4.
        Emulator.waitAtLeast("screenTimer", 91, 5000);
        assertEquals(4, Emulator.num("Hero.rank"));
        assertEquals(0, Emulator.call("Actor", "grade"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(20, 2000);
        // The next level, 9, is written as the first byte of saveData; a scoreRank under 6 means
        // the score entered the table.
        assertEquals(9, Emulator.num("level"));
        assertEquals(9, ((byte[]) Emulator.get("saveData"))[0]);
        assertTrue(Emulator.num("scoreRank") < 6);
    }

    @Test
    public void b_theEndingLeadsToTheCreditsThenTheHighScores() throws Exception {
        assertEquals(14, Emulator.member(Emulator.get("hudEffect"), "animation"));
        Emulator.waitFor("screenTimer", 20, 5000);
        Emulator.press(Emulator.FIRE);
        // The ending plays in state 4 as a script; state 8, the high scores, may take up to a
        // minute to come.
        Emulator.waitState(4, 20000);
        Emulator.frames(3);
        assertNotNull(Emulator.get("scriptActor"));
        Emulator.waitState(8, 60000);
        assertTrue((Boolean) Emulator.get("highlightScore"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
    }
}
