package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.Util;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A label of texts from the data file, broken into lines, and optionally a faded bar with a caption
 * at the top or bottom of the screen.
 */
public class MenuLabel {
    protected Vector lines = new Vector();
    protected int font;
    /**
     * -1 centres each line between left and right.
     */
    protected int x = -1;
    protected int y;
    protected int left;
    protected int right;
    protected boolean selectable;
    // The arrow keys move it: the selected option of a selectable label, else the first line shown,
    // so a text that runs past the screen scrolls.
    protected int line;
    private int frames;
    private boolean fadeBottom;
    private int fadeText = -1;
    // The bar's translucent pixels, made once.
    private static int[] fade;

    /**
     * Adds the lines of text iText in font iFont, broken at its '\n' and wrapped to iWidth pixels.
     * An x or y of -1 is placed later; x -1 is centred in the range.
     */
    public void setLabel(int iText, int iFont, int iX, int iY, int iWidth, boolean iSelectable) {
        // Repeated calls add lines; font, x, y and selectable take the last call's values.
        font = iFont;
        x = iX;
        y = iY;
        selectable = iSelectable;
        Font aFont = Util.getFont(iFont);
        // The appended '\n' flushes the last word and line. An empty text still adds one empty
        // line.
        String aText = Util.getString(GameCanvas.data, Game.getTextOffset(iText)) + "\n";
        String aLine = "";
        int aWord = 0;
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            if (c == ' ' || c == '\n') {
                String aNext = aText.substring(aWord, i);
                // A word moves to a new line when it would make the line wider than iWidth. A
                // single word wider than that stays whole.
                if (aLine.length() > 0 && aFont.stringWidth(aLine + " " + aNext) > iWidth) {
                    lines.addElement(aLine);
                } else if (aLine.length() > 0) {
                    aNext = aLine + " " + aNext;
                }
                aLine = aNext;
                if (c == '\n') {
                    // Each '\n' ends a line, so two in a row add an empty line.
                    lines.addElement(aLine);
                    aLine = "";
                }
                aWord = i + 1;
            }
        }
    }

    public void setPosition(int iX, int iY) {
        x = iX;
        y = iY;
    }

    public void setRange(int iLeft, int iRight) {
        left = iLeft;
        right = iRight;
    }

    /**
     * Shows caption iText on a faded bar at the bottom (iBottom) or top of the screen; -1 shows
     * none.
     */
    public void setFade(boolean iBottom, int iText) {
        fadeBottom = iBottom;
        fadeText = iText;
    }

    /**
     * Called each frame: the text blinks off for the last 4 of every 16 frames.
     */
    public void update() {
        frames++;
    }

    public void handleKey(int iKey) {
        // Bits 1 and 2 are the up and down arrows.
        if (iKey == 1 && line > 0) {
            line--;
        } else if (iKey == 2 && line < lines.size() - 1) {
            line++;
        }
    }

    public void paint(Graphics g) {
        Font aFont = Util.getFont(font);
        g.setFont(aFont);
        if (fadeText != -1) {
            int aWidth = GameCanvas.getScreenWidth();
            int aHeight = Util.getLineHeight(font);
            int aY = fadeBottom ? GameCanvas.getScreenHeight() - aHeight : 0;
            // Rebuilt when the screen width or line height changes.
            if (fade == null || fade.length != aWidth * aHeight) {
                fade = new int[aWidth * aHeight];
                for (int i = 0; i < fade.length; i++) {
                    // Alpha 0xA0 is 160 of 255, about 63% black.
                    fade[i] = 0xA0000000;
                }
            }
            // processAlpha true, or the bar draws opaque.
            g.drawRGB(fade, 0, aWidth, 0, aY, aWidth, aHeight, true);
            drawLine(g, Util.getString(GameCanvas.data, Game.getTextOffset(fadeText)), 0, aWidth, aY + 1);
        }
        // At 50 ms a frame, the lines show for 600 ms and hide for 200 ms. The bar above keeps
        // showing.
        if ((frames & 15) >= 12) {
            return;
        }
        // A selectable label draws every line from the top, so its highlight row matches; other
        // labels scroll from line.
        int aFirst = selectable ? 0 : line;
        for (int i = aFirst; i < lines.size(); i++) {
            drawLine(g, (String) lines.elementAt(i), left, right, y + (i - aFirst) * Util.getLineHeight(font));
        }
    }

    /**
     * Draws white text with a dark shadow, at x or centred between iLeft and iRight when x is -1.
     */
    private void drawLine(Graphics g, String iText, int iLeft, int iRight, int iY) {
        int aX = x;
        if (aX == -1) {
            // For example, a 40-pixel line between 0 and 176 starts at 68.
            aX = (iLeft + iRight - g.getFont().stringWidth(iText)) / 2;
        }
        g.setColor(0);
        // The shadow goes first, offset one pixel, so the white text covers it.
        g.drawString(iText, aX + 1, iY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(iText, aX, iY, Graphics.TOP | Graphics.LEFT);
    }
}
