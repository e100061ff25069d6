/*
 * Plays mission 4 (level index 3) and tests its pause menu (state 11), entered through pauseItem
 * or by hiding the canvas. Each test resumes play (state 4) for the next, except e, which leaves
 * for the main menu and must run last. The tests share one emulator and depend on name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 12: the pause menu on mission 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(3);
    }

    static int playingTime() throws Exception {
        // Counts played frames as frameCount minus pauseTime.
        return Emulator.num("frameCount") - Emulator.num("Actor.pauseTime");
    }

    @Test
    public void a_leftSoftPausesAndRightSoftResumesWithoutCountingThePause() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(11, 2000);
        // pauseTime is read while paused; after 20 paused frames and the resume, playing time must
        // stay within 10 of that value.
        int played = Emulator.num("Actor.pauseTime");
        Emulator.frames(20);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(4, 2000);
        assertTrue(playingTime() - played < 10);
    }

    @Test
    public void b_hidingTheGameOpensThePause() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = Display.getDisplay(midlet).getCurrent();
        // Showing a Form over the canvas for three frames and then the canvas again must open the
        // pause menu at item 0, where fire resumes.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Emulator.frames(3);
        Display.getDisplay(midlet).setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Emulator.waitState(11, 2000);
        assertEquals(0, Emulator.num("pauseIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(4, 2000);
    }

    @Test
    public void c_optionsAndHelpReturnToThePause() throws Exception {
        // Item 1 opens state 5; back in the pause the index stays at 1, so one DOWN reaches item
        // 2, state 7, and each right soft key steps back once.
        Emulator.pauseItem(1);
        Emulator.waitState(5, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(11, 2000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(11, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(4, 2000);
    }

    @Test
    public void d_restartMissionAsksThenLoadsItAgain() throws Exception {
        // The first question on item 3 is declined, back to the pause; fire asks again, and the
        // left soft key reloads level 3 through its briefing.
        Emulator.pauseItem(3);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(11, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(18, 2000);
        assertEquals(3, Emulator.num("level"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(4, 20000);
    }

    @Test
    public void e_mainMenuAsksThenLeavesTheMission() throws Exception {
        // Item 4 asks first, and the left soft key confirms the way back to the main menu.
        Emulator.pauseItem(4);
        Emulator.waitState(21, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, 2000);
    }
}
