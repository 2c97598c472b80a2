/*
 * Checks that BitmapFont treats a glyph code of -1 as the end of the text, both when measuring
 * widths and when drawing into an image.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    // glyph codes of "AB" (GameCanvas.encodeString), then a text end and more
    private static final byte[] TEXT = { 32, 33, -1, 34, 35 };

    @Test
    public void textEndsAtMinusOne() {
        TestDevice.install();
        BitmapFont font = BitmapFont.load(new Pose("/"), 14, 0);
        // Measuring all five bytes gives only the width of the two glyphs before the -1.
        assertEquals(font.charWidth((byte) 32) + font.charWidth((byte) 33), font.textWidth(TEXT, 0, 5));
        // measure on a String of the same two codes must agree with textWidth on the byte array.
        assertEquals(font.textWidth(TEXT, 0, 2), font.measure(new String(new char[] { 32, 33 })));
        Image full = Image.createImage(80, 30);
        Image shortText = Image.createImage(80, 30);
        font.draw(full.getGraphics(), TEXT, 0, 5, 40, 15, Graphics.HCENTER | Graphics.VCENTER);
        font.draw(shortText.getGraphics(), TEXT, 0, 2, 40, 15, Graphics.HCENTER | Graphics.VCENTER);
        // Drawing all five bytes, centred at 40,15, must paint exactly the same pixels as drawing
        // only the first two.
        assertArrayEquals(pixels(shortText), pixels(full));
        // The comparison with a blank image proves the glyphs drew something.
        assertFalse(java.util.Arrays.equals(pixels(Image.createImage(80, 30)), pixels(full)));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
