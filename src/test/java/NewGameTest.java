/*
 * Walks a new game from the main menu's first item through name entry (state 16), the briefing
 * (18) and the loading (12) into mission 1. a leaves the entry with the name empty. b types a
 * name, and c continues from the briefing that b opened, so the order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 10: the name entry, the briefing and the loading of mission 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
    }

    static String name() throws Exception {
        // The name is a char array; trim drops its padding.
        return new String((char[]) Emulator.get("playerName")).trim();
    }

    @Test
    public void a_rightSoftLeavesTheNameEntry() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, 2000);
        assertEquals("", name());
    }

    @Test
    public void b_nameEntryTypesWithMultiTap() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, 2000);
        // The entry starts as "AAA"; three presses of key 50 cycle a fourth letter to C, RIGHT
        // moves on, and two presses of 57 give X.
        assertEquals("AAA", name());
        Emulator.press(50);
        Emulator.press(50);
        Emulator.press(50);
        assertEquals("AAAC", name());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(57);
        Emulator.press(57);
        assertEquals("AAACX", name());
        // STAR deletes the last letter, so "AAACX" goes back to "AAAC".
        Emulator.press(Emulator.STAR);
        assertEquals("AAAC", name());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(18, 2000);
        // The briefing shows the name with only its first letter in capitals.
        assertEquals("Aaac", ((String) Emulator.get("nameString")).trim());
        assertEquals(0, Emulator.num("level"));
    }

    @Test
    public void c_briefingStartsTheMissionAfterTheLoading() throws Exception {
        Emulator.frames(3);
        assertNotNull(Emulator.get("mapImage"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(12, 2000);
        // The tip, read during loading, must be one of texts 67 to 72.
        String tip = (String) Emulator.get("tipText");
        Emulator.waitState(4, 20000);
        boolean known = false;
        for (int id = 67; id < 73; ++id) {
            known |= Emulator.text(id).equals(tip);
        }
        assertTrue(known);
        Object hero = Emulator.hero();
        assertNotNull(hero);
        // cameraX is in 1/256 pixels; it must be the hero's x minus 120, clamped to [0, 80]: 150
        // gives 30, and 50 gives 0.
        assertEquals(Math.min(Math.max(Emulator.px(hero, "posX") - 120, 0), 320 - 240), Emulator.num("Actor.cameraX") >> 8);
        assertEquals(640 - 250, Emulator.num("Actor.cameraY") >> 8);
        Emulator.frames(2);
        assertFalse((Boolean) Emulator.get("refreshTiles"));
        // the hero stands on the first mission's grass, drawn from the tile buffer
        Emulator.waitFor("stateTimer", 0, 10000);
        // Turns the hero's map position into a screen position by subtracting the camera, then
        // offsets by 12 across and 2 down.
        int x = Emulator.px(hero, "posX") - (Emulator.num("Actor.cameraX") >> 8) + 12;
        int y = Emulator.px(hero, "posY") - (Emulator.num("Actor.cameraY") >> 8) + 32 - 30;
        assertEquals(0x4C8C3C, Emulator.pixel(x, y));
    }
}
