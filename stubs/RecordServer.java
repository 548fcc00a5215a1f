/*
 * Stand-in for the game's record server, to try the record upload and download on this machine.
 * Start it with the JDK's source launcher (JDK 11 or later):  java stubs/RecordServer.java [port]
 * (port 8710 when not given; 0 takes a free one). It prints the address it answers on.
 *   POST /records         keeps the body, a record, under a new random 10-character code of 0-9
 *                         and A-Z and answers with the code;
 *   GET  /records/<code>  answers with the record kept under that code, or 404.
 * Records are kept in memory until the server stops.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecordServer {
    private static final String LETTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Map<String, byte[]> records = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8710;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/records", RecordServer::answer);
        server.start();
        System.out.println("Record server on http://localhost:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        byte[] body;
        if (method.equals("POST") && path.equals("/records")) {
            byte[] record = exchange.getRequestBody().readAllBytes();
            String code;
            do {
                StringBuilder letters = new StringBuilder();
                for (int i = 0; i < 10; i++) {
                    letters.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
                }
                code = letters.toString();
            } while (records.putIfAbsent(code, record) != null);
            body = code.getBytes(StandardCharsets.US_ASCII);
        } else if (method.equals("GET") && path.startsWith("/records/")) {
            body = records.get(path.substring("/records/".length()));
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } else {
            status = 405;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
