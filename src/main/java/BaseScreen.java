/*
 * Runs the MIDlet's life cycle and its menu. On the first start it renders 95 outlined glyph
 * images for the printable ASCII characters and turns the text resources into glyph code. After
 * that, the canvas's screen thread calls prepareScreen whenever busy is false, and commandAction
 * answers menu choices and the leaving of play by setting state and clearing busy. The two sides
 * talk only through the shared state, busy, kind and pageData fields. A level loads on a thread of
 * its own, and the record store "s" keeps the single record of a game that was left while still
 * going.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's frame: it builds the glyph font and the text at start, and runs the menu, the
 * loading of a game, leaving it, the end of a game and the exit. State 1 is the menu, 2 play and
 * 3 the loading of a game.
 */
public abstract class BaseScreen extends MIDlet implements CommandListener {
    public DialogCanvas canvas;
    public int state;
    public Command okCommand = new Command("", Command.OK, 0);
    /**
     * Menu entries in glyph code; the same array goes to the canvas as pageData[1], so editing an
     * entry here changes what is drawn.
     */
    public String[] page;
    public String heading;
    public String[] labels;
    public String[] charMap;
    /**
     * ids[0] is the score that a finished game must beat before the name box is shown.
     */
    public int[] ids = new int[1];
    public String[] texts = new String[1];
    /**
     * True while texts[0] holds glyph code read from strings.txt, and false once it holds the name
     * the player typed.
     */
    public boolean encoded;
    public int fillColor;
    public int foreColor;
    public Font font = Font.getDefaultFont();
    public int scrollY;
    public int layout;
    public int layoutMode;
    public int lineHeight;
    public int lineGap = 1;
    public int margin = 8;
    /**
     * A one-character string of code 95, one past the last glyph; it marks a line break in
     * glyph-coded text.
     */
    public String separator;
    public String[] numberStrings;
    public Image[] glyphImages;
    public boolean vibrationOn = true;
    private boolean soundSwitch;
    private boolean vibrationSwitch;
    private int[] textColors;
    // The difficulty the loading state starts, or -1 to restore the saved game.
    private int level;
    private TextBox nameBox;
    private Command nameCommand;

    /**
     * Links the canvas back to this MIDlet as both its game and its command listener. The two
     * switches decide whether the menu offers sound and vibration entries; textColors[0] fills
     * each glyph and textColors[1] outlines it.
     */
    public BaseScreen(DialogCanvas canvas, boolean sound, boolean vibration, int[] textColors) {
        this.canvas = canvas;
        canvas.game = this;
        canvas.listener = this;
        soundSwitch = sound;
        vibrationSwitch = vibration;
        this.textColors = textColors;
    }

    public abstract void loadResources();

    public abstract void paintTransition(Graphics g, int progress);

    /**
     * Inserts title at index and shifts the rest up; for example, {"a","b"} with index 1 gives
     * {"a",title,"b"}. The index must lie between 0 and page.length.
     */
    public static String[] withPageTitle(String[] page, String title, int index) {
        String[] copy = new String[page.length + 1];
        System.arraycopy(page, 0, copy, 0, index);
        copy[index] = title;
        System.arraycopy(page, index, copy, index + 1, page.length - index);
        return copy;
    }

    /**
     * A two-element button is drawn at the bottom left and answers FIRE or the left soft key. The
     * three-element form from makeAltButton is drawn at the bottom right and answers key -7.
     */
    public Object[] makeButton(String label, Command command) {
        return new Object[]{label, command};
    }

    public Object[] makeAltButton(String label, Command command) {
        return new Object[]{label, command, Boolean.TRUE};
    }

