package gpp.remote.viewer.core.sessions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.models.Process;
import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.core.utils.DownloadItem;
import gpp.remote.viewer.core.utils.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gpp.remote.viewer.StandIn;
import stubs.server.StubServer;

/** The host jobs through HostSession, as the service screens call it, against the stand-in hub and host. */
@RunWith(RobolectricTestRunner.class)
public class HostSessionTest implements HostSession.OnHostSessionListener, HostSession.OnScreenChangeListener,
        HostSession.OnFilesListListener, HostSession.OnProcessListListener, HostSession.OnTerminalListener,
        HostSession.OnMessagesListener, HostSession.OnWebCamFrameListener {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private StubServer mServer;
    private File mServed;
    private final HostSession mSession = HostSession.getInstance();
    private final List<String> mEvents = new ArrayList<>();
    private Bitmap mScreen, mRegion;
    private Point mRegionPoint;
    private ArrayList<FileSystemObject> mFiles;
    private ArrayList<Process> mProcesses;
    private String mOutput;
    private Message mMessage;
    private Bitmap mCamFrame;

    @Before
    public void setUp() throws Exception {
        mServed = mTemp.newFolder("served").getCanonicalFile();
        mServer = StandIn.start(mServed);
        mSession.addOnHostSessionListeners(this);
        mSession.addOnScreenChangeListeners(this);
        mSession.addOnFilesListListeners(this);
        mSession.addOnProcessesListeners(this);
        mSession.addOnTerminalListeners(this);
        mSession.addOnMessagesListeners(this);
        mSession.addOnWebCamFrameListeners(this);
    }

    @After
    public void tearDown() {
        mSession.removeOnHostSessionListeners(this);
        mSession.removeOnScreenChangeListeners(this);
        mSession.removeOnFilesListListeners(this);
        mSession.removeOnProcessesListeners(this);
        mSession.removeOnTerminalListeners(this);
        mSession.removeOnMessagesListeners(this);
        mSession.removeOnWebCamFrameListeners(this);
        mSession.closeSession();
        HubSession.getInstance().closeSession();
        mServer.stop();
    }


    /** Signs in on the hub, gets office-pc's connect key and connects to it. */
    private void connect() {
        Host host = StandIn.signIn("office-pc");
        mSession.connectToHost(host, StandIn.connectKey(host));
        StandIn.await(() -> mEvents.contains("connect"));
        assertTrue(mSession.isConnected());
        assertEquals("office-pc", mSession.getHost().getName());
    }

    private FileSystemObject listed(String name) {
        mFiles = null;
        mSession.getFilesList(mServed.getPath());
        StandIn.await(() -> mFiles != null);
        for (FileSystemObject file : mFiles) if (file.getFileName().equals(name)) return file;
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void connectsThenAFullFrameAndARegionAfterAClick() {
        connect();
        mSession.startCheckScreenRegion(0);
        StandIn.await(() -> mScreen != null);
        assertTrue(mScreen.isMutable());
        assertEquals(800, mScreen.getWidth());
        mSession.cursorMove(100, 100);
        mSession.sendLeftMouseDown();
        mSession.sendLeftMouseUp();
        StandIn.await(() -> mServer.getHost("office-pc").getInputEvents().contains("LeftUp 100,100"));
        mRegion = null;
        StandIn.await(() -> mRegion != null);
        assertTrue(mRegionPoint.x + mRegion.getWidth() <= 800);
        mSession.closeSession();
        StandIn.await(() -> mEvents.contains("disconnect"));
        assertFalse(mSession.isConnected());
    }

    @Test
    public void listsDownloadsAndUploadsFiles() throws Exception {
        byte[] fileBytes = StandIn.write(new File(mServed, "a.bin"), 100000);
        byte[] nestedBytes = StandIn.write(new File(mServed, "dir/sub/b.bin"), 5000);
        byte[] otherBytes = StandIn.write(new File(mServed, "dir/c.txt"), 300);
        connect();
        FileSystemObject file = listed("a.bin");
        assertEquals(mServed.getPath(), mSession.getCurrentPath());
        assertEquals(Arrays.asList("dir", "a.bin"), Arrays.asList(mFiles.get(0).getFileName(), mFiles.get(1).getFileName()));

        File downloads = StandIn.mountedDownloads();
        DownloadManager manager = mSession.getDownloadManager();
        DownloadItem fileItem = new DownloadItem(file);
        DownloadItem folderItem = new DownloadItem(listed("dir"));
        manager.addToDownload(fileItem);
        manager.addToDownload(folderItem);
        StandIn.await(() -> fileItem.isDownloaded() && folderItem.isDownloaded() && !folderItem.isInProgress());
        assertArrayEquals(fileBytes, Files.readAllBytes(new File(downloads, "a.bin").toPath()));
        assertArrayEquals(nestedBytes, Files.readAllBytes(new File(downloads, "dir/sub/b.bin").toPath()));
        assertArrayEquals(otherBytes, Files.readAllBytes(new File(downloads, "dir/c.txt").toPath()));

        // Upload as UploadFileService sends it: announce, then chunks of at most 4096 bytes.
        byte[] upload = StandIn.write(new File(mTemp.getRoot(), "up.bin"), 10000);
        assertTrue(mSession.sendPacket(new Packets.SendingFile(mServed.getPath() + "/up.bin", upload.length)));
        for (int offset = 0; offset < upload.length; offset += 4096) {
            assertTrue(mSession.sendPacket(new Packets.FileData(
                    Arrays.copyOfRange(upload, offset, Math.min(upload.length, offset + 4096)))));
        }
        listed("up.bin");
        assertArrayEquals(upload, Files.readAllBytes(new File(mServed, "up.bin").toPath()));
    }

    @Test
    public void processesTerminalMessagesAndWebCam() {
        connect();
        mSession.getProcessList();
        StandIn.await(() -> mProcesses != null);
        assertFalse(mProcesses.isEmpty());
        mSession.terminateProcess(mProcesses.get(0).getName());
        mSession.getProcessList();
        StandIn.await(() -> mProcesses.isEmpty());

        mSession.sendTerminalData("echo terminal-$((6*7))");
        StandIn.await(() -> mOutput != null);
        assertTrue(mOutput, mOutput.contains("terminal-42"));

        mSession.sendMessage("hello host");
        assertEquals(Message.Type.Outbox, mSession.getMessages().get(0).getType());
        StandIn.await(() -> mMessage != null);
        assertEquals("Received: hello host", mMessage.getMessage());
        assertEquals(Message.Type.Inbox, mMessage.getType());
        assertEquals(2, mSession.getMessages().size());
        assertEquals(List.of("hello host"), mServer.getHost("office-pc").getReceivedMessages());

        mSession.startWebCam(0);
        mSession.getWebCamFrame(0);
        StandIn.await(() -> mCamFrame != null);
        assertEquals(320, mCamFrame.getWidth());
    }

    @Test
    public void downloadManagerRefusesOutsideNamesAndMovesOnAfterACancel() throws Exception {
        StandIn.write(new File(mServed, "big.bin"), 8 * 1024 * 1024);
        byte[] smallBytes = StandIn.write(new File(mServed, "small.bin"), 2000);
        connect();
        File downloads = StandIn.mountedDownloads();
        mSession.onPacket(new Packets.FileAction("../outside.bin", Packets.FileAction.Action.CreateFile));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(downloads.getParentFile(), "outside.bin").exists());

        DownloadManager manager = mSession.getDownloadManager();
        DownloadItem big = new DownloadItem(listed("big.bin"));
        DownloadItem small = new DownloadItem(listed("small.bin"));
        manager.addToDownload(big);
        manager.addToDownload(small);
        manager.cancel();
        StandIn.await(() -> small.isDownloaded());
        assertTrue(big.isCanceled());
        assertFalse(big.isDownloaded());
        assertArrayEquals(smallBytes, Files.readAllBytes(new File(downloads, "small.bin").toPath()));
    }

    @Override
    public void onConnect() {
        mEvents.add("connect");
    }

    @Override
    public void onDisconnect() {
        mEvents.add("disconnect");
    }

    @Override
    public void onUnableToConnect() {
        mEvents.add("unable");
    }

    @Override
    public void onFullScreen(Bitmap screen) {
        mScreen = screen;
    }

    @Override
    public void onScreenRegion(Bitmap region, Point point) {
        mRegion = region;
        mRegionPoint = point;
    }

    @Override
    public void onFilesList(ArrayList<FileSystemObject> files) {
        mFiles = files;
    }

    @Override
    public void onProcessList(ArrayList<Process> processes) {
        mProcesses = processes;
    }

    @Override
    public void onOutput(String output) {
        mOutput = output;
    }

    @Override
    public void onReceiveMessage(Message message) {
        mMessage = message;
    }

    @Override
    public void onWebCamFrame(Bitmap frame, int cam) {
        mCamFrame = frame;
    }
}
