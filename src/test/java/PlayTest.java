/*
 * Plays both modes on the shared MIDlet: it lays known boards and places the cursor by setting
 * private game fields through Harness, then presses keys and waits for the result. The grid is a
 * 60-cell int array read in place, six cells to a row from the top, with -1 for an empty cell.
 * Checks wait until gameState is back to 1 before reading it. backToMenu runs after each test and
 * leaves play if the canvas is still in state 2, so the next test starts from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play in both difficulties, with the rules it rests on, and sound and vibration. */
public class PlayTest {
    private final DanceGameCanvas canvas = Harness.canvas;

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @After
    public void backToMenu() {
        if (canvas.state == 2) Harness.leave();
    }

    private static int gameInt(String name) {
        return (Integer) Harness.get(name);
    }

    /**
     * Only places the cursor, without pressing a key, so no turn happens.
     */
    private static void placeCursor(int row, int col) {
        Harness.set("pieceRow", row);
        Harness.set("leftCol", col);
    }

    @Test
    public void refillGameStartsFromTheMenuAndAnswersKeys() {
        Harness.play(0);
        int[] board = Harness.plainBoard();
        Harness.lay(board);
        // The cursor starts at row 4, left column 1. RIGHT moves it to column 2, and 8 moves it
        // down to row 5.
        assertEquals(4, gameInt("pieceRow"));
        assertEquals(1, gameInt("leftCol"));
        Harness.key(canvas.getKeyCode(Canvas.RIGHT));
        Harness.waitFor(() -> gameInt("leftCol") == 2);
        Harness.key('8');
        Harness.waitFor(() -> gameInt("pieceRow") == 5);

        // 1 turns the left block clockwise.
        Harness.key('1');
        int[] grid = (int[]) Harness.get("grid");
        Harness.waitFor(() -> grid[32] != board[32] && gameInt("gameState") == 1);
        // Blocks are 2 by 2, so at row 5, column 2 the left block is cells 32, 33, 38 and 39.
        // Turning clockwise moves 38 to 32, 32 to 33, 33 to 39 and 39 to 38, while 34 in the right
        // block stays.
        assertEquals(board[38], grid[32]);
        assertEquals(board[32], grid[33]);
        assertEquals(board[39], grid[38]);
        assertEquals(board[33], grid[39]);
        assertEquals(board[34], grid[34]);
    }

    @Test
    public void starAndHashTurnBothBlocksOppositeWays() {
        Harness.play(0);
        int[] board = Harness.plainBoard();
        Harness.lay(board);
        placeCursor(4, 1);
        int[] grid = (int[]) Harness.get("grid");
        Harness.key('*');
        // At row 4, column 1 the blocks are cells 25, 26, 31, 32 and 27, 28, 33, 34. The * key
        // turns both clockwise, bringing 31 to 25 and 33 to 27, and # turns them back.
        Harness.waitFor(() -> grid[25] == board[31] && grid[27] == board[33] && gameInt("gameState") == 1);
        Harness.key('#');
        Harness.waitFor(() -> grid[25] == board[25] && gameInt("gameState") == 1);
        // After this pause a repeated turn would show, so the grid must match the laid board
        // exactly.
        Harness.sleep(400);
        assertArrayEquals("one key press turns the blocks once", board, grid);
    }

    @Test
    public void threeAlikeClearAndScoreTheTopRowRefillsAndEveryFiveClearsRaiseTheLevel() {
        Harness.play(0);
        int[] grid = (int[]) Harness.get("grid");
        while (gameInt("clearCount") < 5) {
            // Turning the left block at row 4 brings a third 7 into row 4.
            int[] board = Harness.plainBoard();
            // Row 4 starts at cell 24. Turning cells 25, 26, 31 and 32 moves 31 to 25 and 25 to
            // 26, which gives 7 in cells 24, 25 and 26.
            board[24] = 7;
            board[25] = 7;
            board[31] = 7;
            Harness.lay(board);
            placeCursor(4, 1);
            int clears = gameInt("clearCount");
            int score = canvas.score;
            int level = gameInt("levelNumber");
            Harness.key('1');
            Harness.waitFor(() -> gameInt("clearCount") > clears && gameInt("gameState") == 1);
            // Each clear is worth at least 100 times one more than the level, so 100 at level 0.
            assertTrue(canvas.score >= score + 100 * (level + 1));
            for (int cell = 0; cell < 60; cell++) assertTrue("refilled and settled", grid[cell] >= 0 && grid[cell] < 8);
        }
        // Level follows clears divided by five; for example, 5 clears give level 1.
        assertEquals(gameInt("clearCount") / 5, gameInt("levelNumber"));
    }

