/*
 * Draws and drives a full-screen product menu with three states: 0 shows the selected product's
 * image, name and up to two option boxes, 1 shows a wrapped text page, and 2 asks whether to open
 * a chosen link. startCanvas starts a render thread that repaints every 150 ms and flips the arrow
 * flags, and it sets the font, screen size and state 0 that paint relies on. keyPressed turns key
 * codes into action codes for handleAction, which moves the cursor or product or calls setState,
 * and setState rewraps the page text. Products, images, links and mode come from
 * MoreGamesMenu.instance, and strings come from Tracker.texts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *
 * Games Menu: main
 *
 * menu canvas (i.e. product view)
 *
 */
public final class MenuCanvas extends Canvas implements Runnable {

    /**
     * Defaults only; startCanvas replaces both with the screen size the app reports.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    /**
     * Shared index into products, images, buyUris, catUris and available; LEFT and RIGHT wrap it
     * around products.length.
     */
    private byte selectedIndex = 0;
    /**
     * Highlighted option: 0 to iItemCount - 1 in state 0, 0 or 1 in state 2; setState resets it to
     * 0.
     */
    private byte cursor = 0;
    /**
     * Stays -1 until startCanvas sets 0; 0 is the product view, 1 the text page, 2 the link
     * confirmation.
     */
    private byte state = -1;

    // current screen position for drawing
    private int iMainScrY = 0;
    private Font iSkinFont = null;
    /**
     * When true, the matching arrow is drawn 5 px further out; the render loop and LEFT/RIGHT set
     * these, and key release clears them.
     */
    private boolean iSoftLeft, iSoftRight = false;
    /**
     * Link chosen in state 0, opened if confirmed in state 2.
     */
    private String model = null;
    // Misc constants for drawing
    private static short menuHeight = 30;
    private static short gap = 5;
    /**
     * startCanvas sets this to menuHeight + gap = 35, the first y below the title bar.
     */
    private static short topMainScrY = 0;
    /**
     * 1-based index of the first wrapped line that drawLines shows.
     */
    private byte iScrlOffset = 1;
    private byte iNoOfLines = 0;
    /**
     * Recounted on every state-0 paint; handleAction wraps the cursor with the count from the last
     * paint.
     */
    private byte iItemCount = 0;
    /**
     * Wrapped lines of the current text page, built by setState.
     */
    private Vector vtextLines = null;
    private Thread render = null;
    private int iArrowAnim = 0;
    private int iNoOfime = 0;
    /**
     * Ends the render loop when true; startCanvas clears it so a new thread can run.
     */
    private boolean done = false;

    public final void startCanvas() {
        try {
            done = false;
            render = new Thread(this);
            render.start();
        } catch (Exception e) {
            System.out.println("Exception in Thread:" + e);
        }
        setFullScreenMode(true);
        screenWidth = (short) (MoreGamesMenu.instance.app.getScreenWidth());
        screenHeight = (short) (MoreGamesMenu.instance.app.getScreenHeight());
        // fix top position
        topMainScrY = (short) (menuHeight + gap);
        state = 0;
        iSkinFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    }

    /**
     * Loops until done. In state 0 it toggles the arrow flags and waits 400 ms, then every pass
     * repaints and waits 150 ms.
     */
    public final void run() {
        try {
            while (!done) {
                if (state == 0) {
                    // animate arrows
                    if (iNoOfime / 2 == 0) {
                        // iArrowAnim alternates between 0 and 1, so the flags go false on one pass
                        // and true on the next, each pass taking about 550 ms.
                        if (iArrowAnim == 1) {
                            iSoftRight = true;
                            iSoftLeft = true;
                            iArrowAnim = 0;
                        } else {
                            iArrowAnim++;
                            iSoftRight = false;
                            iSoftLeft = false;
                        }
                        Thread.sleep(400);
                    } else {
                        iNoOfime++;
                    }
                }
                repaint();
                Thread.sleep(150);
            }
        } catch (Exception e) {
            System.out.println("in run:" + e);

        }

    }

