/*
 * Boots the game as a MIDlet. The first startApp creates the one shared GameCanvas, gives it a new
 * Game, shows it and runs it on its own thread. Later startApp and pauseApp calls only switch the
 * canvas pause state.
 */
package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.Util;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Fensaro extends MIDlet {

    public static GameCanvas canvas;

    public Fensaro() {
        Util.init(this);
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            final Game game = new Game();
            canvas.setGame(game);
            final Display display = Display.getDisplay(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.setPaused(false, true);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        canvas.setPaused(true, true);
    }
}
