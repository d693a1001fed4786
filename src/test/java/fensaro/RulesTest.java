/*
 * Tests for the game's rules, run on the screens of the MIDlet that Host starts once for the
 * class. They cover the key-code to bit mapping, text and table lookup in the data file, and key
 * handling and scoring on the power, field and timing screens. The tests pass a field name to
 * Host.get and Host.set to read a screen's state or preset it before calling handleKeys or update.
 */
package fensaro;

import static fensaro.Host.get;
import static fensaro.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.Util;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the screens of the running MIDlet's canvas.
 */
public class RulesTest {
    /**
     * Runs once before all tests, since they use Fensaro.canvas and GameCanvas.data.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    @Test
    public void keyCodesMapToTheBitsTheScreensTest() throws Exception {
        // getKeyBit is private, so it is fetched by reflection and made accessible.
        Method aBit = GameCanvas.class.getDeclaredMethod("getKeyBit", int.class);
        aBit.setAccessible(true);
        // Each pair is a key code and its bit. Digit keys double from '0' at 16, so '5' gives
        // 16·2^5 = 512, and '*' gives no bit.
        int[][] aCases = { { '0', 16 }, { '5', 512 }, { '9', 8192 }, { -5, 2097152 }, { -6, 4194304 }, { -7, 8388608 },
                { -8, 16777216 }, { -1, 1 }, { -2, 2 }, { -3, 4 }, { -4, 8 }, { '*', 0 } };
        for (int[] aCase : aCases) {
            assertEquals(aCase[1], aBit.invoke(Fensaro.canvas, aCase[0]));
        }
    }

    @Test
    public void textsAndTablesAreFoundInTheDataFile() {
        byte[] aData = GameCanvas.data;
        assertEquals("Press 5 to start", Util.getString(aData, Game.getTextOffset(128)));
        // Index 1 selects bytes 2 and 3 of the array, read high byte first: 3 and 4 give 0x0304.
        assertEquals(0x0304, Util.readInt(new byte[] { 1, 2, 3, 4 }, 0, 1));
        for (int i = 0; i < 2; i++) {
            // Each of the first two entries is an offset to a run of non-negative bytes ended by
            // 127.
            int aAt = Util.readInt(aData, 0x452, i);
            while (aData[aAt] != 127) {
                assertTrue(aData[aAt] >= 0);
                aAt++;
            }
        }
    }

    @Test
    public void powerLevelKeysAndTheRequiredPowerLoss() throws Exception {
        PowerScreen aPower = new PowerScreen(59);
        assertEquals(300, get(aPower, "minSpeed"));
        aPower.setState(3);
        // Bit 32 is the '1' key in the mapping above.
        aPower.handleKeys(new int[] { 32, 0 });
        assertEquals(290, get(aPower, "power"));
        // At level 2 the level-2 key adds 290, the level-1 key less, another key nothing.
        set(aPower, "level", 2);
        set(aPower, "power", 3000);
        aPower.handleKeys(new int[] { 64, 32, 128, 0 });
        // Key 64 ('2') adds 290, giving 3290. Key 32 then adds 290·((10000−3290)%2000)/2000/2 =
        // 290·710/2000/2 = 51, and key 128 adds nothing, for 3341.
        assertEquals(3000 + 290 + 290 * ((10000 - 3290) % 2000) / 2000 / 2, get(aPower, "power"));
        // Level 3 needs 3200: below it the round is lost.
        set(aPower, "level", 3);
        set(aPower, "power", 3100);
        aPower.update();
        assertEquals(4, aPower.state);
        assertFalse((Boolean) get(aPower, "won"));
    }

    /**
     * Steps the field screen until cell 4 has a result. When iJump is set, it presses '2' once
     * time reaches 200, but only while no effect has started.
     */
    private static int signResult(boolean iJump) throws Exception {
        FieldScreen aField = new FieldScreen();
        aField.setState(3);
        int[] aResults = (int[]) get(aField, "cellResults");
        // The first sign is cell 4, at time 228; a jump clears it from 19 to 56 time units on.
        while (aResults[4] == 0) {
            if (iJump && (Integer) get(aField, "time") >= 200 && (Integer) get(aField, "effectStart") == 0) {
                aField.handleKeys(new int[] { 64, 0 });
            }
            aField.update();
        }
        return aResults[4];
    }

    @Test
    public void aSignIsKnockedWithoutAJumpAndClearedWithOne() throws Exception {
        assertEquals(2, signResult(false));
        assertEquals(1, signResult(true));
    }

    @Test
    public void aBeatHitWithItsKeyBuildsTheComboAndAWrongKeyHalvesIt() throws Exception {
        TimingScreen aTiming = new TimingScreen();
        aTiming.setState(3);
        int[] aValues = (int[]) get(aTiming, "beatValues");
        int[] aStates = (int[]) get(aTiming, "beatState");
        for (int i = 0; i < 2; i++) {
            set(aTiming, "prevBeat", i);
            aTiming.handleKeys(new int[] { GameScreen.digitKeys[aValues[i]], 0 });
            assertTrue(aStates[i] >= 2);
        }
        assertEquals(2, get(aTiming, "combo"));
        set(aTiming, "prevBeat", 2);
        // The % 9 + 1 gives a different digit for values 0 to 9: 4 becomes 5, and 9 becomes 1.
        aTiming.handleKeys(new int[] { GameScreen.digitKeys[aValues[2] % 9 + 1], 0 });
        // A wrong key sets state 1 and halves the combo from 2 to 1.
        assertEquals(1, aStates[2]);
        assertEquals(1, get(aTiming, "combo"));
        // The chain's bonus, 0 + 1, is banked.
        assertEquals(1, get(aTiming, "lastScore"));
    }
}
