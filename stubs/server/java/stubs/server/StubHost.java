// Stand-in for a remote host (the PC the app controls), reached through the stand-in hub (StubServer):
// it draws its screens and webcam frames, generates microphone audio, serves real folders of this machine,
// lists and ends only the child processes it started itself, runs terminal lines with sh (bounded),
// and records the input, messages and power actions it receives without acting on the machine.
package stubs.server;

import static stubs.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class StubHost {
    static final int[][] SCREENS = {{800, 600}, {640, 480}};
    static final String[] CAMS = {"Stub camera 1", "Stub camera 2"};
    static final String[] MICS = {"Stub microphone"};
    private static final int CHUNK = 32 * 1024, OUTPUT_CAP = 64 * 1024, TERMINAL_SECONDS = 10;

    final StubServer server;
    final int id;
    final String name, md5, mac;
    final boolean online;
    final List<String> services;
    private final Set<Conn> mConns = ConcurrentHashMap.newKeySet();
    private final List<Process> mChildren = new ArrayList<>();
    private Thread mShutdownHook;
    // What the host received, drawn on its screen and read back by tests.
    private int mCursorX = 400, mCursorY = 300, mActiveScreen, mWheel, mModifiers, mAudioFrames, mCamFrames;
    private boolean mShiftDown, mInputBlocked;
    private final StringBuilder mTyped = new StringBuilder();
    private final List<String> mInput = new ArrayList<>(), mPowerActions = new ArrayList<>(), mMessages = new ArrayList<>();
    private final List<int[]> mClicks = new ArrayList<>();

    StubHost(StubServer server, int id, String name, String md5, boolean online, List<String> services) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.md5 = md5;
        this.online = online;
        this.services = services;
        this.mac = String.format("02:00:00:00:00:%02X", id);
    }

    public synchronized Point getCursor() {
        return new Point(mCursorX, mCursorY);
    }

    /** The text typed so far (chars, and letters, digits, space, Enter and Backspace as keys). */
    public synchronized String getTypedText() {
        return mTyped.toString();
    }

    /** Every mouse and keyboard action received, e.g. "LeftDown 10,20", "KeyDown 65", "Char a". */
    public synchronized List<String> getInputEvents() {
        return new ArrayList<>(mInput);
    }

    public synchronized List<String> getPowerActions() {
        return new ArrayList<>(mPowerActions);
    }

    public synchronized List<String> getReceivedMessages() {
        return new ArrayList<>(mMessages);
    }

    public synchronized int getReceivedAudioFrames() {
        return mAudioFrames;
    }

    /** The check rect the connected client last asked for, or null. */
    public Rectangle getCheckRect() {
        for (Conn conn : mConns) return conn.mRect;
        return null;
    }

    /** The frame quality the connected client last asked for (75 until it asks), or -1. */
    public int getQuality() {
        for (Conn conn : mConns) return conn.mQuality;
        return -1;
    }

    boolean isBusy() {
        return !mConns.isEmpty();
    }

    synchronized void start() {
        if (!online || !services.contains("Processes") || !mChildren.isEmpty()) return;
        for (int i = 0; i < 2; i++) {
            try {
                mChildren.add(new ProcessBuilder("sleep", "600").start());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mShutdownHook = new Thread(() -> mChildren.forEach(Process::destroy));
        Runtime.getRuntime().addShutdownHook(mShutdownHook);
    }

    void stop() {
        for (Conn conn : mConns) {
            conn.link.trySend(packet("DisconnectSuccess", 0x45));
            closeQuietly(conn.link);
        }
        synchronized (this) {
            mChildren.forEach(Process::destroy);
            mChildren.clear();
            try {
                if (mShutdownHook != null) Runtime.getRuntime().removeShutdownHook(mShutdownHook);
            } catch (IllegalStateException shuttingDown) {
            }
            mShutdownHook = null;
        }
    }

    /** Serves a relayed connection that presented a valid connect key, on the caller's thread. */
    void serve(StubServer.Link link, String key) throws IOException {
        link.send(packet("ConnectToHostSuccess", 0x14));
        link.key = key.getBytes(StandardCharsets.UTF_8);
        Conn conn = new Conn(link);
        mConns.add(conn);
        try {
            JsonObject packet;
            while ((packet = link.read()) != null) {
                try {
                    conn.handle(packet);
                } catch (RuntimeException | IOException e) { // a bad request or a file error, not the link
                    if (!link.trySend(error(-1, "Failed " + packet.get("head") + ": " + e))) throw e;
                }
            }
        } finally {
            mConns.remove(conn);
            conn.close();
        }
    }

    // ---- drawing ----

    synchronized BufferedImage render(int screen) {
        int w = SCREENS[screen][0], h = SCREENS[screen][1];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(screen == 0 ? new Color(0x1E3A5F) : new Color(0x2E5E3A));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        g.drawString(name + " - screen " + (screen + 1) + " (" + w + "x" + h + ")", 10, 20);
        if (screen == mActiveScreen) {
            String typed = mTyped.toString().replace('\n', '|');
            g.drawString("Typed: " + typed.substring(Math.max(0, typed.length() - 70)), 10, 44);
            g.drawString("Last input: " + (mInput.isEmpty() ? "-" : mInput.get(mInput.size() - 1)), 10, 64);
            g.drawString(String.format("Cursor %d,%d  wheel %d  modifiers %d  input blocked %b",
                    mCursorX, mCursorY, mWheel, mModifiers, mInputBlocked), 10, 84);
            for (int[] click : mClicks) {
                g.setColor(click[2] == 0 ? Color.RED : Color.CYAN);
                g.drawOval(click[0] - 8, click[1] - 8, 16, 16);
            }
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[] {mCursorX, mCursorX, mCursorX + 11}, new int[] {mCursorY, mCursorY + 16, mCursorY + 11}, 3);
        }
        g.dispose();
        return image;
    }

    byte[] preview(int screen) {
        return png(scale(render(screen), 200));
    }

    private synchronized BufferedImage camFrame(int cam, int frame) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(cam == 0 ? new Color(0x603020) : new Color(0x402060));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.YELLOW);
        g.fillRect((frame * 8) % 300, 150, 20, 20);
        g.setColor(Color.WHITE);
        g.drawString(CAMS[cam] + "  frame " + frame, 10, 20);
        g.dispose();
        return image;
    }

    static BufferedImage scale(BufferedImage source, int max) {
        double f = Math.min(1.0, (double) max / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, (int) (source.getWidth() * f)), h = Math.max(1, (int) (source.getHeight() * f));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] jpeg(BufferedImage image, int quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    // ---- input ----

    private synchronized void mouse(String action, int x, int y) {
        int[] size = SCREENS[mActiveScreen];
        switch (action) {
            case "Move":
                mCursorX = Math.max(0, Math.min(size[0] - 1, x));
                mCursorY = Math.max(0, Math.min(size[1] - 1, y));
                break;
            case "LeftDown": case "RightDown":
                mClicks.add(new int[] {mCursorX, mCursorY, action.equals("LeftDown") ? 0 : 1});
                if (mClicks.size() > 20) mClicks.remove(0);
                break;
            case "WheelUp": mWheel++; break;
            case "WheelDown": mWheel--; break;
            default:
        }
        record(action + " " + mCursorX + "," + mCursorY);
    }

    private synchronized void keyboard(String action, int key, String ch) {
        switch (action) {
            case "Char": mTyped.append(ch); break;
            case "ModDown": mModifiers |= key; break;
            case "ModUp": mModifiers &= ~key; break;
            case "KeyUp": if (key == 0x10) mShiftDown = false; break;
            case "KeyDown": case "KeyPress":
                boolean shift = mShiftDown || (mModifiers & 0x04) != 0;
                if (key == 0x10) mShiftDown = action.equals("KeyDown");
                else if (key == 0x08 && mTyped.length() > 0) mTyped.setLength(mTyped.length() - 1);
                else if (key == 0x0D) mTyped.append('\n');
                else if (key == 0x20 || (key >= 0x30 && key <= 0x39)) mTyped.append((char) key);
                else if (key >= 0x41 && key <= 0x5A) mTyped.append(shift ? (char) key : Character.toLowerCase((char) key));
                break;
            default:
        }
        record(action + " " + (action.equals("Char") ? ch : String.valueOf(key)));
    }

    private void record(String event) {
        mInput.add(event);
    }

    // ---- one client connection ----

    private final class Conn {
        final StubServer.Link link;
        final ExecutorService mTerminal = Executors.newSingleThreadExecutor();
        final Set<Integer> mCams = ConcurrentHashMap.newKeySet();
        volatile int mScreen, mQuality = 75;
        volatile Rectangle mRect;
        volatile boolean mStreaming, mMic, mCancel;
        Thread mScreenThread, mMicThread, mDownload;
        OutputStream mUpload;
        File mUploadFile;
        long mUploadSize, mUploaded;

        Conn(StubServer.Link link) {
            this.link = link;
        }

        void handle(JsonObject p) throws IOException {
            String action = str(p, "action");
            switch (num(p, "packetType", -1)) {
                case 0x00: break; // KeepAlive
                case 0x12: screen(action, p); break;
                case 0x36: mouse(action, num(p, "x", 0), num(p, "y", 0)); break;
                case 0x37: keyboard(action, num(p, "key", 0), str(p, "char")); break;
                case 0x38:
                    synchronized (StubHost.this) {
                        mInputBlocked = p.get("block").getAsBoolean();
                        record("BlockInput " + mInputBlocked);
                    }
                    break;
                case 0x43: synchronized (StubHost.this) { record("CtrlAltDel"); } break;
                case 0x34: webCam(action, num(p, "cam", 0)); break;
                case 0x35: audio(action, num(p, "device", 0)); break;
                case 0x20: synchronized (StubHost.this) { if (bytes(p, "data").length > 0) mAudioFrames++; } break;
                case 0x33: process(action, str(p, "name")); break;
                case 0x27:
                    synchronized (StubHost.this) { mMessages.add(str(p, "text")); }
                    link.send(packet("MessageData", 0x27, "text", "Received: " + str(p, "text"), "name", name));
                    break;
                case 0x31: synchronized (StubHost.this) { mPowerActions.add(action); } break;
                case 0x41: {
                    JsonArray drives = new JsonArray();
                    for (File root : server.getRoots()) {
                        drives.add(obj("driveType", "Fixed", "name", root.getPath(), "size", root.getTotalSpace(),
                                "freeSize", root.getUsableSpace()));
                    }
                    link.send(packet("DrivesList", 0x1C, "drives", drives));
                    break;
                }
                case 0x40: list(str(p, "path")); break;
                case 0x15: file(action, str(p, "path")); break;
                case 0x1A: stopDownload(); link.send(packet("DownloadCanceled", 0x1B)); break;
                case 0x3D: {
                    closeUpload(true);
                    File target = inRoots(str(p, "path"));
                    if (target == null || !target.getParentFile().isDirectory()) {
                        link.send(error(-1, "Cannot write " + str(p, "path")));
                        break;
                    }
                    mUpload = new FileOutputStream(target);
                    mUploadFile = target;
                    mUploadSize = p.get("size").getAsLong();
                    mUploaded = 0;
                    if (mUploadSize <= 0) closeUpload(false);
                    break;
                }
                case 0x17: {
                    if (mUpload == null) {
                        link.send(error(-1, "No upload was announced"));
                        break;
                    }
                    byte[] data = bytes(p, "data");
                    mUpload.write(data);
                    mUploaded += data.length;
                    if (mUploaded >= mUploadSize) closeUpload(false);
                    break;
                }
                case 0x3E: closeUpload(true); break;
                case 0x28: {
                    String line = str(p, "data");
                    mTerminal.execute(() -> link.trySend(packet("TerminalData", 0x28, "data", run(line))));
                    break;
                }
                default: link.send(error(-1, "Unknown request " + p.get("packetType")));
            }
        }

        private void screen(String action, JsonObject p) throws IOException {
            int screen = num(p, "screen", 0);
            switch (action) {
                case "GetScreens": {
                    JsonArray names = new JsonArray();
                    for (int i = 0; i < SCREENS.length; i++) names.add("Screen " + (i + 1) + " (" + SCREENS[i][0] + "x" + SCREENS[i][1] + ")");
                    link.send(packet("ScreenList", 0x23, "screens", names));
                    break;
                }
                case "GetPreview":
                    if (screen < 0 || screen >= SCREENS.length) link.send(error(ErrorCode.FAILED_GET_SCREEN, "No screen " + screen));
                    else link.send(packet("ScreenPreview", 0x09, "host_id", id, "screen", screen, "data", preview(screen)));
                    break;
                case "GetScreenshot":
                    link.send(packet("Screenshot", 0x24, "data", png(render(mScreen))));
                    break;
                case "Start": {
                    if (screen < 0 || screen >= SCREENS.length) {
                        link.send(error(ErrorCode.FAILED_GET_SCREEN, "No screen " + screen));
                        break;
                    }
                    stopStreaming();
                    synchronized (StubHost.this) {
                        mActiveScreen = screen;
                    }
                    mScreen = screen;
                    BufferedImage sent = render(screen);
                    link.send(packet("ScreenFullBitmap", 0x10, "screen", screen, "data", jpeg(sent, mQuality)));
                    mStreaming = true;
                    mScreenThread = daemon(() -> streamRegions(sent), "stub-host-screen");
                    break;
                }
                case "Stop": stopStreaming(); break;
                case "SetQuality": mQuality = Math.max(1, Math.min(100, num(p, "quality", 75))); break;
                case "SetRect":
                    mRect = new Rectangle(num(p, "x", 0), num(p, "y", 0), num(p, "width", 0), num(p, "height", 0));
                    break;
                default: link.send(error(-1, "Unknown screen action " + action));
            }
        }

        /** Every ~100 ms: the bounding box of what changed inside the check rect since the last frame sent. */
        private void streamRegions(BufferedImage sent) {
            int w = sent.getWidth(), h = sent.getHeight();
            while (mStreaming) {
                if (!sleep(100)) return;
                BufferedImage now = render(mScreen);
                Rectangle r = mRect == null ? new Rectangle(0, 0, w, h) : mRect.intersection(new Rectangle(0, 0, w, h));
                if (r.isEmpty()) continue;
                int[] a = now.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
                int[] b = sent.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
                for (int i = 0; i < a.length; i++) {
                    if (a[i] != b[i]) {
                        int x = i % r.width, y = i / r.width;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
                if (maxX < 0) continue;
                int x = r.x + minX, y = r.y + minY, rw = maxX - minX + 1, rh = maxY - minY + 1;
                BufferedImage region = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_RGB);
                int[] pixels = now.getRGB(x, y, rw, rh, null, 0, rw);
                region.setRGB(0, 0, rw, rh, pixels, 0, rw);
                sent.setRGB(x, y, rw, rh, pixels, 0, rw);
                if (!mStreaming || !link.trySend(packet("ScreenRegionBitmap", 0x11, "x", x, "y", y, "data", jpeg(region, mQuality)))) return;
            }
        }

        private void stopStreaming() {
            mStreaming = false;
            join(mScreenThread);
        }

        private void webCam(String action, int cam) throws IOException {
            if (!action.equals("GetList") && (cam < 0 || cam >= CAMS.length)) {
                link.send(error(ErrorCode.WEBCAM_ERROR, "No camera " + cam));
                return;
            }
            switch (action) {
                case "GetList": link.send(packet("WebCamList", 0x1F, "cams", array(CAMS))); break;
                case "GetPreview": link.send(packet("WebCamPreview", 0x1E, "cam", cam, "data", png(scale(camFrame(cam, 0), 160)))); break;
                case "Start": mCams.add(cam); break;
                case "Stop": mCams.remove(cam); break;
                case "GetFrame":
                    if (!mCams.contains(cam)) {
                        link.send(error(ErrorCode.WEBCAM_ERROR, "Camera " + cam + " is not started"));
                        break;
                    }
                    int frame;
                    synchronized (StubHost.this) {
                        frame = ++mCamFrames;
                    }
                    link.send(packet("WebCamFrame", 0x1D, "cam", cam, "data", jpeg(camFrame(cam, frame), 75)));
                    break;
                default: link.send(error(-1, "Unknown webcam action " + action));
            }
        }

        private void audio(String action, int device) throws IOException {
            switch (action) {
                case "GetList": link.send(packet("AudioDevicesList", 0x21, "devices", array(MICS))); break;
                case "Start":
                    if (device < 0 || device >= MICS.length) {
                        link.send(error(ErrorCode.MICROPHONE_ERROR, "No microphone " + device));
                        break;
                    }
                    stopMic();
                    mMic = true;
                    mMicThread = daemon(this::streamTone, "stub-host-mic");
                    break;
                case "Stop": stopMic(); break;
                default: link.send(error(-1, "Unknown audio action " + action));
            }
        }

        /** A 440 Hz tone, PCM 16-bit LE mono 8000 Hz, 800 samples (100 ms) per AudioFrame. */
        private void streamTone() {
            long sample = 0;
            while (mMic) {
                byte[] data = new byte[1600];
                for (int i = 0; i < 800; i++, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                    data[2 * i] = (byte) v;
                    data[2 * i + 1] = (byte) (v >> 8);
                }
                if (!link.trySend(packet("AudioFrame", 0x20, "data", data)) || !sleep(100)) return;
            }
        }

        private void stopMic() {
            mMic = false;
            join(mMicThread);
        }

        private void process(String action, String processName) throws IOException {
            synchronized (StubHost.this) {
                if (action.equals("Terminate")) {
                    boolean found = false;
                    for (Process child : mChildren) {
                        if (child.isAlive() && processName(child).equals(processName)) {
                            found = true;
                            child.destroy();
                            try {
                                child.waitFor(2, TimeUnit.SECONDS);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    if (!found) link.send(error(-1, "No process " + processName));
                    return;
                }
                JsonArray processes = new JsonArray();
                for (Process child : mChildren) {
                    if (child.isAlive()) {
                        processes.add(obj("name", processName(child), "path", child.info().command().orElse("sleep")));
                    }
                }
                link.send(packet("ProcessList", 0x26, "processes", processes));
            }
        }

        private String processName(Process child) {
            return new File(child.info().command().orElse("sleep")).getName();
        }

        /** The canonical file for a path inside one of the served roots, else null. */
        private File inRoots(String path) throws IOException {
            if (path.isEmpty()) return null;
            File file = new File(path).getCanonicalFile();
            for (File root : server.getRoots()) {
                if (file.toPath().startsWith(root.toPath())) return file;
            }
            return null;
        }

        private File[] sorted(File dir) {
            File[] children = dir.listFiles();
            if (children == null) return new File[0];
            Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase()));
            return children;
        }

        private void list(String path) throws IOException {
            File dir = inRoots(path);
            if (dir == null || !dir.isDirectory()) {
                link.send(error(-1, "Not a shared folder: " + path));
                return;
            }
            JsonArray objects = new JsonArray();
            for (File f : sorted(dir)) {
                String fileName = f.getName();
                int dot = fileName.lastIndexOf('.');
                objects.add(obj("type", f.isDirectory() ? "Folder" : "File", "fileName", fileName,
                        "fullName", new File(path, fileName).getPath(), "size", f.isDirectory() ? 0 : f.length(),
                        "extention", f.isDirectory() || dot <= 0 ? "" : fileName.substring(dot)));
            }
            link.send(packet("FileSystemObjects", 0x13, "path", path, "objects", objects));
        }

        private void file(String action, String path) throws IOException {
            File f = inRoots(path);
            if (f == null) {
                link.send(error(-1, "Outside the shared folders: " + path));
                return;
            }
            switch (action) {
                case "CreateDirectory":
                    if (!f.mkdir() && !f.isDirectory()) link.send(error(-1, "Cannot create " + path));
                    else list(path.substring(0, path.lastIndexOf('/')));
                    break;
                case "GetThumbnail": {
                    BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
                    if (image == null) link.send(error(-1, "Not an image: " + path));
                    else link.send(packet("FileThumbnail", 0x16, "path", path, "data", png(scale(image, 128))));
                    break;
                }
                case "DownloadFile": case "DownloadFolder": {
                    boolean folder = action.equals("DownloadFolder");
                    if (folder ? !f.isDirectory() : !f.isFile()) {
                        link.send(error(-1, "Cannot download " + path));
                        break;
                    }
                    stopDownload();
                    mCancel = false;
                    mDownload = daemon(() -> {
                        try {
                            if (!folder) {
                                sendFile(f);
                            } else if (link.trySend(packet("DirectorySize", 0x18, "size", folderSize(f))) && sendTree(f, f.getName())) {
                                link.send(packet("DirectoryEnd", 0x19));
                            }
                        } catch (IOException ignored) {
                        }
                    }, "stub-host-download");
                    break;
                }
                default: link.send(error(-1, "Unknown file action " + action));
            }
        }

        private long folderSize(File dir) {
            long size = 0;
            for (File f : sorted(dir)) size += f.isDirectory() ? folderSize(f) : f.length();
            return size;
        }

        /** The folder, then depth first each sub-folder and file; false once cancelled. */
        private boolean sendTree(File dir, String relative) throws IOException {
            if (mCancel) return false;
            link.send(packet("FileAction", 0x15, "action", "CreateDirectory", "path", relative));
            for (File f : sorted(dir)) {
                String child = relative + "/" + f.getName();
                if (f.isDirectory()) {
                    if (!sendTree(f, child)) return false;
                } else {
                    if (mCancel) return false;
                    link.send(packet("FileAction", 0x15, "action", "CreateFile", "path", child));
                    if (!sendFile(f)) return false;
                }
            }
            return true;
        }

        private boolean sendFile(File f) throws IOException {
            try (InputStream in = new FileInputStream(f)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (mCancel) return false;
                    link.send(packet("FileData", 0x17, "data", Arrays.copyOf(buffer, n)));
                }
            }
            return !mCancel;
        }

        private void stopDownload() {
            mCancel = true;
            join(mDownload);
        }

        private void closeUpload(boolean delete) {
            closeQuietly(mUpload);
            if (delete && mUploadFile != null) mUploadFile.delete();
            mUpload = null;
            mUploadFile = null;
        }

        /** Runs one line with sh -c in the first served folder: at most 10 s, output capped. */
        private String run(String line) {
            Process process = null;
            try {
                process = new ProcessBuilder("sh", "-c", line).directory(server.getRoots().get(0))
                        .redirectErrorStream(true).start();
                process.getOutputStream().close();
                InputStream in = process.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Thread reader = daemon(() -> {
                    byte[] buffer = new byte[4096];
                    int n;
                    try (in) {
                        while ((n = in.read(buffer)) > 0) {
                            synchronized (output) {
                                output.write(buffer, 0, Math.min(n, OUTPUT_CAP - output.size()));
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }, "stub-host-terminal-output");
                boolean done = process.waitFor(TERMINAL_SECONDS, TimeUnit.SECONDS);
                if (!done) kill(process);
                reader.join(1000);
                synchronized (output) {
                    return output.toString(StandardCharsets.UTF_8) + (done ? "" : "\n[stopped after " + TERMINAL_SECONDS + " s]");
                }
            } catch (IOException | InterruptedException e) {
                return "Cannot run: " + e.getMessage();
            } finally {
                if (process != null) kill(process);
            }
        }

        /** The shell and everything it started. */
        private void kill(Process process) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }

        void close() {
            stopStreaming();
            stopMic();
            stopDownload();
            closeUpload(true);
            mTerminal.shutdownNow();
            closeQuietly(link);
        }
    }

    private static JsonArray array(String[] items) {
        JsonArray array = new JsonArray();
        for (String item : items) array.add(item);
        return array;
    }

    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) return;
        try {
            thread.join(5000);
        } catch (InterruptedException ignored) {
        }
    }
}
