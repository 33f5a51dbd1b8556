// Stand-in for the game's score table server, which this project cannot reach: it answers POST
// /servlet/TopScoreServlet/posttopscore on 127.0.0.1 and keeps the scores in memory.
// Run with: java stubs/TopScoreServer.java PORT
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TopScoreServer {
    private final Map<Integer, List<Integer>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/servlet/TopScoreServlet/posttopscore", new TopScoreServer()::post);
        server.start();
    }

    /** Body: int game, int score, modified-UTF name. Answer: the score's rank and the scores held, or -1 and -1. */
    private void post(HttpExchange exchange) throws IOException {
        int rank = -1;
        int count = -1;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            int game = in.readInt();
            int score = in.readInt();
            in.readUTF();
            synchronized (scores) {
                List<Integer> held = scores.computeIfAbsent(game, g -> new ArrayList<>());
                held.add(score);
                rank = 1;
                for (int other : held) if (other > score) rank++;
                count = held.size();
            }
        } catch (IOException ex) {
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(rank);
        out.writeInt(count);
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }
}
