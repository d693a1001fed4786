package fensaro.mengine;

import fensaro.Game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop. Each frame hands the keys pressed since the last frame
 * to the game as key bits, updates it, repaints it and sleeps out the rest of the frame.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Length of one frame in ms.
     */
    public static final int frameMs = 50;

    /**
     * The data file, read once at start by Util.init.
     */
    public static byte[] data;

    /**
     * The last canvas built; the static size getters need it, so they fail before one exists.
     */
    private static GameCanvas canvas;

    private Game game;
    private boolean paused;
    // Key bits pressed since the last frame; the loop hands them on with a closing 0.
    private int[] keys = new int[32];
    private int keyCount;

    public GameCanvas() {
        canvas = this;
        setFullScreenMode(true);
    }

    public static void setup() {
        canvas.setFullScreenMode(true);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public void setGame(Game iGame) {
        game = iGame;
    }

    /**
     * Called from the MIDlet's pauseApp and startApp. While paused the loop does not update the
     * game; with iPassOn set, a pause also puts the running event into its pause menu.
     */
    public void setPaused(boolean iPaused, boolean iPassOn) {
        paused = iPaused;
        if (iPaused && iPassOn) {
            game.pause();
        }
    }

    public void run() {
        while (true) {
            long aStart = System.currentTimeMillis();
            // The canvas still repaints while paused, so the pause menu stays on screen.
            if (!paused) {
                int[] aKeys;
                synchronized (this) {
                    // The extra slot is the closing 0. The copy and reset run under the lock, so a
                    // press from keyPressed is not lost between them.
                    aKeys = new int[keyCount + 1];
                    System.arraycopy(keys, 0, aKeys, 0, keyCount);
                    keyCount = 0;
                }
                game.handleKeys(aKeys);
                game.update();
            }
            repaint();
            serviceRepaints();
            // A frame that overruns gets no sleep, so the game slows instead of catching up.
            long aWait = frameMs - (System.currentTimeMillis() - aStart);
            if (aWait > 0) {
                try {
                    Thread.sleep(aWait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        game.render(g);
    }

    protected synchronized void keyPressed(int iKeyCode) {
        int aBit = getKeyBit(iKeyCode);
        // A bit of 0 is dropped, since 0 ends the list.
        if (aBit != 0 && keyCount < keys.length) {
            keys[keyCount++] = aBit;
        }
    }

    /**
     * Digits 0-9 are 16 << digit, select and the two soft keys and clear are the pause-menu keys,
     * and the arrows are 1, 2, 4 and 8 for Game's menu. Other keys give 0 and are dropped.
     */
    private int getKeyBit(int iKeyCode) {
        // Digits are checked before getGameAction, which on many phones maps 2, 4, 6 and 8 to
        // arrows. '0' gives 16 and '9' gives 8192.
        if (iKeyCode >= '0' && iKeyCode <= '9') {
            return 16 << (iKeyCode - '0');
        }
        switch (iKeyCode) {
        case -5:
            // Bits 21 to 24, above the digits' bits 4 to 13, so every key has its own bit.
            return 2097152;
        case -6:
            return 4194304;
        case -7:
            return 8388608;
        case -8:
            return 16777216;
        }
        switch (getGameAction(iKeyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        }
        return 0;
    }
}
