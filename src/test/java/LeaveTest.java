/*
 * Checks leaving and continuing a game, recovery from a save that cannot be read, pausing, and the
 * end of a game with a new best score. All of it runs against the one MIDlet that Harness starts
 * in MicroEmulator with an in-memory record store. Because the tests share that MIDlet and store,
 * each one ends by leaving play and waiting for the menu, and the next begins from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Leave and continue, pause, and game over. */
public class LeaveTest {
    /**
     * JUnit runs the BeforeClass method before it builds any test instance, so these fields
     * already see the started MIDlet.
     */
    private final PuzzleDecks midlet = Harness.midlet;
    private final DanceGameCanvas canvas = Harness.canvas;

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void leavingSavesTheGameAndContinueRestoresIt() throws Exception {
        Harness.play(1);
        // The level and score are set to values a fresh game would not have, so the restore is
        // checked against them.
        Harness.set("levelNumber", 3);
        canvas.score = 4200;
        int[] grid = ((int[]) Harness.get("grid")).clone();
        Harness.leave();
        assertTrue(Harness.saved());
        // When a save exists, Continue is the first menu entry.
        assertEquals(Harness.text("Continue"), midlet.page[0]);

        Harness.choose(Harness.text("Continue"));
        Harness.waitForPlay();
        assertArrayEquals(grid, (int[]) Harness.get("grid"));
        assertEquals(4200, canvas.score);
        assertEquals(3, Harness.get("levelNumber"));
        assertEquals(1, Harness.get("difficulty"));
        Harness.leave();
    }

    @Test
    public void aSavedGameThatCannotBeReadIsDeletedAndTheMenuStays() throws Exception {
        RecordStore store = RecordStore.openRecordStore("s", true);
        // Three bytes that restoreState cannot read, so continuing must fail.
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        // Clearing busy makes the screen thread rebuild the menu, which now finds the store and
        // offers Continue.
        canvas.busy = false;
        Harness.waitFor(() -> Harness.inMenu() && midlet.page[0].equals(Harness.text("Continue")));
        Harness.choose(Harness.text("Continue"));
        // The failed load deletes the store and returns to a menu without Continue.
        Harness.waitFor(() -> Harness.inMenu() && !midlet.page[0].equals(Harness.text("Continue")));
        assertFalse(Harness.saved());
        Harness.play(0);
        Harness.leave();
    }

    @Test
    public void pauseFreezesTheGameAndAKeyResumesIt() {
        Harness.play(0);
        // It waits for running waves and music so that the freeze can be seen.
        Harness.waitFor(() -> (Integer) Harness.get("waveTime") > 0);
        Harness.waitFor(Harness::musicPlaying);
        Harness.pause();
        assertTrue(canvas.paused);
        assertFalse(Harness.musicPlaying());
        int frozen = (Integer) Harness.get("waveTime");
        Harness.sleep(300);
        assertEquals(frozen, Harness.get("waveTime"));
        // Any key resumes a paused game, not only a particular one.
        Harness.key('5');
        assertFalse(canvas.paused);
        Harness.waitFor(() -> (Integer) Harness.get("waveTime") > frozen);
        Harness.leave();
    }

    @Test
    public void anEndedGameShowsItsResultsTakesTheNameOfANewBestAndDropsTheSavedGame() throws Exception {
        Harness.play(0);
        Harness.leave();
        assertTrue(Harness.saved());
        // The ended game is a continued one, so the test can check that its save is dropped.
        Harness.choose(Harness.text("Continue"));
        Harness.waitForPlay();
        // A best of 100 and a score of 700 make this game a new best.
        midlet.ids[0] = 100;
        canvas.score = 700;
        Harness.setStill("movesLeft", 1);
        Harness.waitFor(() -> (Integer) Harness.get("gameState") == 4);

        // The results come a line at a time.
        Harness.setStill("stateTimer", 4990);
        Harness.waitFor(() -> Harness.text("Results").equals(Harness.get("messageText")));
        Harness.setStill("stateTimer", 6990);
        Harness.waitFor(() -> ((String) Harness.get("messageText")).endsWith(Harness.text("Score: 700")));
        Harness.setStill("stateTimer", 15990);

        Display display = Display.getDisplay(midlet);
        Harness.waitFor(() -> display.getCurrent() instanceof TextBox);
        midlet.pauseApp();
        // startApp does nothing on a second call, so the name box stays current.
        midlet.startApp();
        Harness.sleep(300);
        assertTrue("a resumed MIDlet keeps the name box", display.getCurrent() instanceof TextBox);
        ((TextBox) display.getCurrent()).setString("Ann");
        // nameCommand is private and is reached by reflection.
        Field name = BaseScreen.class.getDeclaredField("nameCommand");
        name.setAccessible(true);
        midlet.commandAction((Command) name.get(midlet), display.getCurrent());
        Harness.waitFor(Harness::inMenu);
        assertEquals(700, midlet.ids[0]);
        assertEquals("Ann", midlet.texts[0]);
        assertFalse(midlet.encoded);
        // The save was deleted on leaving, and a finished game is not saved again.
        assertFalse(Harness.saved());
    }
}
