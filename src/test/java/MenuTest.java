/*
 * Drives the one running MIDlet through Harness and checks, in name order, the main menu page, the
 * text helpers it draws with, and the exit entry. All three tests share the started MIDlet and
 * canvas, so their order matters: exit has to come last, because after it the MIDlet is no longer
 * current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start and menu, with the text rules they rest on, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Runs once, and every test then reads the same Harness.midlet and Harness.canvas.
     */
    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void a_menuShowsItsEntriesAndTheSelectionMoves() {
        PuzzleDecks midlet = Harness.midlet;
        DanceGameCanvas canvas = Harness.canvas;
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        // The menu page is an array: index 0 holds the heading, 1 the entry labels, and 2 a
        // one-element int array with the selected entry.
        assertEquals(midlet.heading, canvas.pageData[0]);
        assertEquals(Harness.text("Dance puzzle"), midlet.heading);
        String[] expected = {Harness.text("Refill game"), Harness.text("Rising game"), Harness.text("Sound: on"), Harness.text("Vibration: on"),
            Harness.text("Score table"), Harness.text("Exit")};
        assertArrayEquals(expected, (String[]) canvas.pageData[1]);

        // This array is kept by reference, so it changes in place as keys move the selection.
        int[] selected = (int[]) canvas.pageData[2];
        assertEquals(0, selected[0]);
        // Trace: the selection goes from 0 down to 1 and down to 2, then up to 1, up to 0, and up
        // again to the last index, 5.
        Harness.key(canvas.getKeyCode(Canvas.DOWN));
        Harness.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(2, selected[0]);
        Harness.key(canvas.getKeyCode(Canvas.UP));
        assertEquals(1, selected[0]);
        Harness.key(canvas.getKeyCode(Canvas.UP));
        Harness.key(canvas.getKeyCode(Canvas.UP));
        assertEquals("up from the first entry wraps to the last", expected.length - 1, selected[0]);
        // Steps down once so the selection does not stay on the last entry, Exit.
        Harness.key(canvas.getKeyCode(Canvas.DOWN));
    }

    @Test
    public void b_textWrapsAtTheWidthAndFillsPlaceholders() {
        DanceGameCanvas canvas = Harness.canvas;
        String sep = Harness.midlet.separator;
        String two = Harness.text("dance away");
        // At exactly the text's width both words fit on one line. One pixel narrower, the text
        // breaks at the space, with the MIDlet's separator as the line break.
        assertEquals(two, canvas.wrapText(two, canvas.textWidth(two)));
        assertEquals(Harness.text("dance") + sep + Harness.text("away"), canvas.wrapText(two, canvas.textWidth(two) - 1));
        // A word wider than the line keeps a line of its own, and given breaks stay.
        assertEquals(Harness.text("a") + sep + Harness.text("everything") + sep + Harness.text("b c"),
                canvas.wrapText(Harness.text("a everything") + sep + Harness.text("b c"), canvas.textWidth(Harness.text("b c"))));
        // Two lines measure two line heights plus one lineGap between them, with no gap after the
        // last line.
        assertEquals(canvas.textHeight(Harness.text("a")) * 2 + Harness.midlet.lineGap, canvas.measureText(Harness.text("a") + sep + Harness.text("b")));

        String placeholder = Harness.text("#0");
        // Every occurrence of the placeholder is filled, so both become 12.
        assertEquals(Harness.text("12 of 12"), DialogCanvas.formatMessage(Harness.text("#0 of #0"), placeholder, Harness.text("12")));
        assertEquals(Harness.text("9070"), canvas.toDigits("9070", Harness.midlet.numberStrings));
        assertEquals("a character with no glyph is left out", Harness.text("ab"), Harness.text("a\u00e9b"));
    }

    @Test
    public void c_exitEndsTheMidlet() {
        // Exit is picked by its label, and the wait ends once MIDletBridge reports another current
        // MIDlet.
        Harness.choose(Harness.text("Exit"));
        Harness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Harness.midlet);
        assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
