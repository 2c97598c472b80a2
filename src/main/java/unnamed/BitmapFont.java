/*
 * Renders and measures text held as byte arrays of glyph codes, mapping each code to a character
 * of GLYPHS and drawing it with a device font. load picks a font size and a fixed colour from a
 * pixel size and style. textWidth and draw both walk a byte range until the length runs out or a
 * -1 byte appears. draw joins the characters into one string, shifts x and y by the anchor, then
 * draws from the top-left; the String overloads pass the string's bytes as glyph codes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in glyph codes (GameCanvas.encodeString), drawn with a system font. A byte -1 ends a text. */
public final class BitmapFont
{
    // the character of each glyph code; code 127 is the line break
    private static final String GLYPHS =
            "0123456789 !#$%&'()*+,-./:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]"
            + "\u00c1\u00c0\u00c3\u00c2\u010c\u00c7\u010e\u00c9\u011a\u00ca\u00c8\u00cd\u00ce\u0130\u011e\u0147"
            + "\u00d3\u00d4\u00d5\u00d2\u00d6\u0158\u0160\u015e\u0164\u00da\u016e\u00db\u00dc\u00dd\u0179_\""
            + "\u0131\u0106\u0118\u017b\u0141\u0143\u0104\u017d\u015avwxyz"
            + "\u0223\u0224\u0225\u0228\u0230\u0231\u0232\u0233\u0234\u0236\u0237\u0238\u0241\u0242\u0243"
            + "\u0246\u0249\u0250\u0252\u0156 ";

    private Font font;
    // the glyphs' own colour (the callers' colour is left as it was)
    private int color;

    public int lineHeight;
    // gap between the pieces of a multi-part line
    public int spacing;

    private BitmapFont(Font font, int color)
    {
        this.font = font;
        this.color = color;
        this.lineHeight = font.getHeight();
        this.spacing = 1;
    }

    // size in pixels (8, 10, 12, 14), style as Font.STYLE_*; the bold fonts are the highlight colours
    public static BitmapFont load(Pose loader, int size, int style)
    {
        // Only sizes of 14 and up get the medium font, so 8, 10 and 12 all share the small one.
        int fontSize = size >= 14 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        // For example bold at size 12 gives 0xffe080, plain at size 8 gives 0xd0d0c0.
        int color = style == Font.STYLE_BOLD ? (size >= 10 ? 0xffe080 : 0xffffff) : (size >= 14 ? 0xf0e8d0 : 0xd0d0c0);
        return new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, style, fontSize), color);
    }

    public final int charWidth(byte glyph)
    {
        // The line-break code takes no horizontal space.
        if (glyph == 127) {
            return 0;
        }
        return this.font.charWidth(GLYPHS.charAt(glyph));
    }

    public final int textWidth(byte[] b, int off, int len)
    {
        int width = 0;
        // Stops early at a -1 terminator, so len is an upper bound.
        for (int i = off; i < off + len && b[i] != -1; i++) {
            width += this.charWidth(b[i]);
        }
        return width;
    }

    public final int measure(String s)
    {
        return this.textWidth(s.getBytes(), 0, s.length());
    }

    public final void draw(Graphics g, byte[] b, int off, int len, int x, int y, int anchor)
    {
        StringBuffer text = new StringBuffer(len);
        for (int i = off; i < off + len && b[i] != -1; i++) {
            // Line breaks are dropped, so the whole range is drawn as one line.
            if (b[i] != 127) {
                text.append(GLYPHS.charAt(b[i]));
            }
        }
        int width = this.font.stringWidth(text.toString());
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring halves the width: width 40 at x 100 starts at 80.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.font.getBaselinePosition();
        } else {
            y -= this.font.getHeight() - this.font.getBaselinePosition();
        }
        // The caller's colour is saved here and put back after drawing.
        int previous = g.getColor();
        g.setColor(this.color);
        g.setFont(this.font);
        g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(previous);
    }

    public final void draw(Graphics g, String s, int x, int y, int anchor)
    {
        this.draw(g, s.getBytes(), 0, s.length(), x, y, anchor);
    }
}
