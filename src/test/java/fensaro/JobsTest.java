/*
 * Drives the real MIDlet through Host in one shared MicroEmulator run: each test chooses an event
 * from Game's menu, enters key codes on the canvas, and waits on the screen's state or on fields
 * read by reflection. The MIDlet, canvas and Game persist across tests, so each test must leave
 * screen() null or the next choose() times out.
 */
package fensaro;

import static fensaro.Host.choose;
import static fensaro.Host.game;
import static fensaro.Host.get;
import static fensaro.Host.key;
import static fensaro.Host.screen;
import static fensaro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Each job as a player runs it: the MIDlet started by MicroEmulator, keys entered on the canvas.
 * Every test starts and ends at Game's menu.
 */
public class JobsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Host.start launches the headless emulator only while Fensaro.canvas is null, then waits
        // up to 10 s for the canvas to hold a game.
        Host.start();
    }

    private static Object result() throws Exception {
        // Game.showResult sets result to null when the event was quit, so null here means no
        // result is shown.
        MenuLabel aResult = (MenuLabel) get(game(), "result");
        return aResult == null ? null : aResult.lines;
    }

    @Test
    public void startShowsTheMenuOfTheThreeEvents() throws Exception {
        assertSame(Fensaro.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertNull(screen());
        // The menu's lines are the data file's texts 148, 142 and 145, in the order of
        // Game.eventTitles.
        assertEquals(Arrays.asList("Lift", "Race", "Dance"), ((MenuLabel) get(game(), "menu")).lines);
    }

    @Test
    public void powerRoundWonMovesToTheNextStageAndALostRoundEndsWithItsResult() throws Exception {
        choose(0);
        PowerScreen aPower = (PowerScreen) screen();
        waitFor(() -> aPower.state == 3, 5000);
        // Every level key each frame: the current level's always among them.
        for (int i = 0; i < 200 && aPower.state == 3; i++) {
            // Each key() call queues all five digit keys and then sleeps two frames, so every
            // frame gets the whole set.
            key('1', '2', '3', '4', '5');
        }
        assertTrue((Boolean) get(aPower, "won"));
        waitFor(() -> aPower.state == 2, 5000);
        assertEquals(37, get(aPower, "stage"));
        waitFor(() -> aPower.state == 3, 5000);
        // Up to level 2, then the drain takes power under its required 1200.
        for (int i = 0; i < 200 && (Integer) get(aPower, "level") < 2; i++) {
            key('1', '2');
        }
        waitFor(() -> aPower.state == 4, 5000);
        assertFalse((Boolean) get(aPower, "won"));
        waitFor(() -> aPower.state == 5, 5000);
        key('0');
        waitFor(() -> screen() == null, 5000);
        // writeNumber keeps only the last two digits of the stage in text 140, so "15 kg" checks
        // that getResult ends in 15.
        assertEquals(Arrays.asList("Last result", "Lift", "15 kg"), result());
    }

    @Test
    public void fieldRaceRunToTheFinishGivesItsTime() throws Exception {
        choose(1);
        FieldScreen aField = (FieldScreen) screen();
        key('5');
        waitFor(() -> aField.state == 3, 5000);
        for (int i = 0; i < 400 && aField.state == 3; i++) {
            key('1', '1', '1', '1', '1', '1', '1', '1', '1', '1');
        }
        waitFor(() -> aField.state == 5, 5000);
        key('0');
        waitFor(() -> screen() == null, 5000);
        int aTime = aField.getResult();
        assertTrue(aTime > 0);
        // Rebuilds Game's M:SS.T format; for 75300 ms it gives 1, 7 % 6 = 1, 5 and 3, so "1:15.3",
        // which matches 75 % 60 = 15.
        String aShown = (aTime / 60000) + ":" + (aTime / 10000 % 6) + (aTime / 1000 % 10) + "." + (aTime / 100 % 10);
        assertEquals(Arrays.asList("Last result", "Race", aShown), result());
    }

    @Test
    public void timingRunGivesAScoreFromHitBeats() throws Exception {
        choose(2);
        TimingScreen aTiming = (TimingScreen) screen();
        key('5');
        waitFor(() -> aTiming.state == 3, 5000);
        int[] aValues = (int[]) get(aTiming, "beatValues");
        int aPressed = -1;
        long aEnd = System.currentTimeMillis() + 90000;
        while (aTiming.state == 3 && System.currentTimeMillis() < aEnd) {
            // Once a beat has been the nearest for a frame, its key is judged against it.
            int aBeat = (Integer) get(aTiming, "currentBeat");
            // A beat is pressed once, only after currentBeat has equalled prevBeat; values of 10
            // or more have no digit key and are skipped.
            if (aBeat > aPressed && aBeat == (Integer) get(aTiming, "prevBeat") && aValues[aBeat] < 10) {
                // '0' + value is the digit's key code, which getKeyBit turns into 16 << digit.
                key('0' + aValues[aBeat]);
                aPressed = aBeat;
            }
            Thread.sleep(10);
        }
        waitFor(() -> aTiming.state == 5, 10000);
        key('0');
        waitFor(() -> screen() == null, 5000);
        int aScore = aTiming.getResult();
        assertTrue(aScore > 0);
        // Adding 10000 and dropping the first character pads the score to four digits, as in text
        // 37; 42 gives "0042".
        assertEquals(Arrays.asList("Last result", "Dance", String.valueOf(10000 + aScore).substring(1)), result());
    }

    @Test
    public void pauseMenuResumesAndQuitsOnlyAfterConfirmationWithNoResult() throws Exception {
        choose(1);
        GameScreen aField = screen();
        // Soft key -6 becomes key bit 4194304.
        key(-6);
        assertTrue(aField.paused);
        int aTime = aField.stateTime;
        key('5');
        // An unchanged stateTime and a state still at 0 show that the paused event ignored '5'.
        assertEquals(aTime, aField.stateTime);
        assertEquals(0, aField.state);
        key(-5);
        assertFalse(aField.paused);
        key(-8);
        key(-6);
        assertTrue(aField.quitAsked);
        key(-7);
        assertFalse(aField.quitAsked);
        assertTrue(aField.paused);
        key(-6);
        key(-5);
        waitFor(() -> screen() == null, 5000);
        assertNull(result());
    }

    @Test
    public void pauseAppPausesTheRunningEvent() throws Exception {
        choose(0);
        GameScreen aPower = screen();
        MIDletAccess aAccess = MIDletBridge.getMIDletAccess();
        aAccess.pauseApp();
        assertTrue(aPower.paused);
        aAccess.startApp();
        // startApp clears only the canvas's pause flag; the event stays in its pause menu until
        // -7.
        assertFalse((Boolean) get(Fensaro.canvas, "paused"));
        // Back in the loop, the event waits in its pause menu.
        key('1');
        assertTrue(aPower.paused);
        key(-7);
        assertFalse(aPower.paused);
        key(-6, -6);
        // After two -6 presses, select confirms the quit and returns to the menu for the next
        // test.
        key(-5);
        waitFor(() -> screen() == null, 5000);
    }
}