    /**
     * glyphImages is null only before the first start, so a resume after pauseApp leaves the
     * current Displayable, such as the name box, where it is. Any failure while reading the text
     * aborts the start.
     */
    public void startApp() throws MIDletStateChangeException {
        if (glyphImages == null) {
            canvas.setFullScreenMode(true);
            try {
                loadText();
            } catch (Exception ex) {
                throw new MIDletStateChangeException(ex.toString());
            }
            canvas.initResources();
            state = 1;
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * hideNotify marks a game in play as paused; the repaint lets the canvas show that.
     */
    public void pauseApp() {
        canvas.hideNotify();
        canvas.repaint();
    }

    public void destroyApp(boolean unconditional) {
        canvas.dispose();
    }

    /**
     * Draws one outlined glyph a printable character on a transparent background, and reads the
     * text files through the glyph code: glyph i shows character 32 + i.
     */
    private void loadText() throws Exception {
        // Two extra pixels leave room for the one-pixel outline above and below the character.
        lineHeight = font.getHeight() + 2;
        glyphImages = new Image[95];
        numberStrings = new String[95];
        charMap = new String[256];
        // The background takes a colour next to the outline's, so blended edges read as outline.
        int background = textColors[1] ^ 1;

        for (char glyph = 0; glyph < 95; glyph++) {
            char c = (char) (32 + glyph);
            // The outline spreads each character one pixel to each side; a character 5 wide gives
            // an image 7 wide.
            int width = font.charWidth(c) + 2;
            Image image = Image.createImage(width, lineHeight);
            Graphics g = image.getGraphics();
            g.setColor(background);
            g.fillRect(0, 0, width, lineHeight);
            g.setFont(font);
            g.setColor(textColors[1]);
            // The character is drawn at all nine offsets from (0,0) to (2,2) in the outline
            // colour, then once at (1,1) in the fill colour on top.
            for (int dx = 0; dx < 3; dx++) {
                for (int dy = 0; dy < 3; dy++) g.drawChar(c, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(textColors[0]);
            g.drawChar(c, 1, 1, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[width * lineHeight];
            image.getRGB(rgb, 0, width, 0, 0, width, lineHeight);
            // Only pixels that match the background exactly become fully transparent; every other
            // pixel keeps its colour.
            for (int pixel = 0; pixel < rgb.length; pixel++) {
                if ((rgb[pixel] & 0xffffff) == background) rgb[pixel] = 0;
            }
            glyphImages[glyph] = Image.createRGBImage(rgb, width, lineHeight, true);
            numberStrings[glyph] = String.valueOf(c);
            // charMap turns a character into its glyph code; for example, 'A' (65) maps to glyph
            // 33.
            charMap[c] = String.valueOf(glyph);
        }
        separator = String.valueOf((char) glyphImages.length);
        charMap['\n'] = separator;
        String[] plainLabels = readLines("/labels.txt");
        labels = mapLines(plainLabels);
        canvas.strings = mapLines(readLines("/strings.txt"));
        canvas.messages = mapLines(readLines("/messages.txt"));
        heading = canvas.strings[0];
        texts[0] = canvas.strings[1];
        encoded = true;
        // The name box takes at most 12 characters.
        nameBox = new TextBox(plainLabels[9], "", 12, TextField.ANY);
        nameCommand = new Command(plainLabels[10], Command.OK, 0);
        nameBox.addCommand(nameCommand);
        nameBox.setCommandListener(this);
    }

    /**
     * Reads the whole resource as UTF-8 and splits it at '\n'. A final newline adds no empty line,
     * so "a\nb\n" gives {"a","b"}. A '\r' stays in its line and is later dropped by mapText, which
     * has no glyph for it.
     */
    private String[] readLines(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) bytes.write(b);
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();

        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end == -1) end = text.length();
            lines.addElement(text.substring(start, end));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Converts the array in place and returns that same array.
     */
    private String[] mapLines(String[] lines) {
        for (int index = 0; index < lines.length; index++) lines[index] = canvas.mapText(lines[index], charMap);
        return lines;
    }

    /** Called on the canvas's thread each time a state is asked for. */
    public void prepareScreen() {
        if (state == 1) {
            Vector entries = new Vector();
            try {
                // Opening with createIfNecessary false throws when no save exists, so Continue is
                // offered only when the store is there.
                RecordStore.openRecordStore("s", false).closeRecordStore();
                entries.addElement(labels[1]);
            } catch (Exception ex) {
            }
            entries.addElement(labels[2]);
            entries.addElement(labels[3]);
            // The label shown reflects the current setting: 4 or 6 when on, 5 or 7 when off.
            if (soundSwitch) entries.addElement(labels[canvas.soundOn ? 4 : 5]);
            if (vibrationSwitch) entries.addElement(labels[vibrationOn ? 6 : 7]);
            entries.addElement(labels[8]);
            page = new String[entries.size()];
            entries.copyInto(page);
            loadResources();
            // The selection starts again at 0 each time the menu is rebuilt.
            canvas.pageData = new Object[]{heading, page, new int[]{0}};
            canvas.kind = 0;
        } else if (state == 3) {
            // The loader reports its progress on this gauge from 0 to 100, and paint reads its
            // value for the loading bar.
            final Gauge gauge = new Gauge(null, false, 100, 0);
            canvas.pageData = new Object[]{gauge};
            canvas.kind = 1;
            canvas.paused = false;
            // The level loads on a thread of its own while the canvas draws the loading bar.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (level < 0) {
                            RecordStore store = RecordStore.openRecordStore("s", false);
                            // Record 1 is the only record, written when a game still in progress
                            // is left.
                            byte[] data = store.getRecord(1);
                            store.closeRecordStore();
                            canvas.restoreState(data, gauge);
                        } else canvas.startLevel(level, gauge);
                        // Setting the canvas state to 2 ends the screen thread's loop and hands
                        // the canvas over to play.
                        state = 2;
                        canvas.state = 2;
                        canvas.showNotify();
                    } catch (Exception ex) {
                        // A save that cannot be read is dropped. Clearing busy then makes the
                        // screen thread rebuild the menu, now without Continue.
                        deleteSavedGame();
                        state = 1;
                        canvas.busy = false;
                    }
                }
            }).start();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            int selected = ((int[]) canvas.pageData[2])[0];
            String entry = page[selected];
            // Entries are compared with the glyph-coded labels, since page holds glyph code.
            if (entry.equals(labels[8])) {
                destroyApp(true);
                notifyDestroyed();
            } else if (entry.equals(labels[4]) || entry.equals(labels[5])) {
                canvas.soundOn = !canvas.soundOn;
                // The toggled entry is replaced in place, and the next paint shows the new label.
                page[selected] = labels[canvas.soundOn ? 4 : 5];
            } else if (entry.equals(labels[6]) || entry.equals(labels[7])) {
                vibrationOn = !vibrationOn;
                page[selected] = labels[vibrationOn ? 6 : 7];
            } else {
                // Continue gives -1 (restore the save), labels[2] gives level 0, and any other
                // entry, labels[3], gives level 1.
                level = entry.equals(labels[1]) ? -1 : entry.equals(labels[2]) ? 0 : 1;
                state = 3;
                // Clearing busy lets the screen thread call prepareScreen for state 3.
                canvas.busy = false;
            }
        } else if (command == canvas.exitCommand) {
            // Play is left: hideNotify stops the game thread and the music. A game still going
            // is saved into "s"; a finished one deletes it and may take the best score.
            canvas.hideNotify();
            // With the canvas back in state 1, the screen thread that showNotify starts keeps
            // running until play begins again.
            canvas.state = 1;
            boolean playing = canvas.isPlaying();
            // The old store is deleted before saving, so the new store holds just this record,
            // which is record 1 and is what restoring reads.
            deleteSavedGame();
            if (playing) try {
                byte[] data = canvas.serializeState();
                RecordStore store = RecordStore.openRecordStore("s", true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            canvas.unloadResources();
            state = 1;
            canvas.busy = false;
            // Only a finished game that beats ids[0] asks for a name. In every other case
            // showNotify restarts the screen thread to build the menu at once.
            if (!playing && canvas.score > ids[0]) {
                ids[0] = canvas.score;
                nameBox.setString("");
                Display.getDisplay(this).setCurrent(nameBox);
            } else canvas.showNotify();
        } else if (command == nameCommand) {
            texts[0] = nameBox.getString();
            encoded = false;
            // Showing the canvas again returns to the menu that was prepared while the name box
            // was up.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Deleting a store that does not exist throws, and that exception is ignored.
     */
    private static void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore("s");
        } catch (Exception ex) {
        }
    }
}
