package fensaro;

import static org.junit.Assert.fail;

import fensaro.mengine.GameCanvas;
import java.lang.reflect.Field;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator with no display, in the tests' JVM, and enters keys as
 * the host does.
 */
class Host {
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // Fensaro.canvas is static, so the MIDlet starts only once per JVM.
        if (Fensaro.canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "fensaro.Fensaro" });
        }
        // startApp sets canvas before setGame, so waiting for canvas alone is not enough.
        waitFor(() -> Fensaro.canvas != null && get(Fensaro.canvas, "game") != null, 10000);
    }

    static Game game() throws Exception {
        return (Game) get(Fensaro.canvas, "game");
    }

    static GameScreen screen() throws Exception {
        return (GameScreen) get(game(), "screen");
    }

    /**
     * Presses the keys as the host delivers them to the canvas, then lets two frames pass.
     */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Through the display, so keys pass keyPressed and getKeyBit as a phone's would.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        }
        // Two frames, because the loop may be asleep when the keys arrive.
        Thread.sleep(2 * GameCanvas.frameMs);
    }

    /**
     * From Game's menu, selects event iEvent (0 power, 1 field, 2 timing) with the arrows.
     */
    static void choose(int iEvent) throws Exception {
        waitFor(() -> screen() == null, 5000);
        key(-1, -1);
        for (int i = 0; i < iEvent; i++) {
            key(-2);
        }
        // -5 is select.
        key(-5);
        waitFor(() -> screen() != null, 5000);
    }

    static void waitFor(Condition iCondition, long iMs) throws Exception {
        long aEnd = System.currentTimeMillis() + iMs;
        while (!iCondition.holds()) {
            if (System.currentTimeMillis() > aEnd) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object iObject, String iName) throws Exception {
        return field(iObject.getClass(), iName).get(iObject);
    }

    static void set(Object iObject, String iName, Object iValue) throws Exception {
        field(iObject.getClass(), iName).set(iObject, iValue);
    }

    private static Field field(Class<?> iClass, String iName) throws Exception {
        try {
            Field aField = iClass.getDeclaredField(iName);
            aField.setAccessible(true);
            return aField;
        } catch (NoSuchFieldException e) {
            // Fields declared in a superclass, such as GameScreen's, are found by walking up.
            return field(iClass.getSuperclass(), iName);
        }
    }
}
