package fensaro.mengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shared helpers: the data file, randomness, 16-bit table entries and zero-terminated byte texts
 * drawn with MIDP's fonts.
 */
public final class Util {
    public static Random random = new Random();

    private static MIDlet midlet;
    private static Font font;

    public static void init(MIDlet iMidlet) {
        midlet = iMidlet;
        // Read once at construction, before startApp builds the canvas and Game.
        GameCanvas.data = readResource("/data.bin");
    }

    /**
     * Reads a resource of the MIDlet's jar whole.
     */
    private static byte[] readResource(String iName) {
        ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        try {
            InputStream aIn = midlet.getClass().getResourceAsStream(iName);
            byte[] aBuffer = new byte[1024];
            // Reads until read returns -1. An IOException keeps the bytes read so far.
            for (int n; (n = aIn.read(aBuffer)) > 0;) {
                aOut.write(aBuffer, 0, n);
            }
            aIn.close();
        } catch (IOException e) {
        }
        return aOut.toByteArray();
    }

    /**
     * The 16-bit big-endian entry at iAt + 2 * iIndex.
     */
    public static int readInt(byte[] iData, int iAt, int iIndex) {
        int aAt = iAt + 2 * iIndex;
        // & 0xFF drops the byte's sign; for example, 0x04 0x52 gives 1106.
        return ((iData[aAt] & 0xFF) << 8) | (iData[aAt + 1] & 0xFF);
    }

    // -------------------------------------------------------------------------------------

    /**
     * Font 2 is the small one; every other id is the medium one.
     */
    public static Font getFont(int iFont) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, iFont == 2 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    public static void setFont(int iFont) {
        font = getFont(iFont);
    }

    public static int getFontHeight(int iFont) {
        return getFont(iFont).getHeight();
    }

    /**
     * A label line's height for the font.
     */
    public static int getLineHeight(int iFont) {
        // The 2 extra pixels leave room for the one-pixel shadow.
        return getFontHeight(iFont) + 2;
    }

    /**
     * The text from iOffset up to its 0 byte.
     */
    public static String getString(byte[] iData, int iOffset) {
        int aEnd = iOffset;
        // The text must end in a 0 byte inside iData.
        while (iData[aEnd] != 0) {
            aEnd++;
        }
        return new String(iData, iOffset, aEnd - iOffset);
    }

    public static int getStringWidth(byte[] iData, int iOffset) {
        // font is null until setFont is called.
        return font.stringWidth(getString(iData, iOffset));
    }

    /**
     * Draws the text at iOffset in the font last set, in colour iColour.
     */
    public static void drawString(Graphics g, byte[] iData, int iOffset, int iX, int iY, int iColour, int iAnchor) {
        g.setFont(font);
        g.setColor(iColour);
        g.drawString(getString(iData, iOffset), iX, iY, iAnchor);
    }
}
