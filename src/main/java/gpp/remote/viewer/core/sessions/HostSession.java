package gpp.remote.viewer.core.sessions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import gpp.remote.viewer.core.Settings;
import gpp.remote.viewer.core.models.Drive;
import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.models.Process;
import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.core.utils.DownloadManager;
import gpp.remote.viewer.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The connection to one remote host, relayed by the hub. Listener callbacks run on the main
 * thread; the download callbacks too, in packet order, so DownloadManager is only touched there.
 */
public class HostSession extends Session {
	private static final String DEBUG_TAG = "GPPRV_HOST_SESSION";
	private static final int AUDIO_SAMPLE_RATE = 8000;
	private static HostSession mHostSession;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<OnHostSessionListener> mOnHostSessionListeners = new ArrayList<>();
	private ArrayList<OnMessagesListener> mOnMessagesListeners = new ArrayList<>();
	private ArrayList<OnScreenshotListener> mOnScreenshotListeners = new ArrayList<>();
	private ArrayList<OnScreenChangeListener> mOnScreenChangeListeners = new ArrayList<>();
	private ArrayList<OnProcessListListener> mOnProcessesListeners = new ArrayList<>();
	private ArrayList<OnScreensListListener> mOnScreensListListeners = new ArrayList<>();
	private ArrayList<OnScreenPreviewListener> mOnScreenPreviewListeners = new ArrayList<>();
	private ArrayList<OnDrivesListener> mOnDrivesListeners = new ArrayList<>();
	private ArrayList<OnFilesListListener> mOnFilesListListeners = new ArrayList<>();
	private ArrayList<OnFileThumbnailListener> mOnFileThumbnailListeners = new ArrayList<>();
	private ArrayList<OnWebCamsListener> mOnWebCamsListeners = new ArrayList<>();
	private ArrayList<OnWebCamPreviewListener> mOnWebCamPreviewListeners = new ArrayList<>();
	private ArrayList<OnWebCamFrameListener> mOnWebCamFrameListeners = new ArrayList<>();
	private ArrayList<OnMicsListener> mOnMicsListeners = new ArrayList<>();
	private ArrayList<OnTerminalListener> mOnTerminalListeners = new ArrayList<>();
	private final ArrayList<Message> mMessages = new ArrayList<>();
	private final Map<String, Bitmap> mThumbnails = new ConcurrentHashMap<>();
	private volatile ArrayList<Drive> mDrives;
	private final Set<String> mThumbnailRequests = new HashSet<>();
	private DownloadManager mDownloadManager;
	private Host mHost;
	private String mConnectKey;
	private String mCurrentPath;
	private volatile boolean mIsConnected;
	private volatile boolean mIsUnableReported;
	private volatile AudioTrack mAudioTrack;
	private volatile AudioRecord mAudioRecord;
	private int mAudioDevice;
	private final Object mAudioLock = new Object();
	private final Executor mAudioExecutor = Executors.newSingleThreadExecutor();

	public interface OnHostSessionListener {
		void onConnect();

		void onDisconnect();

		void onUnableToConnect();
	}

	public interface OnMessagesListener {
		void onReceiveMessage(Message message);
	}

	public interface OnScreenshotListener {
		void onScreenshot(byte[] png);
	}

	public interface OnScreenChangeListener {
		void onFullScreen(Bitmap screen);

		void onScreenRegion(Bitmap region, Point point);
	}

	public interface OnProcessListListener {
		void onProcessList(ArrayList<Process> processes);
	}

	public interface OnScreensListListener {
		void onScreens(List<String> deviceNames);
	}

	public interface OnScreenPreviewListener {
		void onScreenPreview(int screenNumber, Bitmap preview);
	}

	public interface OnDrivesListener {
		void onDrives(ArrayList<Drive> drives);
	}

	public interface OnFilesListListener {
		void onFilesList(ArrayList<FileSystemObject> files);
	}

	public interface OnFileThumbnailListener {
		void onFileThumbnail(String fullName, Bitmap thumbnail);
	}

	public interface OnFileDownloadListener {
		void onReceive(byte[] bytes);

		void onCreateFile(String fileName);

		void onDownloadCancel();
	}

	public interface OnFolderDownloadListener {
		void onCreateDirectory(String directoryName);

		void onDownloadFolderSize(long folderSize);

		void onDownloadFinish();
	}

	public interface OnWebCamsListener {
		void onWebCams(ArrayList<String> cams);
	}

