// Stand-in for the family server (regions, login configuration, status, heartbeat, notes, recordings): an HTTP
// server on this machine that works from family-server.json, which ships beside this class on the class path.
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Family server on 127.0.0.1. Regions are served at /api/regions; each region's URL is this server plus the
 * region's path, under which Configuration, Status, Heartbeat, Notes and Recordings answer to Basic credentials.
 * Notes and recordings carry a sequence number (NoteId, ArchiveId); lastQuery=N returns those above N and the ids
 * removed after N.
 */
public class FamilyServer {
    public static final int PORT = 8765;
    public static final String DATA_FILE = "family-server.json";
    /** An MP4 file-type box: the few bytes served as every recording's video. */
    private static final byte[] VIDEO = ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes())
            .putInt(0x200).put("isommp41".getBytes()).array();

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JSONObject mData;
    private String mStatus;
    private final Table mNotes = new Table(NOTE_ID, NOTE_ID);
    private final Table mRecordings = new Table(ARCHIVE_ID, SESSION_ID);
    private final Map<String, String> mRelations = new HashMap<>();
    private final Map<String, Long> mHeartbeats = new HashMap<>();

    private static final String NOTE_ID = "NoteId", ARCHIVE_ID = "ArchiveId", SESSION_ID = "SessionId";

    /** Records of one kind, each numbered on arrival; removals are numbered from the same sequence. */
    private static class Table {
        final String mSequenceField, mIdField;
        final List<JSONObject> mRecords = new ArrayList<>();
        final List<Object[]> mRemoved = new ArrayList<>(); // {sequence, id}
        int mSequence;

        Table(String sequenceField, String idField) {
            mSequenceField = sequenceField;
            mIdField = idField;
        }

        JSONObject add(JSONObject record) throws JSONException {
            mRecords.add(record.put(mSequenceField, ++mSequence));
            return record;
        }

        void remove(Object id) throws JSONException {
            for (Iterator<JSONObject> it = mRecords.iterator(); it.hasNext(); ) {
                if (it.next().get(mIdField).equals(id)) {
                    it.remove();
                    mRemoved.add(new Object[] {++mSequence, id});
                }
            }
        }

        JSONObject updates(int lastQuery) throws JSONException {
            JSONArray add = new JSONArray(), remove = new JSONArray();
            for (JSONObject record : mRecords) {
                if (record.getInt(mSequenceField) > lastQuery) add.put(record);
            }
            for (Object[] removed : mRemoved) {
                if ((Integer) removed[0] > lastQuery) remove.put(removed[1]);
            }
            return new JSONObject().put("Add", add).put("Remove", remove);
        }
    }

    private FamilyServer(int port) throws IOException, JSONException {
        mBaseUrl = "http://127.0.0.1:" + port;
        try (InputStream in = FamilyServer.class.getResourceAsStream(DATA_FILE)) {
            mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mStatus = mData.getString("Status");
        JSONArray notes = mData.getJSONArray("Notes"), recordings = mData.getJSONArray("Recordings");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            addNote(note.getString("Author"), note.getString("Message"), note.getInt("CreateDate"));
        }
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.getJSONObject(i);
            addRecording(recording.getString("Author"), recording.getString("Description"),
                    recording.getInt("StartTime"));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Loads the data file and serves it on 127.0.0.1:port until stop. */
    public static FamilyServer start(int port) throws IOException {
        try {
            FamilyServer server = new FamilyServer(port);
            server.mServer.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("Invalid " + DATA_FILE, e);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The URL that R.string.server_base_url names: regions are at baseUrl() + "/api/regions". */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** Adds a note written now; returns its NoteId. */
    public synchronized int addNote(String author, String message) {
        return addNote(author, message, now());
    }

    public synchronized void removeNote(int noteId) {
        run(() -> mNotes.remove(noteId));
    }

    /** Adds a recording started now; returns its SessionId. */
    public synchronized String addRecording(String author, String description) {
        return addRecording(author, description, now());
    }

    public synchronized void removeRecording(String sessionId) {
        run(() -> mRecordings.remove(sessionId));
    }

    /** The camera's status word: "online", "privacy", "scheduledoffline", ... */
    public synchronized void setStatus(String status) {
        mStatus = status;
    }

    /** Time in ms of the user's last Heartbeat, 0 if none. */
    public synchronized long lastHeartbeat(String username) {
        return mHeartbeats.getOrDefault(username, 0L);
    }

    /** The relation sent with the user's last Configuration request, null if none. */
    public synchronized String relation(String username) {
        return mRelations.get(username);
    }

    private interface JSONAction { void run() throws JSONException; }

    private static void run(JSONAction action) {
        try {
            action.run();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private int addNote(String author, String message, int createDate) {
        JSONObject note = new JSONObject();
        run(() -> mNotes.add(note.put("CreateDate", createDate).put("Author", author).put("Message", message)
                .put("Created", date(createDate, TimeZone.getDefault()))
                .put("CreatedGMT", date(createDate, TimeZone.getTimeZone("GMT")))));
        return note.optInt(NOTE_ID);
    }

    private String addRecording(String author, String description, int startTime) {
        JSONObject recording = new JSONObject();
        run(() -> {
            mRecordings.add(recording);
            String sessionId = "recording-" + recording.getInt(ARCHIVE_ID);
            recording.put(SESSION_ID, sessionId)
                    .put("CameraId", mData.getJSONObject("Configuration").getInt("CameraId"))
                    .put("Started", date(startTime, TimeZone.getDefault())).put("StartTime", startTime)
                    .put("Status", "available").put("UserName", author).put("Author", author)
                    .put("Description", description).put("ArchiveUrl", mBaseUrl + "/media/" + sessionId + ".mp4");
        });
        return recording.optString(SESSION_ID);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.lastIndexOf('/');
        String resource = path.substring(slash + 1);
        try {
            if ("/api/regions".equals(path)) {
                send(exchange, 200, "application/json", regions().toString());
            } else if (path.startsWith("/media/")) {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, VIDEO.length);
                exchange.getResponseBody().write(VIDEO);
                exchange.close();
            } else if (find("Regions", "Path", path.substring(0, slash)) == null) {
                sendMessage(exchange, 404, "No such resource");
            } else {
                String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    sendMessage(exchange, 401, "Authorization has been denied");
                    return;
                }
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                int lastQuery = query.containsKey("lastQuery") ? Integer.parseInt(query.get("lastQuery")) : -1;
                String body;
                switch (resource) {
                    case "Configuration":
                        mRelations.put(user, query.get("relation"));
                        body = configuration(user).toString();
                        break;
                    case "Status":
                        body = JSONObject.quote(mStatus);
                        break;
                    case "Heartbeat":
                        mHeartbeats.put(user, System.currentTimeMillis());
                        body = new JSONObject().put("Received", now()).toString();
                        break;
                    case "Notes":
                        body = mNotes.updates(lastQuery).toString();
                        break;
                    case "Recordings":
                        body = mRecordings.updates(lastQuery).toString();
                        break;
                    default:
                        sendMessage(exchange, 404, "No such resource");
                        return;
                }
                send(exchange, 200, "application/json", body);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendMessage(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "application/json", "{\"Message\":" + JSONObject.quote(message) + "}");
    }

    private JSONArray regions() throws JSONException {
        JSONArray regions = mData.getJSONArray("Regions"), result = new JSONArray();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            result.put(new JSONObject().put("RegionName", region.getString("RegionName"))
                    .put("RegionUrl", mBaseUrl + region.getString("Path"))
                    .put("SupportEmail", region.getString("SupportEmail")));
        }
        return result;
    }

    /** The entry of the data file's list whose key holds value, else null. */
    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray entries = mData.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString(key).equals(value)) return entries.getJSONObject(i);
        }
        return null;
    }

    /** The user named by a Basic Authorization header whose password matches, else null. */
    private String user(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        JSONObject user = find("Users", "Username", credentials.split(":", 2)[0]);
        return user != null && credentials.equals(user.getString("Username") + ":" + user.getString("Password"))
                ? user.getString("Username") : null;
    }

    /** The shared configuration with the user's own values over it, logos drawn and the current status. */
    private JSONObject configuration(String username) throws JSONException, IOException {
        JSONObject config = new JSONObject(mData.getJSONObject("Configuration").toString());
        JSONObject own = find("Users", "Username", username).optJSONObject("Configuration");
        for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, own.get(key));
        }
        JSONObject logos = mData.getJSONObject("Logos");
        for (Iterator<String> keys = logos.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, png(Color.decode(logos.getString(key))));
        }
        return config.put("LastStatus", mStatus);
    }

    /** Base64 of a small PNG in one solid colour. */
    private static String png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) image.setRGB(i % 48, i / 48, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String date(int seconds, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(zone);
        return format.format(new Date(seconds * 1000L));
    }
}
