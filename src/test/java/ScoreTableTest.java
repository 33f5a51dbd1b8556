import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score table pages post the best score to the server's stand-in. */
public class ScoreTableTest {
    private final PuzzleDecks midlet = Harness.midlet;
    private final DanceGameCanvas canvas = Harness.canvas;
    private static int serverPort;

    @BeforeClass
    public static void start() throws Exception {
        // The free port is closed again before the server binds it.
        serverPort = freePort();
        TopScoreServer.main(new String[] {String.valueOf(serverPort)});
        // Requests leave through this proxy host, while proxyPort is set for each post.
        System.setProperty("http.proxyHost", "127.0.0.1");
        Harness.start();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Reads a private int field of the midlet, and any reflection failure fails the test.
     */
    private int field(String name) {
        try {
            Field field = PuzzleDecks.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Integer) field.get(midlet);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits for the page that the stage builds, in place of the page shown before, and returns it. */
    private Object[] waitForStage(int stage, Object[] before) {
        // Comparing pageData by reference to before skips the page already on screen.
        Harness.waitFor(() -> field("stage") == stage && midlet.state == 12 && canvas.kind == 10 && canvas.pageData != before);
        return canvas.pageData;
    }

    /** Opens the score table, posts and waits for the answer page, returning its stage. */
    private int post(int port) throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(port));
        Object[] menu = canvas.pageData;
        Harness.choose(Harness.text("Score table"));
        Object[] first = waitForStage(0, menu);
        Harness.key(canvas.getKeyCode(Canvas.FIRE));
        Object[] waiting = waitForStage(1, first);
        // The waiting page's first entry has no action.
        assertNull("the waiting page has nothing to press", ((Object[][]) waiting[3])[0][1]);
        // The stage is read once it is past 1, and then its page is awaited.
        Harness.waitFor(() -> field("stage") > 1);
        int stage = field("stage");
        waitForStage(stage, waiting);
        Harness.key(-6);
        Harness.waitFor(Harness::inMenu);
        return stage;
    }

    private void assertRank(int best, String name, int rank, int count) throws Exception {
        midlet.ids[0] = best;
        midlet.texts[0] = name;
        midlet.encoded = false;
        assertEquals(2, post(serverPort));
        assertEquals(rank, field("firstScore"));
        assertEquals(count, field("secondScore"));
    }

    @Test
    public void twoPostedScoresGetTheirRanks() throws Exception {
        // The server ranks a score as one plus the held scores above it: 500 alone is 1 of 1, and
        // 300 after it is 2 of 2.
        assertRank(500, "Ann", 1, 1);
        assertRank(300, "Bo", 2, 2);
    }

    @Test
    public void anUnreachableServerAFailureAnswerOrANameWithoutGlyphsShowTheErrorPage() throws Exception {
        // A port that was just freed has no listener, so the post fails.
        assertEquals(3, post(freePort()));

        // Answers with status 200 but with rank and count both -1.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
            out.writeInt(-1);
            out.writeInt(-1);
            exchange.close();
        });
        failing.start();
        assertEquals(3, post(failing.getAddress().getPort()));
        failing.stop(0);

        // A name with a character outside the glyph set also ends on stage 3.
        midlet.texts[0] = "J\u00f6rg";
        midlet.encoded = false;
        assertEquals(3, post(serverPort));
    }

    @Test
    public void backOnTheFirstPageReturnsToTheMenu() throws Exception {
        Object[] menu = canvas.pageData;
        Harness.choose(Harness.text("Score table"));
        waitForStage(0, menu);
        // Key -7 on the first page leaves without posting.
        Harness.key(-7);
        Harness.waitFor(Harness::inMenu);
    }
}
