package fensaro;

import fensaro.mengine.Util;
import javax.microedition.lcdui.Graphics;

/**
 * A label whose lines are options; set up selectable, it marks the selected one, which the arrow
 * keys move.
 */
public class OptionMenu extends MenuLabel {
    public void paint(Graphics g) {
        if (selectable) {
            g.setColor(0x3060C0);
            // The row matches MenuLabel.paint, which draws a selectable label's lines from y at
            // one line height each.
            g.fillRect(left, y + line * Util.getLineHeight(font), right - left, Util.getLineHeight(font));
        }
        super.paint(g);
    }
}
