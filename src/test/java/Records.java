import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The record server stand-in (stubs/RecordServer.java, run as the README says, in its own
 * process), the game started with its Record-Server property pointing at it, and the key
 * presses that reach the record screens.
 */
public final class Records {
    static final String LETTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static int port;
    private static Process server;

    /** Starts the stand-in on the port given (0 for a free one) and keeps the port it answers on. */
    static void startServer(int wanted) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecordServer.java", "" + wanted)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        server = p;
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Sends the stand-in a request, with the body given for a POST, and returns its answer. */
    static byte[] ask(String path, byte[] body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                answer.write(b);
            }
        }
        return answer.toByteArray();
    }

    /** Starts the game with a JAD whose Record-Server property is the stand-in's address. */
    static void startGame() throws Exception {
        File jad = new File("target/records.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("Record-Server: http://localhost:" + port + "\n");
        }
        Phone.start("--propertiesjad", jad.getPath());
    }

    static void key(int code) throws Exception {
        Phone.hold(code, 80);
    }

    /** From the title: "Chơi mới", then OK on the download question, to the keypad (state 32). */
    static void openKeypad() throws Exception {
        Phone.waitState(6, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitState(31, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitState(32, 3000);
    }

    /** On the keypad (state 32): types the code and submits it. */
    static void typeCode(String code) throws Exception {
        for (int i = 0; i <= code.length(); i++) {
            int cell = i == code.length() ? 38 : LETTERS.indexOf(code.charAt(i));
            cell += cell >= 30 && i < code.length() ? 2 : 0;
            while (Phone.num(Phone.game(), "keypadRow") != cell / 10) {
                key(Phone.DOWN);
            }
            while (Phone.num(Phone.game(), "keypadColumn") != cell % 10) {
                key(Phone.num(Phone.game(), "keypadColumn") < cell % 10 ? Phone.RIGHT : Phone.LEFT);
            }
            key(Phone.FIRE);
        }
    }

    /** From the start of a new game: to the forest's south-west corner, through its talk, to state 25. */
    static void walkToEndOfPart() throws Exception {
        Phone.hold(Phone.RIGHT, 300);
        Phone.hold(Phone.DOWN, 4000);
        Phone.waitState(7, 20000);
        while (Phone.num(Phone.hero(), "tileX") > 2) {
            Phone.hold(Phone.LEFT, 100);
        }
        long end = System.currentTimeMillis() + 60000;
        while (Phone.state() != 25 && System.currentTimeMillis() < end) {
            if ((Boolean) Phone.get("GameState", "dialogOpen")) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.hold(Phone.DOWN, 100);
            }
        }
        Phone.waitState(25, 1000);
    }
}