	public interface OnWebCamPreviewListener {
		void onPreview(Bitmap preview, int cam);
	}

	public interface OnWebCamFrameListener {
		void onWebCamFrame(Bitmap frame, int cam);
	}

	public interface OnMicsListener {
		void onMics(ArrayList<String> mics);
	}

	public interface OnTerminalListener {
		void onOutput(String output);
	}

	private interface Call<T> {
		void on(T listener);
	}

	private static <T> void add(ArrayList<T> listeners, T listener, String name) {
		if (listeners.contains(listener)) {
			throw new IllegalStateException(name + " " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add %s: %s", name, listener));
		listeners.add(listener);
	}

	private static <T> void remove(ArrayList<T> listeners, T listener, String name) {
		if (listeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove %s: %s", name, listener));
		}
	}

	/**
	 * Calls every listener of the list on the main thread. A copy is walked, so a listener may
	 * remove itself from its callback.
	 */
	private <T> void post(ArrayList<T> listeners, Call<T> call) {
		mHandler.post(() -> {
			for (T listener : new ArrayList<>(listeners)) {
				call.on(listener);
			}
		});
	}

	public void addOnHostSessionListeners(OnHostSessionListener listener) {
		add(mOnHostSessionListeners, listener, "OnHostSessionListener");
	}

	public void removeOnHostSessionListeners(OnHostSessionListener listener) {
		remove(mOnHostSessionListeners, listener, "OnHostSessionListener");
	}

	public void addOnMessagesListeners(OnMessagesListener listener) {
		add(mOnMessagesListeners, listener, "OnMessagesListener");
	}

	public void removeOnMessagesListeners(OnMessagesListener listener) {
		remove(mOnMessagesListeners, listener, "OnMessagesListener");
	}

	public void addOnScreenshotListeners(OnScreenshotListener listener) {
		add(mOnScreenshotListeners, listener, "OnScreenshotListener");
	}

	public void removeOnScreenshotListeners(OnScreenshotListener listener) {
		remove(mOnScreenshotListeners, listener, "OnScreenshotListener");
	}

	public void addOnScreenChangeListeners(OnScreenChangeListener listener) {
		add(mOnScreenChangeListeners, listener, "OnScreenChangeListener");
	}

	public void removeOnScreenChangeListeners(OnScreenChangeListener listener) {
		remove(mOnScreenChangeListeners, listener, "OnScreenChangeListener");
	}

	public void addOnProcessesListeners(OnProcessListListener listener) {
		add(mOnProcessesListeners, listener, "OnProcessListListener");
	}

	public void removeOnProcessesListeners(OnProcessListListener listener) {
		remove(mOnProcessesListeners, listener, "OnProcessListListener");
	}

	public void addOnScreensListListeners(OnScreensListListener listener) {
		add(mOnScreensListListeners, listener, "OnScreensListListener");
	}

	public void removeOnScreensListListeners(OnScreensListListener listener) {
		remove(mOnScreensListListeners, listener, "OnScreensListListener");
	}

	public void addOnScreenPreviewListeners(OnScreenPreviewListener listener) {
		add(mOnScreenPreviewListeners, listener, "OnScreenPreviewListener");
	}

	public void removeOnScreenPreviewListeners(OnScreenPreviewListener listener) {
		remove(mOnScreenPreviewListeners, listener, "OnScreenPreviewListener");
	}

	public void addOnDrivesListeners(OnDrivesListener listener) {
		add(mOnDrivesListeners, listener, "OnDrivesListener");
	}

	public void removeOnDrivesListeners(OnDrivesListener listener) {
		remove(mOnDrivesListeners, listener, "OnDrivesListener");
	}

	public void addOnFilesListListeners(OnFilesListListener listener) {
		add(mOnFilesListListeners, listener, "OnFilesListListener");
	}

	public void removeOnFilesListListeners(OnFilesListListener listener) {
		remove(mOnFilesListListeners, listener, "OnFilesListListener");
	}

	public void addOnFileThumbnailListeners(OnFileThumbnailListener listener) {
		add(mOnFileThumbnailListeners, listener, "OnFileThumbnailListener");
	}

	public void removeOnFileThumbnailListeners(OnFileThumbnailListener listener) {
		remove(mOnFileThumbnailListeners, listener, "OnFileThumbnailListener");
	}

	public void addOnWebCamsListeners(OnWebCamsListener listener) {
		add(mOnWebCamsListeners, listener, "OnWebCamsListener");
	}

	public void removeOnWebCamsListeners(OnWebCamsListener listener) {
		remove(mOnWebCamsListeners, listener, "OnWebCamsListener");
	}

	public void addOnWebCamPreviewListeners(OnWebCamPreviewListener listener) {
		add(mOnWebCamPreviewListeners, listener, "OnWebCamPreviewListener");
	}

	public void removeOnWebCamPreviewListeners(OnWebCamPreviewListener listener) {
		remove(mOnWebCamPreviewListeners, listener, "OnWebCamPreviewListener");
	}

	public void addOnWebCamFrameListeners(OnWebCamFrameListener listener) {
		add(mOnWebCamFrameListeners, listener, "OnWebCamFrameListener");
	}

	public void removeOnWebCamFrameListeners(OnWebCamFrameListener listener) {
		remove(mOnWebCamFrameListeners, listener, "OnWebCamFrameListener");
	}

	public void addOnMicsListeners(OnMicsListener listener) {
		add(mOnMicsListeners, listener, "OnMicsListener");
	}

	public void removeOnMicsListeners(OnMicsListener listener) {
		remove(mOnMicsListeners, listener, "OnMicsListener");
	}

	public void addOnTerminalListeners(OnTerminalListener listener) {
		add(mOnTerminalListeners, listener, "OnTerminalListener");
	}

	public void removeOnTerminalListeners(OnTerminalListener listener) {
		remove(mOnTerminalListeners, listener, "OnTerminalListener");
	}

	public static HostSession getInstance() {
		if (mHostSession == null) {
			Log.i(DEBUG_TAG, "Create new HostSession object.");
			mHostSession = new HostSession();
		}
		return mHostSession;
	}

	// Connection

	/**
	 * Opens a new connection through the hub to the host that issued connectKey. Any previous
	 * connection is closed first, without telling the listeners.
	 */
	public void connectToHost(Host host, String connectKey) {
		mHost = host;
		mConnectKey = connectKey;
		mDownloadManager = null;
		mThumbnails.clear();
		mDrives = null;
		mCurrentPath = null;
		synchronized (mThumbnailRequests) {
			mThumbnailRequests.clear();
		}
		mMessages.clear();
		mOnThreadsExecutor.execute(() -> {
			// A replaced connection's reader does not report its end (see Session).
			mIsConnected = false;
			mIsUnableReported = false;
			if (connect(Settings.getHubHost(), Settings.getHubPort())) {
				setEncryptionKey(Settings.INIT_ENCRYPTION_KEY);
				sendPacket(new Packets.ConnectToHost(connectKey));
			} else {
				reportUnableToConnect();
			}
		});
	}

	public Host getHost() {
		return mHost;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	private boolean connect(String address, int port) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), 4000);
			setClientSocket(socket);
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	private void reportUnableToConnect() {
		mIsUnableReported = true;
		post(mOnHostSessionListeners, OnHostSessionListener::onUnableToConnect);
	}

	@Override
	protected void onDisconnected() {
		boolean wasConnected = mIsConnected;
		mIsConnected = false;
		stopMicrophoneStreamIn();
		stopMicrophoneStreamOut();
		if (wasConnected) {
			post(mOnHostSessionListeners, OnHostSessionListener::onDisconnect);
		} else if (!mIsUnableReported) {
			reportUnableToConnect();
		}
	}

	// Screens

	public void getScreenList() {
		sendPacketAsync(new Packets.ScreenAction(0, 0, 0, 0, 0, 0, Packets.ScreenAction.Action.GetScreens));
	}

	public void getScreenPreview(int screenIndex) {
		sendPacketAsync(new Packets.ScreenAction(screenIndex, 0, 0, 0, 0, 0, Packets.ScreenAction.Action.GetPreview));
	}

	public void getScreenshot() {
		sendPacketAsync(new Packets.ScreenAction(0, 0, 0, 0, 0, 0, Packets.ScreenAction.Action.GetScreenshot));
	}

	public void startCheckScreenRegion(int screenIndex) {
		sendPacketAsync(new Packets.ScreenAction(screenIndex, 0, 0, 0, 0, 0, Packets.ScreenAction.Action.Start));
	}

	public void stopCheckScreenRegion() {
		sendPacketAsync(new Packets.ScreenAction(0, 0, 0, 0, 0, 0, Packets.ScreenAction.Action.Stop));
	}

	public void setRegionsFramesQuality(int quality) {
		sendPacketAsync(new Packets.ScreenAction(0, quality, 0, 0, 0, 0, Packets.ScreenAction.Action.SetQuality));
	}

	public void setCheckRect(int x, int y, int width, int height) {
		sendPacketAsync(new Packets.ScreenAction(0, 0, x, y, width, height, Packets.ScreenAction.Action.SetRect));
	}

	// Mouse, keyboard and input

	public void cursorMove(int x, int y) {
		sendPacketAsync(new Packets.MouseAction(x, y, Packets.MouseAction.Action.Move));
	}

	public void sendLeftMouseDown() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.LeftDown));
	}

	public void sendLeftMouseUp() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.LeftUp));
	}

	public void sendRightMouseDown() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.RightDown));
	}

	public void sendRightMouseUp() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.RightUp));
	}

	public void sendWheelMouseUp() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.WheelUp));
	}

	public void sendWheelMouseDown() {
		sendPacketAsync(new Packets.MouseAction(0, 0, Packets.MouseAction.Action.WheelDown));
	}

	public void sendKeyDown(int vk) {
		sendPacketAsync(new Packets.KeyboardAction(vk, null, Packets.KeyboardAction.Action.KeyDown));
	}

	public void sendKeyUp(int vk) {
		sendPacketAsync(new Packets.KeyboardAction(vk, null, Packets.KeyboardAction.Action.KeyUp));
	}

	public void sendKeyPress(int vk) {
		sendPacketAsync(new Packets.KeyboardAction(vk, null, Packets.KeyboardAction.Action.KeyPress));
	}

	public void sendKeyModDown(int mod) {
		sendPacketAsync(new Packets.KeyboardAction(mod, null, Packets.KeyboardAction.Action.ModDown));
	}

	public void sendKeyModUp(int mod) {
		sendPacketAsync(new Packets.KeyboardAction(mod, null, Packets.KeyboardAction.Action.ModUp));
	}

	public void sendKeyboardChar(char c) {
		sendPacketAsync(new Packets.KeyboardAction(0, String.valueOf(c), Packets.KeyboardAction.Action.Char));
	}

	public void sendBlockInput(boolean block) {
		sendPacketAsync(new Packets.BlockInput(block));
	}

	public void sendCtrlAltDel() {
		sendPacketAsync(new Packets.CtrlAltDel());
	}

	// Webcams

	public void getWebCamsList() {
		sendPacketAsync(new Packets.WebCamAction(0, Packets.WebCamAction.Action.GetList));
	}

	public void getWebCamPreview(int cam) {
		sendPacketAsync(new Packets.WebCamAction(cam, Packets.WebCamAction.Action.GetPreview));
	}

	public void startWebCam(int cam) {
		sendPacketAsync(new Packets.WebCamAction(cam, Packets.WebCamAction.Action.Start));
	}

	public void stopWebCam(int cam) {
		sendPacketAsync(new Packets.WebCamAction(cam, Packets.WebCamAction.Action.Stop));
	}

	public void getWebCamFrame(int cam) {
		sendPacketAsync(new Packets.WebCamAction(cam, Packets.WebCamAction.Action.GetFrame));
	}

	// Microphones

	public void getMicList() {
		sendPacketAsync(new Packets.AudioAction(0, Packets.AudioAction.Action.GetList));
	}

	/**
	 * Asks the host for the sound of its microphone deviceIndex and plays the AudioFrame packets
	 * that follow.
	 */
	public void startMicrophoneStreamIn(int deviceIndex) {
		synchronized (mAudioLock) {
			if (mAudioTrack == null) {
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
				mAudioTrack.play();
			}
			mAudioDevice = deviceIndex;
		}
		sendPacketAsync(new Packets.AudioAction(deviceIndex, Packets.AudioAction.Action.Start));
	}

	public void stopMicrophoneStreamIn() {
		AudioTrack audioTrack;
		synchronized (mAudioLock) {
			audioTrack = mAudioTrack;
			mAudioTrack = null;
		}
		if (audioTrack != null) {
			sendPacketAsync(new Packets.AudioAction(mAudioDevice, Packets.AudioAction.Action.Stop));
			// Queued after the frames still waiting to be played.
			mAudioExecutor.execute(() -> {
				audioTrack.stop();
				audioTrack.release();
			});
		}
	}

	public boolean isMicrophoneStreamIn() {
		return mAudioTrack != null;
	}

	/**
	 * Records this device's microphone on its own thread and sends it to the host as AudioFrame
	 * packets until stopMicrophoneStreamOut.
	 */
	public void startMicrophoneStreamOut() {
		synchronized (mAudioLock) {
			if (mAudioRecord == null) {
				startRecording();
			}
		}
	}

	private void startRecording() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		AudioRecord audioRecord;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
		} catch (RuntimeException e) {
			Log.w(DEBUG_TAG, "Unable to record the microphone: " + e);
			return;
		}
		mAudioRecord = audioRecord;
		new Thread(() -> {
			byte[] buffer = new byte[bufferSize];
			while (mAudioRecord == audioRecord) {
				int read = audioRecord.read(buffer, 0, buffer.length);
				if (read < 0) {
					break;
				}
				if (read > 0) {
					sendPacket(new Packets.AudioFrame(Arrays.copyOf(buffer, read)));
				}
			}
			audioRecord.stop();
			audioRecord.release();
		}, "AUDIO_RECORD_THREAD").start();
	}

	public void stopMicrophoneStreamOut() {
		synchronized (mAudioLock) {
			// The recording thread sees the change and stops and releases its AudioRecord.
			mAudioRecord = null;
		}
	}

	public boolean isMicrophoneStreamOut() {
		return mAudioRecord != null;
	}

	// Processes, messages, power

	public void getProcessList() {
		sendPacketAsync(new Packets.ProcessAction(null, Packets.ProcessAction.Action.GetList));
	}

	public void terminateProcess(String processName) {
		sendPacketAsync(new Packets.ProcessAction(processName, Packets.ProcessAction.Action.Terminate));
	}

	/**
	 * The live list of this connection's messages, both directions; the adapters hold it.
	 */
	public ArrayList<Message> getMessages() {
		return mMessages;
	}

	public void sendMessage(String text) {
		mMessages.add(new Message(text, "You", Message.Type.Outbox));
		sendPacketAsync(new Packets.MessageData(text, Build.MODEL));
	}

	public void hibernateHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.Hibernate));
	}

	public void lockHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.Lock));
	}

	public void logOffHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.LogOff));
	}

	public void rebootHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.Reboot));
	}

	public void shutdownHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.Shutdown));
	}

	public void suspendHost() {
		sendPacketAsync(new Packets.PowerAction(Packets.PowerAction.Action.Suspend));
	}

	// Files

	/**
	 * Asks the host for its drives; unless forced, drives already received are handed on again.
	 */
	public void getDrives(boolean forced) {
		ArrayList<Drive> drives = mDrives;
		if (drives != null && !forced) {
			post(mOnDrivesListeners, listener -> listener.onDrives(drives));
		} else {
			sendPacketAsync(new Packets.GetDrives());
		}
	}

	public void getFilesList(String path) {
		mCurrentPath = path;
		sendPacketAsync(new Packets.GetFilesList(path));
	}

	public String getCurrentPath() {
		return mCurrentPath;
	}

	public void createDirectory(String path) {
		sendPacketAsync(new Packets.FileAction(path, Packets.FileAction.Action.CreateDirectory));
	}

	/**
	 * The cached thumbnail of the object, or null after asking the host for it (answered through
	 * OnFileThumbnailListener).
	 */
	public Bitmap getFileThumbnailFromCache(FileSystemObject fileSystemObject) {
		Bitmap thumbnail = mThumbnails.get(fileSystemObject.getFullName());
		if (thumbnail == null) {
			requestThumbnail(fileSystemObject.getFullName());
		}
		return thumbnail;
	}

	private void requestThumbnail(String fullName) {
		synchronized (mThumbnailRequests) {
			if (!mThumbnailRequests.add(fullName)) {
				return;
			}
		}
		sendPacketAsync(new Packets.FileAction(fullName, Packets.FileAction.Action.GetThumbnail));
	}

	public DownloadManager getDownloadManager() {
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManager();
		}
		return mDownloadManager;
	}

	public void downloadFile(FileSystemObject fileSystemObject) {
		sendPacketAsync(new Packets.FileAction(fileSystemObject.getFullName(), Packets.FileAction.Action.DownloadFile));
	}

	public void downloadFolder(FileSystemObject fileSystemObject) {
		sendPacketAsync(new Packets.FileAction(fileSystemObject.getFullName(), Packets.FileAction.Action.DownloadFolder));
	}

	/**
	 * Download callbacks go to the main thread in packet order, where DownloadManager is used.
	 */
	private void postToDownloadManager(Call<DownloadManager> call) {
		mHandler.post(() -> call.on(getDownloadManager()));
	}

	// Terminal

	public void sendTerminalData(String data) {
		sendPacketAsync(new Packets.TerminalData(data));
	}

	private static Bitmap decode(byte[] data) {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Override
	public void onPacket(final Packet receivedPacket) {
		Log.i("GPPRV_Session", String.format("Receive packet <- %s",
				receivedPacket.getPacketTypeStr()));
		switch (receivedPacket.getPacketType()) {
			case Packet.CONNECT_TO_HOST_SUCCESS_PACKET:
				setEncryptionKey(mConnectKey.getBytes());
				mIsConnected = true;
				post(mOnHostSessionListeners, OnHostSessionListener::onConnect);
				break;
			case Packet.DISCONNECT_SUCCESS_PACKET:
				closeSession();
				break;
			case Packet.SCREEN_FULL_BITMAP_PACKET: {
				Bitmap decoded = decode(((Packets.ScreenFullBitmap) receivedPacket).getData());
				if (decoded != null) {
					// DesktopView draws the regions on it through a Canvas, so it must be mutable.
					Bitmap screen = decoded.copy(Bitmap.Config.ARGB_8888, true);
					post(mOnScreenChangeListeners, listener -> listener.onFullScreen(screen));
				}
				break;
			}
			case Packet.SCREEN_REGION_BITMAP_PACKET: {
				Packets.ScreenRegionBitmap region = (Packets.ScreenRegionBitmap) receivedPacket;
				Bitmap bitmap = decode(region.getData());
				Point point = new Point(region.getX(), region.getY());
				if (bitmap != null) {
					post(mOnScreenChangeListeners, listener -> listener.onScreenRegion(bitmap, point));
				}
				break;
			}
			case Packet.SCREEN_LIST_PACKET: {
				ArrayList<String> screens = ((Packets.ScreenList) receivedPacket).getScreens();
				post(mOnScreensListListeners, listener -> listener.onScreens(screens));
				break;
			}
			case Packet.SCREEN_PREVIEW_PACKET: {
				Packets.ScreenPreview screenPreview = (Packets.ScreenPreview) receivedPacket;
				Bitmap preview = screenPreview.getPreview();
				post(mOnScreenPreviewListeners,
						listener -> listener.onScreenPreview(screenPreview.getScreen(), preview));
				break;
			}
			case Packet.SCREENSHOT_PACKET: {
				byte[] png = ((Packets.Screenshot) receivedPacket).getData();
				post(mOnScreenshotListeners, listener -> listener.onScreenshot(png));
				break;
			}
			case Packet.WEB_CAM_LIST_PACKET: {
				ArrayList<String> cams = ((Packets.WebCamList) receivedPacket).getCams();
				post(mOnWebCamsListeners, listener -> listener.onWebCams(cams));
				break;
			}
			case Packet.WEB_CAM_PREVIEW_PACKET: {
				Packets.WebCamPreview webCamPreview = (Packets.WebCamPreview) receivedPacket;
				Bitmap preview = decode(webCamPreview.getData());
				post(mOnWebCamPreviewListeners,
						listener -> listener.onPreview(preview, webCamPreview.getCam()));
				break;
			}
			case Packet.WEB_CAM_FRAME_PACKET: {
				Packets.WebCamFrame webCamFrame = (Packets.WebCamFrame) receivedPacket;
				Bitmap frame = decode(webCamFrame.getData());
				post(mOnWebCamFrameListeners,
						listener -> listener.onWebCamFrame(frame, webCamFrame.getCam()));
				break;
			}
			case Packet.AUDIO_DEVICES_LIST_PACKET: {
				ArrayList<String> devices = ((Packets.AudioDevicesList) receivedPacket).getDevices();
				post(mOnMicsListeners, listener -> listener.onMics(devices));
				break;
			}
			case Packet.AUDIO_FRAME_PACKET: {
				AudioTrack audioTrack = mAudioTrack;
				byte[] data = ((Packets.AudioFrame) receivedPacket).getData();
				if (audioTrack != null && data != null) {
					// Played on its own thread so a full AudioTrack buffer never holds up the reader.
					mAudioExecutor.execute(() -> audioTrack.write(data, 0, data.length));
				}
				break;
			}
			case Packet.PROCESS_LIST_PACKET: {
				ArrayList<Process> processes = ((Packets.ProcessList) receivedPacket).getProcesses();
				post(mOnProcessesListeners, listener -> listener.onProcessList(processes));
				break;
			}
			case Packet.MESSAGE_DATA_PACKET: {
				Packets.MessageData messageData = (Packets.MessageData) receivedPacket;
				String name = messageData.getName();
				if (name == null && mHost != null) {
					name = mHost.getDescription() == null ? mHost.getName() : mHost.getDescription();
				}
				Message message = new Message(messageData.getText(), name, Message.Type.Inbox);
				mHandler.post(() -> {
					// Added on the main thread, where the adapters read the list.
					mMessages.add(message);
					for (OnMessagesListener listener : new ArrayList<>(mOnMessagesListeners)) {
						listener.onReceiveMessage(message);
					}
				});
				break;
			}
			case Packet.DRIVES_LIST_PACKET: {
				ArrayList<Drive> drives = mDrives = ((Packets.DrivesList) receivedPacket).getDrives();
				post(mOnDrivesListeners, listener -> listener.onDrives(drives));
				break;
			}
			case Packet.FILE_SYSTEM_OBJECTS_LIST_PACKET: {
				ArrayList<FileSystemObject> files = ((Packets.FileSystemObjects) receivedPacket).getObjects();
				post(mOnFilesListListeners, listener -> listener.onFilesList(files));
				break;
			}
			case Packet.FILE_THUMBNAIL_PACKET: {
				Packets.FileThumbnail fileThumbnail = (Packets.FileThumbnail) receivedPacket;
				String fullName = fileThumbnail.getPath();
				Bitmap thumbnail = decode(fileThumbnail.getData());
				synchronized (mThumbnailRequests) {
					mThumbnailRequests.remove(fullName);
				}
				if (thumbnail != null) {
					mThumbnails.put(fullName, thumbnail);
					post(mOnFileThumbnailListeners, listener -> listener.onFileThumbnail(fullName, thumbnail));
				}
				break;
			}
			case Packet.ACTION_WITH_FILE_PACKET: {
				Packets.FileAction fileAction = (Packets.FileAction) receivedPacket;
				String path = fileAction.getPath();
				if (fileAction.getAction() == Packets.FileAction.Action.CreateDirectory) {
					postToDownloadManager(manager -> manager.onCreateDirectory(path));
				} else if (fileAction.getAction() == Packets.FileAction.Action.CreateFile) {
					postToDownloadManager(manager -> manager.onCreateFile(path));
				}
				break;
			}
			case Packet.FILE_DATA_BYTES_PACKET: {
				byte[] bytes = ((Packets.FileData) receivedPacket).getData();
				postToDownloadManager(manager -> manager.onReceive(bytes));
				break;
			}
			case Packet.DIRECTORY_SIZE_PACKET: {
				long size = ((Packets.DirectorySize) receivedPacket).getSize();
				postToDownloadManager(manager -> manager.onDownloadFolderSize(size));
				break;
			}
			case Packet.DIRECTORY_END_PACKET:
				postToDownloadManager(DownloadManager::onDownloadFinish);
				break;
			case Packet.DOWNLOAD_CANCELED_SUCCESS:
				postToDownloadManager(DownloadManager::onDownloadCancel);
				break;
			case Packet.TERMINAL_DATA_PACKET: {
				String output = ((Packets.TerminalData) receivedPacket).getData();
				post(mOnTerminalListeners, listener -> listener.onOutput(output));
				break;
			}
			case Packet.ERROR_PACKET: {
				Packets.Error error = (Packets.Error) receivedPacket;
				Log.w(DEBUG_TAG, String.format("Error %d: %s", error.getErrorCode(), error.getErrorText()));
				// An error before CONNECT_TO_HOST_SUCCESS means the host could not be reached.
				if (!mIsConnected && !mIsUnableReported) {
					reportUnableToConnect();
					closeSession();
				}
				break;
			}
			case Packet.INFORMATION_PACKET: {
				Packets.Inform inform = (Packets.Inform) receivedPacket;
				Log.i(DEBUG_TAG, String.format("Inform %d: %s", inform.getInfoCode(), inform.getInfoText()));
				break;
			}
			default:
				break;
		}
	}
}
