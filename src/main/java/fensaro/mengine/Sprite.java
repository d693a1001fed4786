package fensaro.mengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of equal frames side by side; width and height are those of one frame.
 */
public class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;

    private Image image;
    private int frame;

    public Sprite(Image iImage, int iFrames) {
        image = iImage;
        // Integer division: the image width must be frames × frame width, for example 96 / 6 = 16.
        width = iImage.getWidth() / iFrames;
        height = iImage.getHeight();
    }

    public void setPosition(int iX, int iY) {
        x = iX;
        y = iY;
    }

    public void setFrame(int iFrame) {
        frame = iFrame;
    }

    public void paint(Graphics g) {
        // A frame at or past the count puts the region outside the image, and drawRegion rejects
        // that with IllegalArgumentException.
        g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
