/*
 * Boots the game in the emulator once, starts a level, keeps the hero object, and then drives play
 * through keys, frame steps and direct field writes, checking the effects read back. The tests run
 * in name order and share the hero, the level, the score and the combo, so each one starts from
 * where the one before left off. For example, c refills the bullets that f fires, and h relies on
 * f's kill having already raised the combo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11 on mission 3 (its map has water across, a tracked officer and two pickups): walking, the camera, weapons, enemies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set once in boot, after the level is running, and used by every test, so moves and field
     * changes carry over from test to test.
     */
    static Object hero;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(2);
        hero = Emulator.hero();
    }

    /**
     * Counts live actors of one type by scanning the actors array, and returns 0 if the array
     * holds no match.
     */
    static int count(int type) throws Exception {
        int n = 0;
        for (Object actor : (Object[]) Emulator.get("actors")) {
            // The null check must come first, since the short-circuit is all that keeps empty
            // slots from reaching member().
            n += actor != null && (Integer) Emulator.member(actor, "type") == type ? 1 : 0;
        }
        return n;
    }

    /**
     * The bullets flag asks whether a shot, rather than a walker, may pass the spot.
     */
    static boolean walkable(int x, int y, boolean bullets) throws Exception {
        return (Boolean) Emulator.call("GameCanvas", "isWalkable", x, y, bullets);
    }

    @Test
    public void a_heroWalksOnGroundAndIsStoppedByWater() throws Exception {
        // After holding UP, posY must end between 541 and 599 while posX stays 160, so the move is
        // straight up.
        Emulator.hold(Emulator.UP, 10);
        assertTrue(Emulator.px(hero, "posY") < 600 && Emulator.px(hero, "posY") > 540);
        assertEquals(160, Emulator.px(hero, "posX"));
        Emulator.place(hero, 100, 370);
        // Starting at y 370, the hero climbs only to 352 and stops there, because y 330 is not
        // walkable on foot.
        Emulator.hold(50, 15);
        assertEquals(352, Emulator.px(hero, "posY"));
        assertFalse(walkable(100, 330, false));
        // The same water spot lets bullets through, and x 8 blocks even bullets. Negative x and y
        // 640 count as outside the map.
        assertTrue(walkable(100, 330, true));
        assertFalse(walkable(8, 100, true));
        assertTrue(walkable(100, 100, false));
        assertFalse(walkable(-1, 100, true));
        assertFalse(walkable(100, 640, true));
    }

    @Test
    public void b_cameraFollowsTheHeroAndStopsAtTheMapEdges() throws Exception {
        // The camera checks run in state 11. The test leaves through the right soft key and waits
        // for state 4, so later tests start from that state.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(11, 2000);
        Emulator.place(hero, 10, 10);
        Emulator.call("Actor", "updateView", true);
        assertEquals(0, Emulator.num("Actor.cameraX"));
        assertEquals(0, Emulator.num("Actor.cameraY"));
        Emulator.place(hero, 310, 630);
        Emulator.call("Actor", "updateView", true);
        // Camera values are fixed point with 8 fraction bits. With the hero at (310,630) the view
        // stops at x 80 and y 390, and its right edge sits 240 pixels further on, at 320.
        assertEquals(80 << 8, Emulator.num("Actor.cameraX"));
        assertEquals(390 << 8, Emulator.num("Actor.cameraY"));
        assertEquals((80 + 240) << 8, Emulator.num("Actor.cameraRight"));
        assertTrue((Boolean) Emulator.get("refreshTiles"));
        Emulator.place(hero, 160, 600);
        // With false, the camera moves from 80 only to 70 for hero x 160, instead of being set
        // outright as the true calls were.
        Emulator.call("Actor", "updateView", false);
        assertEquals(70 << 8, Emulator.num("Actor.cameraX"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(4, 2000);
    }

    @Test
    public void c_fireSpendsBulletsReloadsAndBlinksWhenEmpty() throws Exception {
        Emulator.setMember(hero, "bullets", 1);
        Emulator.setMember(hero, "magazines", 1);
        Emulator.press(Emulator.FIRE);
        // The last bullet fires and spawns a type-11 actor. The next press spends the one magazine
        // and leaves 29 bullets.
        assertEquals(0, Emulator.member(hero, "bullets"));
        assertTrue(count(11) > 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(29, Emulator.member(hero, "bullets"));
        assertEquals(0, Emulator.member(hero, "magazines"));
        Emulator.setMember(hero, "bullets", 0);
        Emulator.press(Emulator.FIRE);
        // With no bullets and no magazines left, firing sets the ammo blink.
        assertTrue(Emulator.num("ammoBlink") > 0);
        // The bullets are refilled because f fires up to 30 times.
        Emulator.setMember(hero, "bullets", 30);
    }

    @Test
    public void d_grenadesArcAndExplode() throws Exception {
        Emulator.press(48);
        assertEquals(2, Emulator.member(hero, "grenades"));
        // After key 48 the hero has 2 grenades and one type-9 actor exists. Within 60 frames it is
        // replaced by exactly one type-12 actor.
        assertEquals(1, count(9));
        for (int i = 0; i < 60 && count(12) == 0; ++i) {
            Emulator.frames(1);
        }
        assertEquals(0, count(9));
        assertEquals(1, count(12));
    }

    @Test
    public void e_pickupsChangeTheWeaponAndHealth() throws Exception {
        Emulator.place(hero, 160, 540);
        Emulator.frames(3);
        // Standing at (160,540) gives weapon 1 with 90 rounds, and STAR switches between weapons 0
        // and 1.
        assertEquals(1, Emulator.num("Actor.weapon"));
        assertEquals(90, Emulator.num("Actor.weaponAmmo1"));
        assertNotNull(Emulator.member(hero, "weaponSprite"));
        Emulator.press(Emulator.STAR);
        assertEquals(0, Emulator.num("Actor.weapon"));
        Emulator.press(Emulator.STAR);
        assertEquals(1, Emulator.num("Actor.weapon"));
        Emulator.setMember(hero, "health", 10);
        Emulator.place(hero, 260, 440);
        Emulator.frames(3);
        // The pickup at (260,440) raises health from 10 to 30.
        assertEquals(30, Emulator.member(hero, "health"));
    }

    @Test
    public void f_enemiesEngageShootBackAndDieForPoints() throws Exception {
        Object enemy = Emulator.sceneObject(2, 1);
        Emulator.place(enemy, 80, 380);
        Emulator.place(hero, 80, 450);
        Emulator.press(Emulator.UP);
        // Waits up to 100 frames for the enemy, placed 70 pixels above the hero, to land a hit.
        for (int i = 0; i < 100 && Emulator.member(hero, "health").equals(Emulator.member(hero, "maxHealth")); ++i) {
            Emulator.frames(1);
        }
        assertEquals(1, Emulator.num("Enemy.activeCount"));
        assertTrue((Integer) Emulator.member(hero, "health") < (Integer) Emulator.member(hero, "maxHealth"));
        int score = Emulator.num("Actor.score");
        for (int i = 0; i < 30 && (Integer) Emulator.member(enemy, "health") > 0; ++i) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Emulator.num("Enemy.activeCount"));
        // The kill adds 100 times the combo, so a combo of 1 adds 100.
        assertEquals(score + 100 * Emulator.num("Actor.combo"), Emulator.num("Actor.score"));
    }

    @Test
    public void g_pointerShowsTheTrackedObjectiveOffTheView() throws Exception {
        Emulator.place(hero, 160, 600);
        Emulator.frames(15);
        assertEquals(2, Emulator.num("Actor.trackedIndex"));
        boolean shown = false;
        for (int i = 0; i < 12 && !shown; ++i) {
            Emulator.frames(1);
            // The pixel is read frame by frame, so a pointer drawn on only some frames is still
            // found.
            shown = Emulator.pixel(120, 40) == 0xFFFF00;
        }
        assertTrue(shown);
    }

    @Test
    public void h_killsCloseTogetherRaiseTheComboThatLapses() throws Exception {
        // Waiting 62 frames lets the combo from f run out first.
        Emulator.frames(62);
        assertEquals(0, Emulator.num("Actor.combo"));
        int score = Emulator.num("Actor.score");
        Emulator.invoke(Emulator.sceneObject(2, 0), "damage", 10);
        Emulator.invoke(Emulator.sceneObject(2, 2), "damage", 10);
        assertEquals(2, Emulator.num("Actor.combo"));
        // The first kill scores 100 at combo 1 and the second 200 at combo 2. Killing scene object
        // 2,2 also clears the tracked index that g saw as 2.
        assertEquals(score + 100 + 200, Emulator.num("Actor.score"));
        assertEquals(-1, Emulator.num("Actor.trackedIndex"));
        Emulator.frames(3);
        assertEquals(0, Emulator.member(Emulator.get("hudEffect"), "animation"));
        Emulator.frames(62);
        assertEquals(0, Emulator.num("Actor.combo"));
    }

    @Test
    public void i_theExitCompletesTheMission() throws Exception {
        Emulator.place(hero, 160, 40);
        Emulator.waitState(13, 2000);
        assertTrue(Emulator.num("Actor.levelBonus") > 0);
        // Reaching (160,40) leads to state 13 with a level bonus above zero, and then to state 14.
        Emulator.waitState(14, 20000);
    }
}