    /**
     * Redraws the background, title bar, the body for the current state and then the soft-key
     * labels; iMainScrY tracks the next free y as rows are added.
     */
    public final void paint(Graphics g) {
        iMainScrY = 0;
        iItemCount = 0;
        try {
            // background
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(iSkinFont);
            // title bar
            g.setColor(0x4D8F);
            g.fillRect(0, 0, screenWidth, menuHeight);
            // title text
            g.setColor(0xffffff);
            // Centers the title vertically in the 30 px bar: with a 16 px font, y = (30 - 16) / 2
            // = 7.
            g.drawString(Tracker.texts[0], screenWidth / 2, (menuHeight - iSkinFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

            switch (state) {
                case 0:
                    g.drawImage(MoreGamesMenu.instance.images[selectedIndex], screenWidth / 2, topMainScrY, Graphics.TOP | Graphics.HCENTER);
                    // Arrows appear only with more than one product; a set flag passes offset 5,
                    // which pushes the arrow outward.
                    if (iSoftLeft && MoreGamesMenu.productCount > 1) {
                        // Arrow x is a quarter of the free margin: a 160 px image on a 240 px
                        // screen gives (240 - 160) / 4 = 20, and the right arrow sits at 240 - 20
                        // = 220. y is the middle of images[0] whichever product is shown, and the
                        // name row below also uses images[0]'s height.
                        drawArrow(g, (screenWidth - MoreGamesMenu.instance.images[selectedIndex].getWidth()) / 4, topMainScrY + MoreGamesMenu.instance.images[0].getHeight() / 2, 10, iSoftLeft, 5);
                    } else if (MoreGamesMenu.productCount > 1) {
                        drawArrow(g, (screenWidth - MoreGamesMenu.instance.images[selectedIndex].getWidth()) / 4, topMainScrY + MoreGamesMenu.instance.images[0].getHeight() / 2, 10, iSoftLeft, 0);
                    }
                    if (iSoftRight && MoreGamesMenu.productCount > 1) {
                        drawMirroredArrow(g, screenWidth - (screenWidth - MoreGamesMenu.instance.images[selectedIndex].getWidth()) / 4, topMainScrY + MoreGamesMenu.instance.images[0].getHeight() / 2, 10, iSoftRight, 5);
                    } else if (MoreGamesMenu.productCount > 1) {
                        drawMirroredArrow(g, screenWidth - (screenWidth - MoreGamesMenu.instance.images[selectedIndex].getWidth()) / 4, topMainScrY + MoreGamesMenu.instance.images[0].getHeight() / 2, 10, iSoftRight, 0);
                    }
                    // product name
                    iMainScrY = topMainScrY + MoreGamesMenu.instance.images[0].getHeight() + gap;
                    g.setColor(0x4D8F);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // getLabel type 0 gives the product's name line.
                    g.drawString(getLabel((byte) 0), screenWidth / 2, iMainScrY, Graphics.TOP | Graphics.HCENTER);
                    // first option, shown when a buy link exists
                    iMainScrY += (iSkinFont.getHeight()) + gap;
                    // The buy box is drawn and counted only when mode is not 1 and the product has
                    // a non-empty buy link, so it takes option index 0.
                    if (MoreGamesMenu.instance.mode != 1 && MoreGamesMenu.instance.buyUris[selectedIndex] != null && !MoreGamesMenu.instance.buyUris[selectedIndex].equals("")) {
                        iItemCount++;
                        g.setColor(0x4D8F);
                        // The selected box gets a filled bar, a white notch left of its text and
                        // yellow text; an unselected box gets only an outline.
                        if (cursor == 0) {
                            // paint the selection box
                            drawSelectionBar(g, iMainScrY);
                            // Draw notches
                            drawNotch(g, screenWidth / 2 - iSkinFont.stringWidth(Tracker.texts[1]) / 2 - gap, iMainScrY + menuHeight / 2, 5);
                            // paint text
                            g.setColor(0xFFF105);
                        } else {
                            // Draw the menu border
                            g.drawRect(screenWidth / 6 - 20, iMainScrY, screenWidth - screenWidth / 3 + 40, menuHeight);
                            g.setColor(0x4D8F);
                        }
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(Tracker.texts[1], screenWidth / 2, iMainScrY + 2 + (menuHeight - iSkinFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        // The next row starts 36 px lower: the 30 px box plus 6 px of spacing.
                        iMainScrY += menuHeight + 3 + 3;
                    }

                    // In mode 2 the second box needs a non-empty catalog link; without one it is
                    // neither drawn nor counted.
                    if (MoreGamesMenu.instance.mode == 2 && (MoreGamesMenu.instance.catUris[selectedIndex] == null || MoreGamesMenu.instance.catUris[selectedIndex].equals(""))) {
                        break;
                    }

                    g.setColor(0x4D8F);

                    // Compares before incrementing, so this box is option 0 when no buy box was
                    // drawn and option 1 otherwise.
                    if (cursor == iItemCount++) {
                        // paint the selection box
                        drawSelectionBar(g, iMainScrY);
                        // Draw notches
                        drawNotch(g, screenWidth / 2 - iSkinFont.stringWidth(getLabel((byte) 1)) / 2 - gap + 2, iMainScrY + menuHeight / 2, 5);
                        // paint text
                        g.setColor(0xFFF105);
                    } else {
                        // Draw the menu border
                        g.drawRect(screenWidth / 6 - 20, iMainScrY, screenWidth - screenWidth / 3 + 40, menuHeight);
                        g.setColor(0x4D8F);
                    }

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(getLabel((byte) 1), screenWidth / 2, iMainScrY + 2 + (menuHeight - iSkinFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    // text page
                    g.setColor(0x4D8F);
                    // Shows up to iNoOfLines wrapped lines starting at the top offset, with no
                    // option boxes.
                    drawLines(g, (short) 0, topMainScrY);
                    break;
                case 2:
                    g.setColor(0x4D8F);
                    // drawLines returns the y below its last line, so the boxes follow the text: 5
                    // lines of a 16 px font from 35 put the first box at 35 + 80 + 5 = 120.
                    iMainScrY = drawLines(g, (short) 0, topMainScrY);
                    // Outlines here span x 40 to 200 rather than 20 to 220, while the selected bar
                    // keeps the wider span.
                    iMainScrY += gap;
                    // Draw the text
                    if (cursor == 0) {
                        // paint the selection box
                        drawSelectionBar(g, iMainScrY);
                        // Draw notches
                        drawNotch(g, screenWidth / 2 - iSkinFont.stringWidth(Tracker.texts[3]) / 2 - gap, iMainScrY + menuHeight / 2, 5);
                        // paint text
                        g.setColor(0xFFF105);
                    } else {
                        // Draw the menu border
                        g.drawRect(screenWidth / 6, iMainScrY, screenWidth - screenWidth / 3, menuHeight);
                        g.setColor(0x4D8F);
                    }
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(Tracker.texts[3], screenWidth / 2, iMainScrY + 2 + (menuHeight - iSkinFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    // The second box sits 36 px lower, and cursor 1 highlights it.
                    iMainScrY += menuHeight + 3 + 3;
                    g.setColor(0x4D8F);
                    if (cursor == 1) {
                        // paint the selection box
                        drawSelectionBar(g, iMainScrY);
                        // Draw notches
                        drawNotch(g, screenWidth / 2 - iSkinFont.stringWidth(Tracker.texts[4]) / 2 - gap, iMainScrY + menuHeight / 2, 5);
                        // paint text
                        g.setColor(0xFFF105);
                    } else {
                        // Draw the menu border
                        g.drawRect(screenWidth / 6, iMainScrY, screenWidth - screenWidth / 3, menuHeight);
                        g.setColor(0x4D8F);
                    }
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(Tracker.texts[4], screenWidth / 2, iMainScrY + 2 + (menuHeight - iSkinFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    break;
            }

            g.setColor(0x00000);
            // The left soft-key label needs an available product and a state other than 1, plus
            // one of: a shown buy box, a mode other than 2, or a catalog link. The right label is
            // drawn in every state.
            if (((MoreGamesMenu.instance.mode != 1 && MoreGamesMenu.instance.buyUris[selectedIndex] != null && !MoreGamesMenu.instance.buyUris[selectedIndex].equals(""))
                    || MoreGamesMenu.instance.mode != 2
                    || (MoreGamesMenu.instance.catUris[selectedIndex] != null && !MoreGamesMenu.instance.catUris[selectedIndex].equals("")))
                    && state != 1
                    && MoreGamesMenu.available[selectedIndex]) {
                g.drawString(Tracker.texts[10], 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString(Tracker.texts[9], screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } catch (Exception e) {
            System.out.println("Exception in run:" + e);
        }
    }

    /**
     * Paints a black 200 px wide box from x = 240 / 6 - 20 = 20, covers all but its right and
     * bottom pixel with the menu color, and adds a lighter line along the top edge.
     */
    private void drawSelectionBar(Graphics g, int yPos) {
        g.setColor(0);
        g.fillRect(screenWidth / 6 - 20, yPos, screenWidth - screenWidth / 3 + 40, menuHeight);
        g.setColor(0x4D8F);
        g.fillRect(screenWidth / 6 - 20, yPos, screenWidth - screenWidth / 3 - 1 + 40, menuHeight - 1);
        g.setColor(0x6F9DC7);
        g.drawLine(screenWidth / 6 + 1 - 20, yPos + 1, screenWidth / 6 + screenWidth - screenWidth / 3 - 2 + 20, yPos + 1);
    }

    /**
     * Column i is drawn at x - i and spans y - i to y + i, so the white triangle's tip is at x and
     * it points right; len 5 gives columns of 1, 3, 5, 7 and 9 px.
     */
    private void drawNotch(Graphics g, int x, int y, int len) {
        for (int i = 0; i < len; i++) {
            g.setColor(0xffffff);
            g.drawLine(x - i, y - i, x - i, y + i);
        }
    }

    /**
     * Fills a triangle whose tip is at x and which widens rightward, a left-pointing arrow of 11
     * columns for len 10. It then whites out a triangle one pixel to the right and two columns
     * shorter, leaving an outline; animStart moves both shapes left by iOffset.
     */
    private void drawArrow(Graphics g, int x, int y, int len, boolean animStart, int iOffset) {
        for (int i = 0; i <= len; i++) {
            g.setColor(0x4D8F);
            if (animStart) {
                g.drawLine(x + i - iOffset, y - i, x + i - iOffset, y + i);
            } else {
                g.drawLine(x + i, y - i, x + i, y + i);
            }
        }
        for (int i = 0; i <= len - 2; i++) {
            g.setColor(0xffffff);
            if (animStart) {
                g.drawLine(x + i - iOffset + 1, y - i, x + i - iOffset + 1, y + i);
            } else {
                g.drawLine(x + i + 1, y - i, x + i + 1, y + i);
            }
        }
    }

    /**
     * The tip is at x and the shape widens leftward, so this arrow points right, and animStart
     * moves it right by iOffset.
     */
    private void drawMirroredArrow(Graphics g, int x, int y, int len, boolean animStart, int iOffset) {
        for (int i = 0; i <= len; i++) {
            g.setColor(0x4D8F);
            if (animStart) {
                g.drawLine(x - i + iOffset, y - i, x - i + iOffset, y + i);
            } else {
                g.drawLine(x - i, y - i, x - i, y + i);
            }
        }
        for (int i = 0; i <= len - 2; i++) {
            g.setColor(0xffffff);
            if (animStart) {
                g.drawLine(x - i + iOffset - 1, y - i, x - i + iOffset - 1, y + i);
            } else {
                g.drawLine(x - i - 1, y - i, x - i - 1, y + i);
            }
        }
    }

    /**
     * Draws lines iScrlOffset to iScrlOffset + iNoOfLines - 1 (1-based, hence elementAt(i - 1)),
     * centered and one font height apart, and returns the y after the last one drawn. Indexes past
     * the vector are skipped, so 3 lines from 35 with a 16 px font return 83.
     */
    private short drawLines(Graphics g, short indentOffset, short lineStart) {
        short curLine = lineStart;
        try {
            String textLine = null;
            for (int i = iScrlOffset; i < (iScrlOffset + iNoOfLines); i++) {
                if (vtextLines == null || i > vtextLines.size()) {
                    continue;
                }
                textLine = (String) vtextLines.elementAt(i - 1);
                g.drawString(textLine, screenWidth / 2, curLine, Graphics.TOP | Graphics.HCENTER);
                curLine += (iSkinFont.getHeight());
            }
        } catch (Exception e) {
        }
        return curLine;
    }

    /**
     * Break the given String into pieces that are less than MaxWidth or
     * contains no spaces, returning the result in a Vector. Retains end of
     * lines marked with "~!".
     *
     * @param text string to wrap
     * @param maxWidth width to wrap in pixels
     * @return the lines, none with a width greater than maxWidth unless it's a word without any
     * spaces greater than maxWidth
     */
    private Vector wrapText(String text, int maxWidth) {
        // the current  line we're building
        String line = "", brokenWord;
        // Starts at 10 rather than 0, so each line gets 10 px less than maxWidth; it goes back to
        // 10 whenever a line is emitted.
        int width = 10;
        int lineNo = 0;
        // make sure the text ends with a line break marker
        if (!text.endsWith("~!")) {
            // The trailing marker makes the final words end through the marker branch.
            text = text + "~!";
        }
        boolean forceLineBreak = false;
        Vector textLines = new Vector();
        if (text == null || text.equals("")) {
            // cannot wrap null lines
            return textLines;
        }
        boolean skipLine;
        // Each pass either moves a word into line, or emits line and retries the same text on a
        // fresh line.
        while (text != null) {
            skipLine = false;
            // Reached once no spaces or markers are left: blank text stops the loop, and otherwise
            // the rest becomes a line after any words already in line are emitted.
            if (text.indexOf(' ') == -1 && text.indexOf("~!") == -1) { //no spaces or line break
                forceLineBreak = true;
                // if there is only an end of line
                if (text.trim().equals("")) {
                    // this is just blank so stop looping
                    text = null;
                } // else this is the last chunk, take it and stop
                else if (line.equals("")) {
                    line = text;
                    text = null;
                }
            }
            if (!forceLineBreak) {

                // A word keeps its trailing space, so line widths include it.
                if (text.indexOf(' ') != -1) {
                    // grab the first word upto the space
                    brokenWord = text.substring(0, text.indexOf(' ') + 1);
                } else {
                    brokenWord = text;
                }
                // A marker before the next space ends the line there. The text before the marker
                // is added if it fits or the line is empty, and the line is emitted either way;
                // text that did not fit is retried on the next pass.
                if (brokenWord.indexOf("~!") != -1) {
                    // With the marker first this is empty, so "a~!~!b" yields the lines "a", ""
                    // and "b".
                    brokenWord = text.substring(0, text.indexOf("~!"));
                    width += (iSkinFont.stringWidth(brokenWord));
                    if (width < maxWidth || line.equals("")) {
                        line += brokenWord;
                        text = text.substring(text.indexOf("~!") + 2);
                    }
                    skipLine = true;
                } // does this word overflow the width of a non-empty line?
                else if ((width += (iSkinFont.stringWidth(brokenWord))) >= maxWidth && !line.equals("")) {
                    // The overflowing word is not consumed, so it starts the next line; a word
                    // wider than maxWidth on an empty line is still added whole by the last
                    // branch.
                    if (text.trim().equals("")) {
                        text = null;
                    }
                    skipLine = true;
                } else {
                    line += brokenWord;
                    text = text.substring(text.indexOf(' ') + 1);
                }
            } else {
                forceLineBreak = false;
                skipLine = true;
            }
            // if no non space characters are added we'll get inf loop
            if (skipLine && !(line.equals("") && text == null)) {
                // The guard keeps the final pass, with an empty line and no text left, from adding
                // a trailing empty line.
                textLines.addElement(line);
                line = "";
                width = 10;
            }
        }

        // For "Buy now~!Thanks" at 240 px this returns "Buy now" and "Thanks".
        return textLines;
    }

    /**
     * Picks two strings by the selected product's code: type 0 is drawn under the image and type 1
     * labels the second option box. Unknown codes or other types give an empty string.
     */
    private String getLabel(byte type) {

        if (MoreGamesMenu.instance.products[selectedIndex].equals("TET")) {
            if (type == 0) {
                return Tracker.texts[11];
            }
            if (type == 1) {
                return Tracker.texts[0];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("SIM")) {
            if (type == 0) {
                return Tracker.texts[12];
            }
            if (type == 1) {
                return Tracker.texts[24];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("FFA")) {
            if (type == 0) {
                return Tracker.texts[13];
            }
            if (type == 1) {
                return Tracker.texts[22];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("NFS")) {
            if (type == 0) {
                return Tracker.texts[15];
            }
            if (type == 1) {
                return Tracker.texts[23];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("SMC")) {
            if (type == 0) {
                return Tracker.texts[16];
            }
            if (type == 1) {
                return Tracker.texts[0];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("BEJ")) {
            if (type == 0) {
                return Tracker.texts[14];
            }
            if (type == 1) {
                return Tracker.texts[21];
            }
        } else if (MoreGamesMenu.instance.products[selectedIndex].equals("FNR")) {
            if (type == 0) {
                return Tracker.texts[17];
            }
            if (type == 1) {
                return Tracker.texts[0];
            }
        }
        return "";
    }

    /**
     * Every switch resets the scroll to the first line and the cursor to the first option, and
     * drops the previous page's lines.
     */
    public final void setState(byte s) {
        state = s;
        iScrlOffset = 1;
        cursor = 0;

        if (vtextLines != null) {
            vtextLines.removeAllElements();
        }

        switch (state) {
            case 0:
                break;
            case 1:
                // States 1 and 2 rewrap their page text to the full screen width and show five
                // lines at a time; state 0 leaves the old lines cleared.
                iNoOfLines = 5;
                vtextLines = wrapText(Tracker.texts[2], screenWidth);
                break;
            case 2:
                iNoOfLines = 5;
                vtextLines = wrapText(Tracker.texts[5], screenWidth);
                break;
        	}
        repaint();
    }

    /**
     * Maps a key to an action code for handleAction: 102 left soft, 103 right soft, 101 fire key,
     * 1 to 4 for up, down, left and right, 5 for the fire game action, 0 for none. Soft and fire
     * keys are checked first and by absolute value, so -6 and 6 both count as the left soft key.
     */
    public final void keyPressed(int keyCode) {
        int keyStatus = 0;
        int gameAction = 0;
        try {
            gameAction = Math.abs(getGameAction(keyCode));
        } catch (Exception ex) {
            // getGameAction can throw for key codes with no game action; such keys are dropped
            // unless they are -6 or -7, which still match the soft keys below.
            if (keyCode != -6 && keyCode != -7) {
                return;
            }
        }
        // Determine Key Press
        if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.app.getLeftSoftKey())) {
            keyStatus = 102;
        } //	Left Soft Key
        else if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.app.getRightSoftKey())) {
            keyStatus = 103;
        } // Right Soft Key
        else if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.app.getFireKey())) {
            keyStatus = 101;
        } // Fire Key
        else if (gameAction == UP) {
            keyStatus = 1;
        } // Up Key
        else if (gameAction == DOWN) {
            keyStatus = 2;
        } // Down Key
        else if (gameAction == LEFT) {
            keyStatus = 3;
        } // Left Key
        else if (gameAction == RIGHT) {
            keyStatus = 4;
        } // Right Key
        else if (gameAction == FIRE) {
            keyStatus = 5;
        } // Fire action
        // Code 0 also reaches handleAction, which then only repaints.
        handleAction((short) keyStatus);
    }

    /**
     * Clears both arrow flags, so an arrow pushed out by LEFT or RIGHT returns once the key is up.
     */
    public final void keyReleased(int keyCode) {
        iSoftLeft = false;
        iSoftRight = false;
        repaint();
    }

    /**
     * Applies an action code to the current state, then repaints; codes not handled change
     * nothing.
     */
    private void handleAction(short keyStatus) {

        switch (keyStatus) {

            case 1:	//	UP
                if (state == 0) {
                    // Wraps upward using the last painted item count: with 2 items, 0 goes to 1
                    // and 1 goes to 0.
                    cursor = (byte) (cursor > 0 ? (cursor - 1) : (iItemCount - 1));
                } else if (state == 2) {
                    // State 2 has two boxes, so UP and DOWN both toggle between them.
                    if (cursor == 0) {
                        cursor = 1;
                        break;
                    } else {
                        cursor = 0;
                    }
                }
                break;

            case 2:	//	DOWN
                if (state == 0) {
                    // Wraps downward: with 2 items, 0 goes to 1 and 1 goes back to 0; with 1 item
                    // the cursor stays 0.
                    cursor = (byte) (cursor > (iItemCount - 2) ? 0 : cursor + 1);
                } else if (state == 2) {
                    if (cursor == 0) {
                        cursor = 1;
                        break;
                    } else {
                        cursor = 0;
                    }
                }
                break;

            case 3:	//	LEFT
                // The flag is set in every state, so the arrow shows pushed out until release.
                iSoftLeft = true;
                if (state == 0) {
                    // Index 0 wraps to products.length - 1; the cursor is left as it was.
                    selectedIndex = (byte) (selectedIndex > 0 ? (selectedIndex - 1) : (MoreGamesMenu.instance.products.length - 1));
                }
                break;

            case 4:	//	RIGHT
                iSoftRight = true;
                if (state == 0) {
                    // The last index wraps back to 0.
                    selectedIndex = (byte) (selectedIndex > MoreGamesMenu.instance.products.length - 2 ? 0 : selectedIndex + 1);
                }
                break;

            case 5:	// fire action
            case 102: // left soft key
                // State 1 ignores these keys; only the fire key or the right soft key leaves it.
                if (state == 0) {
                    // Modes 2 and 3 act on the option under the cursor; any other mode opens the
                    // text page.
                    if (MoreGamesMenu.instance.mode == 2 || MoreGamesMenu.instance.mode == 3) {
                        // The last option is checked for a catalog link first, then option 0 for a
                        // buy link. With both boxes, cursor 1 picks the catalog link and cursor 0
                        // the buy link; with one box, cursor 0 is also the last option, so a
                        // catalog link is tried first.
                        if (cursor == (iItemCount - 1) && MoreGamesMenu.instance.catUris[selectedIndex] != null && !MoreGamesMenu.instance.catUris[selectedIndex].equals("")) {
                            model = MoreGamesMenu.instance.catUris[selectedIndex];
                            setState((byte) 2); // confirm opening the link
                        } else if (cursor == 0 && (MoreGamesMenu.instance.buyUris[selectedIndex] != null && !MoreGamesMenu.instance.buyUris[selectedIndex].equals(""))) {
                            model = MoreGamesMenu.instance.buyUris[selectedIndex];
                            setState((byte) 2);
                        } else if (MoreGamesMenu.instance.mode == 3) {
                            // Mode 3 with neither link falls back to the text page; mode 2 with
                            // neither does nothing.
                            setState((byte) 1); // text page
                        }
                    } else {
                        setState((byte) 1); // text page
                    }
                } else if (state == 2) { // confirm opening the link
                    if (cursor == 0) {
                        // openUrl in the app requests the link and then quits.
                        MoreGamesMenu.instance.app.openUrl(model);
                    } else {
                        // Cursor 1 returns to the product view.
                        setState((byte) 0);
                    }
                }
                break;

            case 101: // fire key
            case 103: // right soft key

                if (state == 0) {
                    done = true; // the render thread ends with the menu
                    // resumeGame puts the game canvas back on screen.
                    MoreGamesMenu.instance.app.resumeGame();
                } else if (state == 2 || state == 1) {
                    setState((byte) 0);
                }
                break;
        }
        // Repaints after every key, including unmapped ones.
        repaint();
    }   
}
