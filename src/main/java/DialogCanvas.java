/*
 * Draws each screen other than play from glyph-coded strings, and runs the screen thread that asks
 * the MIDlet to prepare each one. mapText turns text into glyph code; textWidth and textHeight
 * measure it, wrapText breaks it into lines and drawText draws it. Neighbouring glyph images
 * overlap by one column, and the separator code starts a new line. The screen thread polls busy
 * every 50 ms; when the MIDlet clears it, the thread copies the MIDlet's state and calls
 * prepareScreen, which sets kind and pageData for paint and keyPressed. The thread ends once state
 * is 2, and showNotify starts another.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of the game: it draws the menu, the dialog pages and the loading bar in glyph code,
 * and its own thread prepares each screen that the MIDlet asks for. The playfield subclass takes
 * over while the state is 2.
 */
public abstract class DialogCanvas extends Canvas implements Runnable {
    public BaseScreen game;
    public CommandListener listener;
    public Command exitCommand = new Command("", Command.EXIT, 0);
    /**
     * A copy of the MIDlet's state, taken by the screen thread or set directly for play and
     * leaving.
     */
    public int state;
    /**
     * Handshake flag: the screen thread sets it before calling prepareScreen, and the MIDlet
     * clears it to ask for the next screen.
     */
    public boolean busy;
    /**
     * 0 is the menu {heading, entries, selection}, 1 the loading bar {gauge} and 10 a dialog page
     * {heading, body, line, buttons, layout ints}.
     */
    public int kind;
    public Object[] pageData;
    public String[] strings;
    public String[] messages;
    public boolean soundOn = true;
    public boolean paused;
    public int score;
    /**
     * Key code read as the left soft key; the right one is taken as -7 in keyPressed.
     */
    public int leftSoftKey = -6;
    private Thread screenThread;
    private static final Random random = new Random();

    public abstract void initResources();

    public abstract void startLevel(int level, Gauge gauge);

    public abstract byte[] serializeState();

    public abstract void restoreState(byte[] data, Gauge gauge) throws Exception;

    public abstract boolean isPlaying();

    public abstract void unloadResources();

    public abstract void dispose();

