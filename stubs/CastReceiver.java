// A stand-in for a Cast device (a Chromecast running the default media receiver), so that the
// program's cast path can be tried on this machine. It announces itself as `_googlecast._tcp` over
// mDNS on this machine's LAN address, takes CastV2 connections over TLS (a self-signed certificate
// made at start), keeps a receiver and a media state of its own, fetches the first bytes of every
// URL it is told to LOAD and logs each message and fetch. It decodes nothing and shows no picture.
//
//   java -cp 'target/lib/*' stubs/CastReceiver.java [--port 8009] [--name NAME] [--address LAN-IPv4]
//
// JmDNS (mDNS) and kotlinx.serialization (JSON) come from the program's target/lib.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CastReceiver {
    static final String NS = "urn:x-cast:com.google.cast.";
    static final String HEARTBEAT = NS + "tp.heartbeat", RECEIVER = NS + "receiver", MEDIA = NS + "media";
    static final String MEDIA_APP = "CC1AD845"; // the default media receiver

    /** One CastMessage: protobuf fields 2, 3, 4 and 6. */
    record Msg(String source, String destination, String namespace, String payload) {}

    // The device's state, shared by all connections. `app` is the running application or null.
    static JsonObject app;
    static int launches, mediaSessionId;
    static JsonElement media = JsonNull.INSTANCE;
    static String playerState = "IDLE";
    static double volume = 1.0, position;
    static long since;
    static boolean muted;

    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) flags.put(args[i], args[i + 1]);
        int port = Integer.parseInt(flags.getOrDefault("--port", "8009"));
        String name = flags.getOrDefault("--name", "Stand-in receiver");
        InetAddress address = flags.containsKey("--address") ? InetAddress.getByName(flags.get("--address")) : lanAddress();
        SSLServerSocket server = listen(address, port);
        JmDNS dns = JmDNS.create(address, "cast-stand-in");
        // Only the fn TXT key is announced here; a real Cast device's record also carries others,
        // such as id and md.
        dns.registerService(ServiceInfo.create("_googlecast._tcp.local.", "Stand-in-" + port, port, 0, 0, Map.of("fn", name)));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { dns.unregisterAllServices(); closeQuietly(dns); }));
        log("\"" + name + "\" announced as _googlecast._tcp on " + address.getHostAddress() + ", TLS on port " + port + "; Ctrl-C stops");
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s), "cast-" + s.getPort()).start();
        }
    }

    /** The first IPv4 address of an up, non-loopback, multicast interface (mDNS discovery skips loopback). */
    static InetAddress lanAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() || !ni.supportsMulticast()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) if (a instanceof Inet4Address) return a;
        }
        throw new IOException("no LAN address; give --address");
    }

    /** A TLS server socket with a fresh self-signed certificate (made by the JDK's keytool). */
    static SSLServerSocket listen(InetAddress address, int port) throws Exception {
        Path dir = Files.createTempDirectory("cast-stand-in");
        Path file = dir.resolve("receiver.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "stand-in",
            "-alias", "receiver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=Cast receiver stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(file)) { store.load(in, password); }
        Files.delete(file);
        Files.delete(dir);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 0, address);
    }

    /** Reads framed messages (4-byte big-endian length + CastMessage) and writes each answer back. */
    static void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        log("connection from " + peer);
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Msg m = decode(frame);
                log("<- " + m.source() + " > " + m.destination() + " " + m.namespace().replace(NS, "") + " " + m.payload());
                JsonObject answer = answer(m.namespace(), m.destination(), (JsonObject) Json.Default.parseToJsonElement(m.payload()));
                if (answer == null) continue;
                // Answers go back only to the sender of each request; a real receiver also sends
                // unsolicited status messages when its state changes.
                Msg r = new Msg(m.destination(), m.source(), m.namespace(), answer.toString());
                log("-> " + r.destination() + " " + r.namespace().replace(NS, "") + " " + r.payload());
                byte[] bytes = encode(r);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (EOFException e) {
            log("connection from " + peer + " closed");
        } catch (Exception e) {
            log("connection from " + peer + " ended: " + e);
        }
    }

    /** The answer to [p] sent on [namespace] to [to], or null when the message takes none. */
    static synchronized JsonObject answer(String namespace, String to, JsonObject p) {
        String type = str(p.get("type"));
        Object id = p.get("requestId") == null ? 0 : p.get("requestId");
        switch (namespace) {
            case HEARTBEAT:
                // Here PINGs are only answered, never sent, whereas a real device also pings the
                // sender.
                return "PING".equals(type) ? obj("type", "PONG") : null;
            case RECEIVER:
                switch (String.valueOf(type)) {
                    case "LAUNCH" -> {
                        // Only the default media receiver can be launched here; a real device
                        // launches other registered apps too.
                        if (!MEDIA_APP.equals(str(p.get("appId")))) return obj("type", "LAUNCH_ERROR", "requestId", id, "reason", "NOT_FOUND");
                        app = obj("appId", MEDIA_APP, "displayName", "Default Media Receiver", "sessionId", UUID.randomUUID().toString(),
                            "transportId", "web-" + ++launches, "namespaces", List.of(obj("name", MEDIA)), "statusText", "Ready To Cast");
                        setMedia("IDLE", JsonNull.INSTANCE);
                    }
                    case "STOP" -> {
                        if (app != null && (p.get("sessionId") == null || str(app.get("sessionId")).equals(str(p.get("sessionId"))))) {
                            app = null;
                            setMedia("IDLE", JsonNull.INSTANCE);
                        }
                    }
                    case "SET_VOLUME" -> {
                        JsonObject v = (JsonObject) p.get("volume");
                        if (v.get("level") != null) volume = Math.max(0, Math.min(1, Double.parseDouble(str(v.get("level")))));
                        if (v.get("muted") != null) muted = Boolean.parseBoolean(str(v.get("muted")));
                    }
                    case "GET_STATUS" -> { }
                    default -> { return null; }
                }
                return obj("type", "RECEIVER_STATUS", "requestId", id, "status", obj("applications", app == null ? List.of() : List.of(app),
                    "volume", obj("level", volume, "muted", muted)));
            case MEDIA:
                if (app == null || !to.equals(str(app.get("transportId")))) return obj("type", "INVALID_REQUEST", "requestId", id, "reason", "INVALID_COMMAND");
                switch (String.valueOf(type)) {
                    case "LOAD" -> {
                        JsonObject m = (JsonObject) p.get("media");
                        if (!fetch(str(m.get("contentId")))) return obj("type", "LOAD_FAILED", "requestId", id);
                        mediaSessionId++;
                        setMedia("false".equals(str(p.get("autoplay"))) ? "PAUSED" : "PLAYING", m);
                        if (p.get("currentTime") != null) position = Double.parseDouble(str(p.get("currentTime")));
                    }
                    case "PLAY", "PAUSE", "STOP" -> {
                        if (playerState.equals("IDLE") || !String.valueOf(mediaSessionId).equals(str(p.get("mediaSessionId"))))
                            return obj("type", "INVALID_REQUEST", "requestId", id, "reason", "INVALID_MEDIA_SESSION_ID");
                        setMedia(type.equals("PLAY") ? "PLAYING" : type.equals("PAUSE") ? "PAUSED" : "IDLE", media);
                    }
                    case "GET_STATUS" -> { }
                    default -> { return obj("type", "INVALID_REQUEST", "requestId", id, "reason", "INVALID_COMMAND"); }
                }
                List<JsonObject> status = media == JsonNull.INSTANCE ? List.of() : List.of(obj("mediaSessionId", mediaSessionId,
                    "playbackRate", 1, "playerState", playerState, "currentTime", position(), "supportedMediaCommands", 15,
                    "volume", obj("level", volume, "muted", muted), "media", media));
                return obj("type", "MEDIA_STATUS", "requestId", id, "status", status);
            default:
                // Other namespaces, tp.deviceauth among them, get no answer here, while a real
                // device answers a device-auth challenge.
                return null; // tp.connection: CONNECT and CLOSE take no answer
        }
    }

    /** Sets the player state and the media (JsonNull: none); the position runs on while PLAYING. */
    static void setMedia(String state, JsonElement loaded) {
        position = loaded == media ? position() : 0;
        since = System.currentTimeMillis();
        playerState = state;
        media = loaded;
    }

    static double position() {
        // The position grows without bound while PLAYING; a real receiver stops at the media's end
        // and reports IDLE with an idleReason of FINISHED.
        return playerState.equals("PLAYING") ? position + (System.currentTimeMillis() - since) / 1000.0 : position;
    }

    /** Fetches the first bytes of [url] as a receiver would start to; false when that fails. */
    static boolean fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "Cast-receiver-stand-in/1.0");
            c.setRequestProperty("Range", "bytes=0-");
            c.setConnectTimeout(5_000);
            c.setReadTimeout(10_000);
            log("fetch GET " + url + " request headers " + c.getRequestProperties());
            int code = c.getResponseCode();
            Map<String, List<String>> headers = new LinkedHashMap<>(c.getHeaderFields());
            headers.remove(null);
            log("fetch answer " + code + " " + headers);
            if (code >= 400) return false;
            byte[] head = c.getInputStream().readNBytes(4096);
            c.disconnect(); // a live stream never ends; the first bytes are enough
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < Math.min(48, head.length); i++) text.append(head[i] >= 32 && head[i] < 127 ? (char) head[i] : '.');
            log("fetch read " + head.length + " bytes, starting \"" + text + "\"");
            return head.length > 0;
        } catch (IOException | IllegalArgumentException e) {
            log("fetch of " + url + " failed: " + e);
            return false;
        }
    }

    static String str(JsonElement e) {
        return e instanceof JsonPrimitive p ? p.getContent() : null;
    }

    /** A JSON object from key/value pairs; values are JSON elements, strings, numbers, booleans or lists. */
    static JsonObject obj(Object... pairs) {
        Map<String, JsonElement> o = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], json(pairs[i + 1]));
        return new JsonObject(o);
    }

    static JsonElement json(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof List<?> l) { List<JsonElement> a = new ArrayList<>(); l.forEach(x -> a.add(json(x))); return new JsonArray(a); }
        if (v instanceof Number n) return JsonElementKt.JsonPrimitive(n);
        if (v instanceof Boolean b) return JsonElementKt.JsonPrimitive(b);
        return JsonElementKt.JsonPrimitive((String) v);
    }

    /** Fields 1 (protocol version 0), 2 source, 3 destination, 4 namespace, 5 (payload type 0: string), 6 payload. */
    static byte[] encode(Msg m) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1 << 3); o.write(0);
        field(o, 2, m.source()); field(o, 3, m.destination()); field(o, 4, m.namespace());
        o.write(5 << 3); o.write(0);
        field(o, 6, m.payload());
        return o.toByteArray();
    }

    static void field(ByteArrayOutputStream o, int number, String value) {
        byte[] b = value.getBytes(UTF_8);
        o.write(number << 3 | 2);
        int n = b.length;
        for (; n >= 0x80; n >>>= 7) o.write(n & 0x7f | 0x80);
        o.write(n);
        o.writeBytes(b);
    }

    static Msg decode(byte[] d) throws IOException {
        String[] f = {"", "", "", "", "", "", ""};
        int[] pos = {0};
        while (pos[0] < d.length) {
            long tag = varint(d, pos);
            switch ((int) tag & 7) {
                case 0 -> varint(d, pos);
                case 1 -> pos[0] += 8;
                case 5 -> pos[0] += 4;
                case 2 -> {
                    int len = (int) varint(d, pos);
                    if (len < 0 || pos[0] + len > d.length) throw new IOException("bad length");
                    if (tag >>> 3 < f.length) f[(int) (tag >>> 3)] = new String(d, pos[0], len, UTF_8);
                    pos[0] += len;
                }
                default -> throw new IOException("bad wire type");
            }
        }
        return new Msg(f[2], f[3], f[4], f[6]);
    }

    static long varint(byte[] d, int[] pos) throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= d.length) throw new IOException("truncated varint");
            int b = d[pos[0]++] & 0xff;
            v |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return v;
        }
        throw new IOException("varint too long");
    }

    static void closeQuietly(AutoCloseable c) {
        try { c.close(); } catch (Exception ignored) { }
    }

    static void log(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }
}
