// Stand-in for the hub (accounts, host lists, bookmarks, saved commands, connect keys) and the relay
// to the remote hosts (StubHost), speaking the app's wire protocol (4-byte little-endian length,
// RC4-encrypted JSON) on 127.0.0.1.
// Written on its own, without the app's packet classes, so the protocol is checked from both sides.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** The same bytes as the app's Settings.INIT_ENCRYPTION_KEY (duplicated, not imported). */
    static final byte[] INIT_KEY = "q7Rv2LmX9pKd4Wz".getBytes(StandardCharsets.UTF_8);
    public static final String DEMO_EMAIL = "demo@example.com", DEMO_NAME = "demo", DEMO_PASSWORD = "demo";
    public static final String ALL_SERVICES = "Desktop,FileManager,WebCam,Processes,Voice,Media,Messenger,Power,Terminal";
    public static final String SOFTWARE_FILE = "pc-host-setup.zip";

    private final int mRequestedPort;
    private final List<File> mRoots = new ArrayList<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<Integer, StubHost> mHosts = new LinkedHashMap<>();
    private final Map<Integer, Account> mSessions = new ConcurrentHashMap<>();
    private final Map<String, StubHost> mConnectKeys = new ConcurrentHashMap<>();
    private final Set<Link> mLinks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mIds = new AtomicInteger(1000);
    private final SecureRandom mRandom = new SecureRandom();
    private ServerSocket mServerSocket;
    private HttpServer mHttp;
    private byte[] mSoftware;
    private volatile boolean mRunning;

    /** Port 0 = a free port. Serves the current folder until setRoots is called. */
    public StubServer(int port) {
        mRequestedPort = port;
        mRoots.add(new File("."));
        addAccount(DEMO_EMAIL, DEMO_NAME, DEMO_PASSWORD);
        addHost("office-pc", "office", true, ALL_SERVICES);
        addHost("home-laptop", "home", true, "Desktop,FileManager,WebCam,Voice,Messenger,Power");
        addHost("old-server", "server", false, "Desktop,FileManager,Terminal");
        Account demo = mAccounts.get(DEMO_EMAIL);
        for (StubHost host : mHosts.values()) demo.hosts.put(host.id, new Listing());
    }

    /** The folders the hosts serve as their drives (real folders of this machine). Call before start. */
    public synchronized void setRoots(File... roots) {
        mRoots.clear();
        mRoots.addAll(List.of(roots));
    }

    List<File> getRoots() {
        return mRoots;
    }

    public synchronized void addAccount(String email, String name, String password) {
        mAccounts.put(email.toLowerCase(), new Account(email, name, md5(password)));
    }

    /** A host of its own (listed by no account); services: comma-separated Service names. */
    public synchronized StubHost addHost(String name, String password, boolean online, String services) {
        StubHost host = new StubHost(this, mHosts.size() + 1, name, md5(password), online, List.of(services.split(",")));
        mHosts.put(host.id, host);
        if (mRunning) host.start();
        return host;
    }

    public synchronized StubHost getHost(String name) {
        for (StubHost host : mHosts.values()) if (host.name.equals(name)) return host;
        return null;
    }

    /** What the app last reported with License for this account (null = nothing yet). */
    public synchronized Boolean getLicenseActivated(String email) {
        Account account = mAccounts.get(email.toLowerCase());
        return account == null ? null : account.licenseActivated;
    }

    public synchronized void start() throws IOException {
        for (int i = 0; i < mRoots.size(); i++) mRoots.set(i, mRoots.get(i).getCanonicalFile());
        mServerSocket = new ServerSocket(mRequestedPort, 50, InetAddress.getLoopbackAddress());
        mRunning = true;
        for (StubHost host : mHosts.values()) host.start();
        mSoftware = makeSoftware();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/software/" + SOFTWARE_FILE, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, mSoftware.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mSoftware);
            }
        });
        mHttp.start();
        daemon(this::acceptLoop, "stub-hub-accept");
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public String getSoftwareUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/software/" + SOFTWARE_FILE;
    }

    public void stop() {
        List<StubHost> hosts;
        synchronized (this) {
            if (!mRunning) return;
            mRunning = false;
            hosts = new ArrayList<>(mHosts.values());
        }
        closeQuietly(mServerSocket);
        for (StubHost host : hosts) host.stop();
        for (Link link : mLinks) closeQuietly(link);
        mHttp.stop(0);
    }

    private void acceptLoop() {
        while (mRunning) {
            try {
                Socket socket = mServerSocket.accept();
                daemon(() -> serve(socket), "stub-hub-conn");
            } catch (IOException e) {
                if (mRunning) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        Link link;
        try {
            link = new Link(socket);
        } catch (IOException e) {
            closeQuietly(socket);
            return;
        }
        mLinks.add(link);
        HubConn conn = new HubConn(link);
        try {
            JsonObject packet;
            while ((packet = link.read()) != null) {
                if (num(packet, "packetType", -1) == 0x3A) { // ConnectToHost: this link now belongs to a host
                    StubHost host = mConnectKeys.get(str(packet, "key"));
                    if (host == null) {
                        link.send(error(ErrorCode.COMPUTER_NOT_AVAILABLE, "Unknown connect key"));
                        break;
                    }
                    mLinks.remove(link);
                    host.serve(link, str(packet, "key"));
                    break;
                }
                try {
                    conn.handle(packet);
                } catch (RuntimeException e) {
                    link.send(error(-1, "Bad packet " + packet + ": " + e));
                }
            }
        } catch (Exception e) {
            if (mRunning && !(e instanceof IOException)) e.printStackTrace();
        } finally {
            if (conn.account != null) mSessions.remove(conn.sessionId);
            mLinks.remove(link);
            closeQuietly(link);
        }
    }

    /** Error codes of the app's ErrorCodes that this server sends. */
    static final class ErrorCode {
        static final int INVALID_USERNAME_OR_PASSWORD = 1, UNABLE_TO_CHANGE_PASSWORD = 2, COMPUTER_NOT_AVAILABLE = 4,
                ALREADY_REGISTERED = 7, EMAIL_ALREADY_REGISTERED = 8, LOGIN_AND_EMAIL_ALREADY_REGISTERED = 9,
                INVALID_LOGIN = 10, INVALID_EMAIL = 11, COMPUTER_EXIST_IN_LIST = 12, FAILED_GET_SCREEN = 14, MICROPHONE_ERROR = 15, WEBCAM_ERROR = 16,
                INVALID_PC_ID_OR_PASSWORD = 20;
    }

    static final int INFORM_PASSWORD_CHANGED = 2;

    static final class Account {
        final String email;
        final String name;
        String md5;
        final Map<Integer, Listing> hosts = new LinkedHashMap<>();
        final Map<Integer, List<JsonObject>> bookmarks = new LinkedHashMap<>();
        final List<JsonObject> commands = new ArrayList<>();
        Boolean licenseActivated;

        Account(String email, String name, String md5) {
            this.email = email;
            this.name = name;
            this.md5 = md5;
        }
    }

    /** One host in one user's list: the user's own name, description and notify flag for it. */
    static final class Listing {
        String name, description;
        boolean notify;
    }

    /** One hub connection: sign in / sign up / restore, then the signed-in user's requests. */
    private final class HubConn {
        final Link link;
        Account account, restoring;
        int sessionId;

        HubConn(Link link) {
            this.link = link;
        }

        void handle(JsonObject p) throws IOException {
            int type = num(p, "packetType", -1);
            synchronized (StubServer.this) {
                switch (type) {
                    case 0x00: return; // KeepAlive
                    case 0x01: helloServer(p); return;
                    case 0x29: signUp(p); return;
                    case 0x2A: {
                        restoring = mAccounts.get(str(p, "email").toLowerCase());
                        link.send(restoring == null ? error(ErrorCode.INVALID_EMAIL, "Unknown e-mail")
                                : packet("NeedNewPassword", 0x06));
                        return;
                    }
                    case 0x2B: {
                        String password = str(p, "password");
                        Account target = restoring != null ? restoring : account;
                        if (target == null || password.isEmpty()) {
                            link.send(error(ErrorCode.UNABLE_TO_CHANGE_PASSWORD, "No password change was asked"));
                        } else {
                            target.md5 = md5(password);
                            restoring = null;
                            link.send(packet("Inform", 0x0E, "code", INFORM_PASSWORD_CHANGED, "text", "Password changed"));
                        }
                        return;
                    }
                    default:
                }
                if (account == null) {
                    link.send(error(-1, "Sign in first"));
                    return;
                }
                signedIn(type, p);
            }
        }

        private void helloServer(JsonObject p) throws IOException {
            String login = str(p, "email");
            Account found = null;
            for (Account a : mAccounts.values()) {
                if (a.email.equalsIgnoreCase(login) || a.name.equalsIgnoreCase(login)) found = a;
            }
            if (found == null || !found.md5.equalsIgnoreCase(str(p, "password"))) {
                link.send(error(ErrorCode.INVALID_USERNAME_OR_PASSWORD, "Wrong login or password"));
                return;
            }
            account = found;
            sessionId = mIds.incrementAndGet();
            mSessions.put(sessionId, found);
            link.send(packet("HelloUser", 0x02, "session_id", sessionId));
            // The MD5 as the app sent it (it matched, case aside), first 15 characters: the app's new key.
            link.key = str(p, "password").substring(0, 15).getBytes(StandardCharsets.UTF_8);
        }

        private void signUp(JsonObject p) throws IOException {
            String email = str(p, "email"), name = str(p, "name"), password = str(p, "password");
            boolean emailTaken = mAccounts.containsKey(email.toLowerCase()), nameTaken = false;
            for (Account a : mAccounts.values()) nameTaken |= a.name.equalsIgnoreCase(name);
            int code = emailTaken && nameTaken ? ErrorCode.LOGIN_AND_EMAIL_ALREADY_REGISTERED
                    : nameTaken ? ErrorCode.ALREADY_REGISTERED : emailTaken ? ErrorCode.EMAIL_ALREADY_REGISTERED
                    : !email.contains("@") ? ErrorCode.INVALID_EMAIL : name.isEmpty() ? ErrorCode.INVALID_LOGIN : 0;
            if (code != 0) {
                link.send(error(code, "Cannot sign up"));
                return;
            }
            mAccounts.put(email.toLowerCase(), new Account(email, name, password)); // the app sends the MD5 hex already
            link.send(packet("SingUpSuccess", 0x05, "need_activation", false));
        }

        private void signedIn(int type, JsonObject p) throws IOException {
            int hostId = num(p, "host_id", -1);
            Listing listing = account.hosts.get(hostId);
            switch (type) {
                case 0x3F: { // GetHostList
                    JsonArray hosts = new JsonArray();
                    for (Map.Entry<Integer, Listing> e : account.hosts.entrySet()) {
                        hosts.add(hostJson(mHosts.get(e.getKey()), e.getValue()));
                    }
                    link.send(packet("HostList", 0x04, "hosts", hosts));
                    return;
                }
                case 0x2D: { // AddHost
                    StubHost host = null;
                    for (StubHost h : mHosts.values()) {
                        if (h.name.equalsIgnoreCase(str(p, "name")) && h.md5.equalsIgnoreCase(str(p, "password"))) host = h;
                    }
                    if (host == null) {
                        link.send(error(ErrorCode.INVALID_PC_ID_OR_PASSWORD, "Wrong host name or password"));
                    } else if (account.hosts.containsKey(host.id)) {
                        link.send(error(ErrorCode.COMPUTER_EXIST_IN_LIST, "Host already listed"));
                    } else {
                        Listing added = new Listing();
                        added.description = str(p, "description");
                        account.hosts.put(host.id, added);
                        link.send(packet("HostItem", 0x07, "host", hostJson(host, added)));
                    }
                    return;
                }
                case 0x3C: { // License: recorded; it unlocks nothing
                    account.licenseActivated = p.has("activated") && p.get("activated").getAsBoolean();
                    return;
                }
                case 0x3B: link.send(packet("GCMIDSaved", 0x0D)); return; // UserGCMID: no pushes here
                case 0x39: terminalAction(p); return;
                case 0x42: bookmarksAction(p, hostId); return;
                default:
            }
            if (listing == null) {
                link.send(error(-1, "No such host in your list"));
                return;
            }
            StubHost host = mHosts.get(hostId);
            switch (type) {
                case 0x2E: // RemoveHost
                    account.hosts.remove(hostId);
                    account.bookmarks.remove(hostId);
                    link.send(packet("HostRemoved", 0x08, "host_id", hostId));
                    break;
                case 0x2F: // EditHost: its "name" field carries the host's description
                    if (p.has("name") && !p.get("name").isJsonNull()) listing.description = str(p, "name");
                    link.send(packet("HostItem", 0x07, "host", hostJson(host, listing)));
                    break;
                case 0x30: // SetHostNotify
                    listing.notify = !listing.notify;
                    link.send(packet("HostItem", 0x07, "host", hostJson(host, listing)));
                    break;
                case 0x2C: { // GetScreenPreview
                    int screen = num(p, "screen", 0);
                    if (!host.online || screen < 0 || screen >= StubHost.SCREENS.length) {
                        link.send(error(ErrorCode.COMPUTER_NOT_AVAILABLE, "Host is offline"));
                    } else {
                        link.send(packet("ScreenPreview", 0x09, "host_id", hostId, "screen", screen,
                                "data", host.preview(screen)));
                    }
                    break;
                }
                case 0x32: { // GetConnectKey
                    if (!host.online) {
                        link.send(error(ErrorCode.COMPUTER_NOT_AVAILABLE, "Host is offline"));
                        break;
                    }
                    byte[] bytes = new byte[16];
                    mRandom.nextBytes(bytes);
                    StringBuilder key = new StringBuilder();
                    for (byte b : bytes) key.append(String.format("%02x", b));
                    mConnectKeys.put(key.toString(), host);
                    link.send(packet("ConnectKey", 0x0A, "key", key.toString()));
                    break;
                }
                default:
                    link.send(error(-1, "Unknown request " + type));
            }
        }

        private void terminalAction(JsonObject p) throws IOException {
            String action = str(p, "action");
            if (action.equals("AddCommand")) {
                account.commands.add(obj("command_id", mIds.incrementAndGet(), "name", str(p, "name"),
                        "command", str(p, "command")));
            } else if (action.equals("RemoveCommand")) {
                int id = num(p, "command_id", -1);
                account.commands.removeIf(c -> c.get("command_id").getAsInt() == id);
            }
            JsonArray commands = new JsonArray();
            account.commands.forEach(commands::add);
            link.send(packet("TerminalCommands", 0x0C, "commands", commands));
        }

        private void bookmarksAction(JsonObject p, int hostId) throws IOException {
            String action = str(p, "action");
            if (action.equals("Remove")) {
                int id = num(p, "bookmark_id", -1);
                for (Map.Entry<Integer, List<JsonObject>> e : account.bookmarks.entrySet()) {
                    if (e.getValue().removeIf(b -> b.get("bookmark_id").getAsInt() == id)) hostId = e.getKey();
                }
            }
            if (!account.hosts.containsKey(hostId)) {
                link.send(error(-1, "No such host in your list"));
                return;
            }
            List<JsonObject> list = account.bookmarks.computeIfAbsent(hostId, k -> new ArrayList<>());
            if (action.equals("Add")) {
                list.add(obj("bookmark_id", mIds.incrementAndGet(), "path", str(p, "path"), "descr", str(p, "descr")));
            }
            JsonArray bookmarks = new JsonArray();
            list.forEach(bookmarks::add);
            link.send(packet("Bookmarks", 0x0B, "bookmarks", bookmarks));
        }
    }

    private JsonObject hostJson(StubHost host, Listing listing) {
        JsonArray services = new JsonArray();
        host.services.forEach(services::add);
        String description = listing.description == null || listing.description.isEmpty()
                ? "Stand-in host" : listing.description;
        return obj("host_id", host.id, "session_id", host.online ? 100 + host.id : -1, "status", host.online ? 1 : 0,
                "name", listing.name != null ? listing.name : host.name, "description", description,
                "app_version", "1.0", "ip_address", "127.0.0.1", "mac_address", host.mac,
                "local_ip_address", "127.0.0.1", "direct_port", getPort(), "notify", listing.notify ? 1 : 0,
                "busy", host.isBusy() ? 1 : 0, "services", services);
    }

    /** The PC software: a real zip of a read-me and some generated bytes. */
    private static byte[] makeSoftware() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Stand-in PC software served by the stand-in hub.\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("host.bin"));
            byte[] payload = new byte[48 * 1024];
            new Random(42).nextBytes(payload);
            zip.write(payload);
        }
        return bytes.toByteArray();
    }

    // ---- wire helpers shared with StubHost ----

    /** One framed, RC4-encrypted connection: 4-byte LE length, then RC4(key, UTF-8 JSON), fresh RC4 per frame. */
    static final class Link implements Closeable {
        private static final int MAX_FRAME = 64 * 1024 * 1024;
        final Socket socket;
        private final DataInputStream mIn;
        private final OutputStream mOut;
        volatile byte[] key = INIT_KEY;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            mIn = new DataInputStream(socket.getInputStream());
            mOut = socket.getOutputStream();
        }

        /** The next packet, or null at the end of the stream. */
        JsonObject read() throws IOException {
            byte[] header = new byte[4];
            try {
                mIn.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
            if (length < 0 || length > MAX_FRAME) throw new IOException("Bad frame length " + length);
            byte[] body = new byte[length];
            mIn.readFully(body);
            return JsonParser.parseString(new String(rc4(key, body), StandardCharsets.UTF_8)).getAsJsonObject();
        }

        synchronized void send(JsonObject packet) throws IOException {
            byte[] body = rc4(key, packet.toString().getBytes(StandardCharsets.UTF_8));
            byte[] frame = new byte[4 + body.length];
            for (int i = 0; i < 4; i++) frame[i] = (byte) (body.length >> (8 * i));
            System.arraycopy(body, 0, frame, 4, body.length);
            mOut.write(frame);
            mOut.flush();
        }

        boolean trySend(JsonObject packet) {
            try {
                send(packet);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static byte[] rc4(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object from name/value pairs; byte[] values become Base64 strings. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value == null) o.add(name, JsonNull.INSTANCE);
            else if (value instanceof JsonElement) o.add(name, (JsonElement) value);
            else if (value instanceof Number) o.addProperty(name, (Number) value);
            else if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
            else if (value instanceof byte[]) o.addProperty(name, Base64.getEncoder().encodeToString((byte[]) value));
            else o.addProperty(name, value.toString());
        }
        return o;
    }

    static JsonObject packet(String head, int type, Object... pairs) {
        JsonObject o = obj(pairs);
        o.addProperty("head", head);
        o.addProperty("packetType", type);
        return o;
    }

    static JsonObject error(int code, String text) {
        return packet("Error", 0x0F, "code", code, "text", text);
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String name, int fallback) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static byte[] bytes(JsonObject o, String name) {
        return Base64.getDecoder().decode(str(o, name));
    }

    static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
