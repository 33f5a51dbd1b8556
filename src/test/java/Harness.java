import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in MicroEmulator (one a JVM) and plays it through its keys. */
class Harness {
    static PuzzleDecks midlet;
    static DanceGameCanvas canvas;

    static void start() {
        // MicroEmulator runs one MIDlet a JVM, so all tests share this one.
        if (midlet != null) return;
        // Record stores live in memory, so no saved game outlasts the run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PuzzleDecks"});
        midlet = (PuzzleDecks) MIDletBridge.getCurrentMIDlet();
        canvas = (DanceGameCanvas) midlet.canvas;
        waitFor(Harness::inMenu);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The menu is built, and the thread of any game that was left or ended has ended too. */
    static boolean inMenu() {
        Object[] page = canvas.pageData;
        // busy true shows the screen thread took the request, and the identity check shows the
        // menu drawn is the latest built; length 3 rules out loading and dialog pages.
        return midlet.state == 1 && canvas.state == 1 && canvas.busy && canvas.kind == 0 && page != null && page.length == 3 && page[1] == midlet.page
                && gameStopped();
    }

    static boolean gameStopped() {
        Thread game = (Thread) get("gameThread");
        return game == null || !game.isAlive();
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    static String text(String plain) {
        return canvas.mapText(plain, midlet.charMap);
    }

    /** Moves the menu's selection to the entry and presses FIRE. */
    static void choose(String entry) {
        int index = java.util.Arrays.asList(midlet.page).indexOf(entry);
        if (index < 0) throw new AssertionError("no menu entry " + entry);
        while (((int[]) canvas.pageData[2])[0] != index) key(canvas.getKeyCode(Canvas.DOWN));
        key(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Starts a new game of the difficulty and waits until it plays. */
    static void play(int difficulty) {
        // labels[2] starts difficulty 0 and labels[3] difficulty 1, as commandAction picks them.
        choose(midlet.labels[2 + difficulty]);
        waitForPlay();
    }

    /** Waits until the board has settled and the game thread runs its frames. */
    static void waitForPlay() {
        waitFor(() -> canvas.state == 2 && (Integer) get("gameState") == 1 && ((Thread) get("gameThread")).isAlive());
        // A changing waveTime shows that frames are running, not just that the thread exists.
        int wave = (Integer) get("waveTime");
        waitFor(() -> (Integer) get("waveTime") != wave);
    }

    static void leave() {
        // -6 is the canvas's left soft key, which leaves only a game still going.
        key(-6);
        waitFor(Harness::inMenu);
    }

    static boolean saved() {
        try {
            RecordStore.openRecordStore("s", false).closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static boolean musicPlaying() {
        for (Object player : (Object[]) get("musicPlayers")) {
            if (player != null && ((Player) player).getState() == Player.STARTED) return true;
        }
        return false;
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Pauses the MIDlet and waits until the game thread has stopped. */
    static void pause() {
        midlet.pauseApp();
        waitFor(Harness::gameStopped);
    }

    /** Sets a field the game thread changes each frame, with that thread stopped by a pause. */
    static void setStill(String name, Object value) {
        pause();
        set(name, value);
        // Any key resumes a paused game.
        key('0');
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Only fields declared on DanceGameCanvas are found; public inherited ones such as score
        // are used directly.
        Field field = DanceGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A board with no two alike neighbours: kind (col + 2 * row) % 6. */
    static int[] plainBoard() {
        int[] grid = new int[60];
        // Cell 7, row 1 column 1, gets (1 + 2) % 6 = 3; a right neighbour differs by 1 and the one
        // below by 2, so no neighbours match.
        for (int cell = 0; cell < 60; cell++) grid[cell] = (cell % 6 + 2 * (cell / 6)) % 6;
        return grid;
    }

    /** Lays the board into the running game once it has settled. */
    static void lay(int[] board) {
        waitFor(() -> (Integer) get("gameState") == 1);
        // Copied into the live array, so the game sees the change.
        System.arraycopy(board, 0, (int[]) get("grid"), 0, 60);
    }
}
