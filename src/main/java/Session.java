import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * One exchange with the record server, whose address is the MIDlet property Record-Server
 * (http://localhost:8710 when it is not set).
 *  - Upload, when payload holds a record as the session starts: POST <server>/records with the
 *    record as the body; the server answers with the record's 10-character code, kept in password.
 *  - Download otherwise: GET <server>/records/<recordId>; the server answers with the record kept
 *    under that code. The record waits in record, and its player id in savedId, until a new party
 *    takes it (applyRecord).
 * start returns at once; the exchange runs on its own thread and ends with GameState.sessionResult 1
 * on success or 2 on failure. The session keeps what it sends, so it can be started again.
 */
public final class Session implements Runnable {
    public static byte[] payload;
    public static String recordId;
    public static String password;
    public static int savedId;
    // a downloaded record that the next new party takes
    public static byte[] record;
    private static volatile boolean busy;
    // what this session sends: the record to upload, or else the code to download
    private boolean taken;
    private byte[] upload;
    private String code;

    public static boolean isBusy() {
        return busy;
    }

    public void start() {
        // the report starts at 0, waiting, whatever an earlier session left there
        GameState.sessionResult = 0;
        if (!taken) {
            taken = true;
            upload = payload;
            payload = null;
            code = recordId;
        }
        busy = true;
        new Thread(this).start();
    }

    public void run() {
        int result = 2;
        HttpConnection http = null;
        try {
            String server = GameState.midlet.getAppProperty("Record-Server");
            if (server == null) {
                server = "http://localhost:8710";
            }
            if (upload != null) {
                http = (HttpConnection) Connector.open(server + "/records");
                http.setRequestMethod(HttpConnection.POST);
                http.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = http.openOutputStream();
                out.write(upload);
                out.close();
                if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                    String answer = new String(readAll(http));
                    if (answer.length() == 10) {
                        password = answer;
                        result = 1;
                    }
                }
            } else {
                http = (HttpConnection) Connector.open(server + "/records/" + code);
                if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                    byte[] data = readAll(http);
                    savedId = new DataInputStream(new ByteArrayInputStream(data)).readInt();
                    record = data;
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (http != null) {
            try {
                http.close();
            } catch (IOException e) {
            }
        }
        busy = false;
        GameState.sessionResult = result;
    }

    private static byte[] readAll(HttpConnection http) throws IOException {
        InputStream in = http.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Gives a new party the downloaded record, once, when GameState.recordDownloaded says the new game
     * was given one: the player id, the members' stats, skills and equipment and the tables. The
     * members start with full HP and MP.
     */
    public static void applyRecord(Flags hero, Flags second, Flags third) {
        if (!GameState.recordDownloaded || record == null) {
            return;
        }
        try {
            DataTable.readRecord(new DataInputStream(new ByteArrayInputStream(record)), hero, second, third);
        } catch (IOException e) {
            e.printStackTrace();
        }
        record = null;
        Flags[] party = {hero, second, third};
        for (int i = 0; i < party.length; i++) {
            party[i].hp = party[i].maxHp;
            party[i].mp = (short) party[i].calcMaxMp();
        }
    }
}