    @Test
    public void risingGameStartsHalfEmptyPushesARowWhenTheMovesRunOutAndEndsOnAFilledTopCell() throws Exception {
        Harness.play(1);
        int[] grid = (int[]) Harness.get("grid");
        // Cells 0 to 29, the top five rows, start empty and the rest start filled.
        for (int cell = 0; cell < 60; cell++) assertEquals(cell < 30, grid[cell] == -1);
        // The third argument makes this a double comparison with a tolerance of one, so any value
        // from 19 to 21 passes.
        assertEquals(20, gameInt("movesLeft"), 1);

        int[] board = Harness.plainBoard();
        for (int cell = 0; cell < 6; cell++) board[cell] = -1;
        Harness.lay(board);
        // Running out of the last move pushes a row, which shows as level 1, a filled top row and
        // about 19 moves again.
        Harness.setStill("movesLeft", 1);
        Harness.waitFor(() -> gameInt("levelNumber") == 1);
        for (int cell = 0; cell < 6; cell++) assertNotEquals(-1, grid[cell]);
        assertEquals(19, gameInt("movesLeft"), 1);

        // A pushed row may have scored; no new best is taken here.
        Harness.midlet.ids[0] = 9999999;
        Harness.lay(Harness.plainBoard());
        Harness.pause();
        // updateGame is private, so it is called by reflection, one frame per call, while the game
        // is paused.
        Method frame = DanceGameCanvas.class.getDeclaredMethod("updateGame");
        frame.setAccessible(true);
        // The top cell of column 0 stays filled. The game ends even where a tile pushed into
        // columns 1..5 matches the two alike below it; the row is pushed until one does.
        boolean matched = false;
        while (!matched) {
            // Each round empties the top cells of columns 1 to 5 and puts two equal tiles, col +
            // 2, in the two cells below them, so a pushed tile of that value makes three. The top
            // cell of column 0 stays filled, and state 4 is expected every round.
            for (int col = 1; col < 6; col++) {
                grid[col] = -1;
                grid[col + 6] = grid[col + 12] = col + 2;
            }
            Harness.set("gameState", 1);
            Harness.set("movesLeft", 1);
            Harness.set("moveCountdownMs", 1000);
            frame.invoke(canvas);
            assertEquals(4, gameInt("gameState"));
            // A cell with bit 0x100 set counts as matched, and rounds repeat until one is.
            for (int cell : grid) matched |= cell != -1 && (cell & 0x100) > 0;
        }
        Harness.key('0');
        assertFalse(canvas.isPlaying());
        Harness.setStill("stateTimer", 15990);
        Harness.waitFor(Harness::inMenu);
    }

    @Test
    public void framesWithNoTimeBetweenThemLeaveThePlayfieldPaintable() throws Exception {
        Harness.play(0);
        Harness.waitFor(() -> gameInt("trailOffset") > 100);
        Harness.pause();
        Method frame = DanceGameCanvas.class.getDeclaredMethod("updateGame");
        frame.setAccessible(true);
        // Runs 64 frames with no time between them. Painting after them must not throw, and
        // trailOffset must grow again after key 0.
        Harness.set("frameDelta", 0);
        for (int count = 0; count < 64; count++) frame.invoke(canvas);
        canvas.paint(Image.createImage(176, 220).getGraphics());
        int trail = gameInt("trailOffset");
        Harness.key('0');
        Harness.waitFor(() -> gameInt("trailOffset") > trail);
    }

    @Test
    public void createImageReadsThePaletteAndIndexZeroIsTransparentUnderFlagMinus61() {
        byte[] data = {0, 12, 0, 2, 0, 1, -61, 2, 0, 0, 0, (byte) 255, 0, 0, 0, 1};
        int[] rgb = new int[2];
        DialogCanvas.createImage(data).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xffff0000, rgb[1]);
        // Only byte 6 changes, from -61 to 67, and index 0 then reads as opaque black.
        data[6] = 67;
        Image opaque = DialogCanvas.createImage(data);
        opaque.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xff000000, rgb[0]);
    }

    @Test
    public void theSwitchesTurnSoundAndVibrationAndTheMusicPlaysOnlyInPlayWithSoundOn() {
        // Each switch label names the current setting: choosing Sound: on turns sound off, and the
        // entry then reads Sound: off.
        Harness.choose(Harness.text("Sound: on"));
        assertFalse(canvas.soundOn);
        Harness.choose(Harness.text("Vibration: on"));
        assertFalse(Harness.midlet.vibrationOn);
        Harness.choose(Harness.text("Vibration: off"));
        assertTrue(Harness.midlet.vibrationOn);
        Harness.play(0);
        Harness.sleep(300);
        assertFalse(Harness.musicPlaying());
        Harness.leave();

        Harness.choose(Harness.text("Sound: off"));
        assertTrue(canvas.soundOn);
        Harness.play(0);
        Harness.waitFor(Harness::musicPlaying);
        Harness.leave();
        assertFalse(Harness.musicPlaying());
    }
}