    /**
     * Example: "Hi\n" becomes the codes 40, 73 and 95. Characters at 256 or above, or without an
     * entry, are dropped.
     */
    public String mapText(String text, String[] charMap) {
        StringBuffer out = new StringBuffer();
        // Characters the font has no glyph for are left out.
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c < charMap.length && charMap[c] != null) out.append(charMap[c]);
        }
        return out.toString();
    }

    /**
     * Returns the width of the widest line: the running width resets at each separator. Glyphs 7,
     * 7 and 5 wide give 6 + 6 + 4 = 16.
     */
    public int textWidth(String text) {
        int widest = 0;
        int width = 0;
        // Neighbouring glyphs share one column of their outlines.
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c == game.separator.charAt(0)) width = 0;
            else if (c < game.glyphImages.length) width += game.glyphImages[c].getWidth() - 1;
            widest = Math.max(widest, width);
        }
        return widest;
    }

    /**
     * One line more than the number of separators, with lineGap between lines. Two lines with
     * lineHeight 14 and lineGap 1 give 2 * 15 - 1 = 29; an empty text counts as one line.
     */
    public int textHeight(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == game.separator.charAt(0)) lines++;
        }
        return lines * (game.lineHeight + game.lineGap) - game.lineGap;
    }

    public int measureText(String text) {
        return textHeight(text);
    }

    /** Breaks the text at spaces into lines no wider than width; a longer word keeps a line of its own. */
    public String wrapText(String text, int width) {
        // Works on glyph code, so both the space and the separator are looked up as glyph codes.
        char space = game.charMap[' '].charAt(0);
        char separator = game.separator.charAt(0);
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int wordStart = 0;

        // The loop runs one step past the end and treats that step as a separator, so the last
        // word is flushed too.
        for (int index = 0; index <= text.length(); index++) {
            char c = index < text.length() ? text.charAt(index) : separator;
            if (c == space || c == separator) {
                String word = text.substring(wordStart, index);
                // A word joins the current line with a space if the line with the word still fits,
                // and otherwise opens a new line; the first word of a line is never tested.
                if (out.length() > lineStart) {
                    if (textWidth(out.toString().substring(lineStart) + space + word) > width) {
                        out.append(separator);
                        lineStart = out.length();
                    } else out.append(space);
                }
                out.append(word);
                // A separator already in the text is kept, and the next line starts after it; the
                // extra step at the end adds none.
                if (c == separator && index < text.length()) {
                    out.append(separator);
                    lineStart = out.length();
                }
                wordStart = index + 1;
            }
        }
        return out.toString();
    }

    /**
     * For each character, takes the first glyph whose numberStrings entry holds it; since glyph g
     * shows character 32 + g, "7" (55) becomes glyph 23. Characters with no glyph are dropped.
     */
    public String toDigits(String digits, String[] numberStrings) {
        StringBuffer out = new StringBuffer();
        for (int index = 0; index < digits.length(); index++) {
            for (char glyph = 0; glyph < numberStrings.length; glyph++) {
                if (numberStrings[glyph].indexOf(digits.charAt(index)) != -1) {
                    out.append(glyph);
                    break;
                }
            }
        }
        return out.toString();
    }

    /**
     * Replaces every occurrence of the placeholder. The search resumes after the inserted value,
     * so a value that contains the placeholder is not replaced again; "a%b%" with "%" and "xy"
     * gives "axybxy".
     */
    public static String formatMessage(String text, String placeholder, String value) {
        for (int at = text.indexOf(placeholder); at != -1; at = text.indexOf(placeholder, at + value.length())) {
            text = text.substring(0, at) + value + text.substring(at + placeholder.length());
        }
        return text;
    }

    public void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor) {
        drawText(g, text, glyphs, x, y, anchor, false, false, false);
    }

    /** Draws glyph-coded text; box, frame and shadow set it off from what lies behind it. */
    public void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor, boolean box, boolean frame, boolean shadow) {
        // The block's top-left corner comes from the size of the whole text, while each line is
        // aligned again on its own width below.
        int width = textWidth(text);
        int height = textHeight(text);
        int left = alignX(x, width, anchor);
        int top = (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;

        // The shadow is filled at the text's corner, 2 pixels right of and below the box, so it
        // shows along the box's lower and right edges.
        if (shadow) {
            g.setColor(0);
            g.fillRect(left, top, width + 4, height + 4);
        }
        if (box) {
            g.setColor(game.fillColor);
            g.fillRect(left - 2, top - 2, width + 4, height + 4);
        }
        if (frame) {
            g.setColor(game.foreColor);
            // drawRect covers width + 1 pixels, so width + 3 outlines exactly the area of width +
            // 4 that the box fills.
            g.drawRect(left - 2, top - 2, width + 3, height + 3);
        }
        int lineStart = 0;
        for (int index = 0; index <= text.length(); index++) {
            if (index == text.length() || text.charAt(index) == game.separator.charAt(0)) {
                String line = text.substring(lineStart, index);
                int cx = alignX(x, textWidth(line), anchor);
                for (int at = 0; at < line.length(); at++) {
                    char c = line.charAt(at);
                    if (c < glyphs.length) {
                        g.drawImage(glyphs[c], cx, top, Graphics.TOP | Graphics.LEFT);
                        // Each glyph advances by its width less one, matching textWidth.
                        cx += glyphs[c].getWidth() - 1;
                    }
                }
                top += game.lineHeight + game.lineGap;
                lineStart = index + 1;
            }
        }
    }

    /**
     * HCENTER puts x at the middle, RIGHT puts x at the right edge, and anything else uses x as
     * the left edge.
     */
    private static int alignX(int x, int width, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    /**
     * Every canvas shares one Random.
     */
    public int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public void vibrate(int strength, int millis) {
        if (game.vibrationOn) Display.getDisplay(game).vibrate(millis);
    }

    /**
     * Decodes a palette image: bytes 0-1 the header length, 2-3 width, 4-5 height, 6 a flag (-61
     * makes index 0 transparent), 7 the palette size, the RGB triples, then one index a pixel.
     */
    public static Image createImage(byte[] data) {
        // The two length bytes are added to the header length, so pixel indices start right after
        // the header.
        int offset = ((data[0] & 0xff) << 8 | (data[1] & 0xff)) + 2;
        int width = (data[2] & 0xff) << 8 | (data[3] & 0xff);
        int height = (data[4] & 0xff) << 8 | (data[5] & 0xff);
        int[] rgb = new int[width * height];

        for (int pixel = 0; pixel < rgb.length; pixel++) {
            int color = data[offset + pixel] & 0xff;
            // Index 0 stays fully transparent only when byte 6 is -61; any other colour index c
            // reads its RGB triple from bytes 8 + 3c to 10 + 3c.
            if (color != 0 || data[6] != -61)
                rgb[pixel] = 0xff000000 | (data[8 + color * 3] & 0xff) << 16 | (data[9 + color * 3] & 0xff) << 8 | (data[10 + color * 3] & 0xff);
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Fills a white rounded box 3 pixels larger than the area on each side and outlines it in
     * black; drawRoundRect's extra pixel makes w + 5 match the fill of w + 6.
     */
    public static void drawBubbleBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 10, 10);
        g.setColor(0);
        g.drawRoundRect(x - 3, y - 3, w + 5, h + 5, 10, 10);
    }

    public void showNotify() {
        // A new screen thread starts only when none is alive, so repeated calls never run two.
        if (screenThread == null || !screenThread.isAlive()) {
            screenThread = new Thread(this);
            screenThread.start();
        }
        repaint();
    }

    public void hideNotify() {
        // Only a game in play is marked paused; in play, the next key press clears the flag.
        if (state == 2) paused = true;
    }

    /** Kind 1 is the loading bar, kind 10 a dialog page, any other the menu. */
    public void paint(Graphics g) {
        if (kind == 1) {
            // Loading is drawn entirely by the subclass from the gauge's progress, 0 to 100.
            game.paintTransition(g, ((Gauge) pageData[0]).getValue());
            return;
        }
        g.setColor(game.fillColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (pageData == null) return;
        drawText(g, (String) pageData[0], game.glyphImages, getWidth() / 2, game.lineGap, Graphics.TOP | Graphics.HCENTER);
        // Content starts one line below the heading, shifted by scrollY.
        int y = textHeight((String) pageData[0]) + game.scrollY + game.lineHeight;

        if (kind == 10) {
            // The body's left edge comes from element 4 of the layout ints in pageData[4]; the
            // second text is centred two lines lower.
            drawText(g, (String) pageData[1], game.glyphImages, ((int[]) pageData[4])[4], y, Graphics.TOP | Graphics.LEFT);
            drawText(g, (String) pageData[2], game.glyphImages, getWidth() / 2, y + game.lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
            Object[][] buttons = (Object[][]) pageData[3];
            for (int index = 0; index < buttons.length; index++) {
                if (buttons[index].length > 2)
                    drawText(g, (String) buttons[index][0], game.glyphImages, getWidth() - game.margin / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                else drawText(g, (String) buttons[index][0], game.glyphImages, game.margin / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        }
        String[] entries = (String[]) pageData[1];
        int selected = ((int[]) pageData[2])[0];
        int x = game.layoutMode == 1 ? getWidth() / 2 : game.margin;
        int anchor = game.layoutMode == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        // Up to layout rows are shown, scrolled so that the selected one is among them.
        for (int row = Math.max(0, selected - game.layout + 1); row < entries.length && row <= Math.max(selected, game.layout - 1); row++) {
            // Only the selected row is drawn with a box and a frame.
            drawText(g, entries[row], game.glyphImages, x, y, anchor, row == selected, row == selected, false);
            // Menu rows are spaced four gaps apart, not one.
            y += game.lineHeight + game.lineGap * 4;
        }
    }

    /** Prepares each screen the MIDlet asks for, until play takes the canvas over. */
    public void run() {
        // The loop polls so that the MIDlet never calls prepareScreen itself; prepareScreen always
        // runs on this thread.
        while (state != 2) {
            if (!busy) {
                busy = true;
                // Copying the state here lets the loop end once the loader thread sets state 2.
                state = game.state;
                game.prepareScreen();
            }
            repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (state == 2) {
            // In play a key resumes a paused game; the left soft key leaves a game still going (an
            // ended one leaves by itself after its results).
            if (paused) {
                paused = false;
                showNotify();
            } else if (keyCode == leftSoftKey && isPlaying()) listener.commandAction(exitCommand, this);
            return;
        }
        int action = getGameAction(keyCode);
        boolean ok = action == FIRE || keyCode == leftSoftKey;

        if (kind == 0 && pageData != null) {
            int[] selected = (int[]) pageData[2];
            int count = ((String[]) pageData[1]).length;
            // Selection wraps around: with 5 entries, UP from 0 goes to 4, and DOWN from 4 goes to
            // 0.
            if (action == UP) selected[0] = (selected[0] + count - 1) % count;
            else if (action == DOWN) selected[0] = (selected[0] + 1) % count;
            else if (ok) listener.commandAction(game.okCommand, this);
        } else if (kind == 10) {
            // The first button answers FIRE and the left soft key, the alt button the right one.
            Object[][] buttons = (Object[][]) pageData[3];
            for (int index = 0; index < buttons.length; index++) {
                // A button with no command is skipped, and only the first matching button acts.
                if (buttons[index][1] != null && (buttons[index].length > 2 ? keyCode == -7 : ok)) {
                    listener.commandAction((Command) buttons[index][1], this);
                    break;
                }
            }
        }
        repaint();
    }
}
