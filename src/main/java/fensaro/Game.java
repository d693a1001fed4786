package fensaro;

import fensaro.mengine.Audio;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.Sprite;
import fensaro.mengine.Util;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: a menu of the three events. The chosen event runs until its update() returns false;
 * then the menu comes back with the event's result, unless the player quit it.
 */
public class Game {
    /**
     * Sound ids are the files /snd/<id>.wav; Audio loads 0 to 7.
     */
    public static final Audio audio = new Audio();
    public static final int musicTrack = 0;
    public static final int timingSound = 1;
    public static final int fieldSound = 2;
    public static final int fieldCueSound = 6;

    /**
     * The third power round's stage; the first two are PowerScreen.baseStages.
     */
    private static final int finalStage = 59;

    /**
     * Frame counts of sprites 16 to 47, in the order of their ids.
     */
    private static final byte[] spriteFrames = { 1, 1, 1, 1, 2, 1, 1, 6, 1, 1, 1, 1, 4, 1, 1, 1, 1, 3, 5, 1, 1, 1, 1, 5, 1, 1, 1, 10, 5, 4, 3, 10 };
    /**
     * Indexed by id directly; only ids 16 to 47 have a frame count.
     */
    private static Sprite[] sprites = new Sprite[48];

    // Game's own texts; the menu's options are the events' titles.
    private static final int titleText = 0;
    private static final int resultText = 1;
    private static final int quitText = 2;
    /**
     * The order is the menu line: 0 power, 1 field, 2 timing. handleKeys and showResult both
     * branch on it.
     */
    private static final int[] eventTitles = { 148, 142, 145 };

    private GameScreen screen;
    private MenuLabel title;
    private OptionMenu menu;
    private MenuLabel result;

    public Game() {
        int aWidth = GameCanvas.getScreenWidth();
        title = createLabel(titleText, 10);
        menu = new OptionMenu();
        for (int i = 0; i < eventTitles.length; i++) {
            // Each call adds the title's lines to the same menu. Line i is event i only while
            // every title fits one line.
            menu.setLabel(eventTitles[i], 0, -1, GameCanvas.getScreenHeight() / 3, aWidth, true);
        }
        menu.setRange(0, aWidth);
    }

    // -------------------------------------------------------------------------------------

    public void handleKeys(int[] iKeys) {
        if (screen != null) {
            screen.handleKeys(iKeys);
            return;
        }
        // The key list ends in 0. Once an event starts, the rest of this frame's keys are not
        // given to the menu.
        for (int i = 0; screen == null && iKeys[i] != 0; i++) {
            menu.handleKey(iKeys[i]);
            // 2097152 is the bit of the select key (code -5).
            if (iKeys[i] == 2097152) {
                if (menu.line == 0) {
                    screen = new PowerScreen(finalStage);
                } else if (menu.line == 1) {
                    screen = new FieldScreen();
                } else {
                    screen = new TimingScreen();
                }
            }
        }
    }

    public void update() {
        // showResult reads the ended screen, so screen is cleared only after it.
        if (screen != null && !screen.update()) {
            showResult();
            screen = null;
        }
    }

    public void render(Graphics g) {
        if (screen != null) {
            screen.render(g);
            return;
        }
        g.setColor(0x102040);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        title.paint(g);
        menu.paint(g);
        if (result != null) {
            result.paint(g);
        }
    }

    public void pause() {
        if (screen != null) {
            screen.pause();
        }
    }

    /**
     * Shows the ended event's getResult() under the menu: the power stage reached, the field
     * time as M:SS.T, the timing score. A quit event shows none.
     */
    private void showResult() {
        // Cleared first, so a quit event leaves no result.
        result = null;
        if (screen.hasQuit()) {
            return;
        }
        int aValue = screen.getResult();
        int aText;
        if (menu.line == 0) {
            // The digits are written into the data-file text in place, so "00 kg" with 15 becomes
            // "15 kg". Only the last two digits show.
            aText = 140;
            writeNumber(aText, 0, aValue, 2);
        } else if (menu.line == 1) {
            aText = 27;
            // In "0:00.0", minutes sit at byte 0, seconds at 2-3 and tenths at 5. For example,
            // 83456 ms shows "1:23.4". Minutes past 9 keep only the last digit.
            writeNumber(aText, 0, aValue / 60000, 1);
            writeNumber(aText, 2, aValue / 1000 % 60, 2);
            writeNumber(aText, 5, aValue / 100 % 10, 1);
        } else {
            aText = 37;
            // For example, 57 shows "0057".
            writeNumber(aText, 0, aValue, 4);
        }
        int aY = GameCanvas.getScreenHeight() * 2 / 3;
        result = createLabel(resultText, aY);
        // One label of three texts in order: "Last result", the event title, then the value.
        result.setLabel(eventTitles[menu.line], 0, -1, aY, GameCanvas.getScreenWidth(), false);
        result.setLabel(aText, 0, -1, aY, GameCanvas.getScreenWidth(), false);
    }

    /**
     * Writes the last iDigits digits of iValue into text iText from its byte iAt.
     */
    private static void writeNumber(int iText, int iAt, int iValue, int iDigits) {
        // This writes over the shared data, so the change lasts until the text is written again.
        // iDigits must not pass the text's own digits.
        int aOffset = getTextOffset(iText) + iAt;
        for (int i = iDigits - 1; i >= 0; i--) {
            GameCanvas.data[aOffset + i] = (byte) ('0' + iValue % 10);
            iValue /= 10;
        }
    }

    // -------------------------------------------------------------------------------------

    /**
     * Sprite iId from /img/<id>.png, loaded once.
     */
    public static Sprite getSprite(int iId) {
        if (sprites[iId] == null) {
            try {
                // Only ids 16 to 47 are valid here, since they index spriteFrames from 0.
                sprites[iId] = new Sprite(Image.createImage("/img/" + iId + ".png"), spriteFrames[iId - 16]);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return sprites[iId];
    }

    /**
     * The offset of text iText in the data file: its index of 16-bit offsets starts at byte 0.
     */
    public static int getTextOffset(int iText) {
        // Text iText's offset is the entry at byte 2 * iText.
        return Util.readInt(GameCanvas.data, 0, iText);
    }

    /**
     * The pause menu: the event's title and its instructions.
     */
    public static MenuLabel createPauseMenu(int iTitle, int iText) {
        int aY = Util.getLineHeight(0) * 2;
        MenuLabel aMenu = createLabel(iTitle, aY);
        // 16 pixels narrower than the screen, so the text wraps inside a margin.
        aMenu.setLabel(iText, 0, -1, aY, GameCanvas.getScreenWidth() - 16, false);
        return aMenu;
    }

    /**
     * The question shown when the player asks to quit.
     */
    public static MenuLabel createQuitMenu() {
        return createLabel(quitText, GameCanvas.getScreenHeight() / 3);
    }

    private static MenuLabel createLabel(int iText, int iY) {
        MenuLabel aLabel = new MenuLabel();
        aLabel.setLabel(iText, 0, -1, iY, GameCanvas.getScreenWidth() - 16, false);
        aLabel.setRange(0, GameCanvas.getScreenWidth());
        return aLabel;
    }
}
