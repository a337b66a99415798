/*
 * Runs the client side of the hub connection as one shared instance: it opens a socket to the hub,
 * starts a sign-in, sign-up or account-restore exchange, then sends request packets and turns
 * received packets into listener callbacks. Sign-in, sign-up and restore each connect on the
 * executor thread, set the initial encryption key and send their first packet. After a HelloUser
 * packet, the session switches to a key taken from the stored password hash. onPacket keeps a
 * cached host list up to date and posts most callbacks through a Handler. Callers register
 * listeners before starting the calls whose replies they expect.
 */
package gpp.remote.viewer.core.sessions;

import android.os.Build;
import android.os.Handler;

import gpp.remote.viewer.core.Settings;
import gpp.remote.viewer.core.models.Bookmark;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.TerminalCommand;
import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.utils.Log;
import gpp.remote.viewer.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class HubSession extends Session {
	private static final String DEBUG_TAG = "GPPRV_HUB_SESSION";
	/**
	 * The instance returned by getInstance. getNewInstance closes any instance already stored here
	 * before replacing it.
	 */
	private static HubSession mHubSession;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the session, so the
	 * callbacks posted through it run on that thread.
	 */
	private Handler mHandler = new Handler();
	private ArrayList<OnSignInListener> mOnSignInListeners = new ArrayList<>();
	private ArrayList<OnSignUpListener> mOnSignUpListeners = new ArrayList<>();
	private ArrayList<OnConnectionListener> mOnConnectionListeners = new ArrayList<>();
	private ArrayList<OnErrorsListener> mOnErrorsListeners = new ArrayList<>();
	/**
	 * The only listener list guarded by a lock. Adding and removing synchronize on it; the loops
	 * in onPacket run on the Handler thread without the lock.
	 */
	private final ArrayList<OnInformsListener> mOnInformsListeners = new ArrayList<>();
	private ArrayList<OnRestorePasswordListener> mOnRestorePasswordListeners = new ArrayList<>();
	private ArrayList<OnHostListListener> mOnHostListListeners = new ArrayList<>();
	private ArrayList<OnTerminalCommandsListener> mOnTerminalCommandsListeners = new ArrayList<>();
	private ArrayList<OnBookmarksListener> mOnBookmarksListeners = new ArrayList<>();
	/**
	 * Stays null until the first HOSTS_LIST_PACKET arrives. While it is null, host item, host
	 * removed and screen preview packets are dropped, and getHostList asks the server instead of
	 * answering from the cache.
	 */
	private ArrayList<Host> mHostList;
	/**
	 * Holds one listener: each getHostConnectKey call replaces the previous one, and it is never
	 * cleared after a key arrives.
	 */
	private OnConnectKeyListener mOnConnectKeyListener;
	private OnFCMTokenSavedListener mOnFCMTokenSavedListener;
	/**
	 * MD5 of the password, set by signIn. The HELLO_USER_PACKET branch reads its first 15
	 * characters to build the session encryption key.
	 */
	private String mPassword;
	/**
	 * Set to true by HELLO_USER_PACKET and to false in onDisconnected.
	 */
	private boolean mIsOnline;
	private int mSessionId;

	public interface OnConnectKeyListener {
		void onConnectKey(String connectKey);
	}

	public interface OnSignInListener {
		void onSignInStarted();

		void onSignInSucceeded();
	}

	public interface OnSignUpListener {
		void onSignUpStarted();

		void onSignUpSucceeded(boolean activation);
	}

	public interface OnRestorePasswordListener {
		void onEnterNewPassword();
	}

	public interface OnHostListListener {
		void onHostList(ArrayList<Host> hostList);

		void onHostAdded(int index);

		void onHostRemoved(int index);

		void onHostChanged(int index);
	}

	public interface OnFCMTokenSavedListener {
		void onTokenSaved();
	}

	public interface OnConnectionListener {
		void onDisconnected();
		void onUnableToConnect();
	}

	public interface OnTerminalCommandsListener {
		void onCommandsList(ArrayList<TerminalCommand> commandList);
	}

	public interface OnBookmarksListener {
		void onBookmarksList(ArrayList<Bookmark> bookmarkList);
	}

	/**
	 * Each add method throws IllegalStateException if the same listener is registered twice. Each
	 * remove method ignores a listener that is not registered and logs only a real removal.
	 */
	public void addOnHostListListener(OnHostListListener listener) {
		if (mOnHostListListeners.contains(listener)) {
			throw new IllegalStateException("OnHostListListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnHostListListener: %s", listener));
		mOnHostListListeners.add(listener);
	}

	public void removeOnHostListListener(OnHostListListener listener) {
		if (mOnHostListListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnHostListListener: %s", listener));
		}
	}

	public void addOnErrorsListener(OnErrorsListener listener) {
		if (mOnErrorsListeners.contains(listener)) {
			throw new IllegalStateException("OnErrorsListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnErrorsListener: %s", listener));
		mOnErrorsListeners.add(listener);
	}

	public void removeOnErrorsListener(OnErrorsListener listener) {
		if (mOnErrorsListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnErrorsListener: %s", listener));
		}
	}

	/**
	 * The duplicate check runs before the lock is taken, so the lock only serializes the add
	 * itself against removals.
	 */
	public void addOnInformsListeners(OnInformsListener listener) {
		if (mOnInformsListeners.contains(listener)) {
			throw new IllegalStateException("OnInformsListener " + listener + " is already registered.");
		}
		synchronized (mOnInformsListeners) {
			Log.i(DEBUG_TAG, String.format("Add OnInformsListener: %s", listener));
			mOnInformsListeners.add(listener);
		}
	}

	public void removeOnInformsListeners(OnInformsListener listener) {
		synchronized (mOnInformsListeners) {
			if (mOnInformsListeners.remove(listener)) {
				Log.i(DEBUG_TAG, String.format("Remove OnInformsListener: %s", listener));
			}
		}
	}

	public void addOnSignInListener(OnSignInListener listener) {
		if (mOnSignInListeners.contains(listener)) {
			throw new IllegalStateException("OnSignInListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnSignInListener: %s", listener));
		mOnSignInListeners.add(listener);
	}

	public void removeOnSignInListener(OnSignInListener listener) {
		if (mOnSignInListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnSignInListener: %s", listener));
		}
	}

	public void addOnSignUpListener(OnSignUpListener listener) {
		if (mOnSignUpListeners.contains(listener)) {
			throw new IllegalStateException("OnSignUpListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnSignUpListener: %s", listener));
		mOnSignUpListeners.add(listener);
	}

	public void removeOnSignUpListener(OnSignUpListener listener) {
		if (mOnSignUpListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnSignUpListener: %s", listener));
		}
	}

	public void addOnConnectionListener(OnConnectionListener listener) {
		if (mOnConnectionListeners.contains(listener)) {
			throw new IllegalStateException("OnConnectionListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnConnectionListener: %s", listener));
		mOnConnectionListeners.add(listener);
	}

	public void removeOnConnectionListener(OnConnectionListener listener) {
		if (mOnConnectionListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnConnectionListener: %s", listener));
		}
	}

	public void addOnRestorePasswordListener(OnRestorePasswordListener listener) {
		if (mOnRestorePasswordListeners.contains(listener)) {
			throw new IllegalStateException("OnRestorePasswordListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnRestorePasswordListener: %s", listener));
		mOnRestorePasswordListeners.add(listener);
	}

	public void removeOnRestorePasswordListener(OnRestorePasswordListener listener) {
		if (mOnRestorePasswordListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnRestorePasswordListener: %s", listener));
		}
	}

	public void addOnTerminalCommandsListener(OnTerminalCommandsListener listener) {
		if (mOnTerminalCommandsListeners.contains(listener)) {
			throw new IllegalStateException("OnTerminalCommandsListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnTerminalCommandsListener: %s", listener));
		mOnTerminalCommandsListeners.add(listener);
	}

	public void removeOnTerminalCommandsListener(OnTerminalCommandsListener listener) {
		if (mOnTerminalCommandsListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnTerminalCommandsListener: %s", listener));
		}
	}

	public void addOnBookmarksListener(OnBookmarksListener listener) {
		if (mOnBookmarksListeners.contains(listener)) {
			throw new IllegalStateException("OnBookmarksListener " + listener + " is already registered.");
		}
		Log.i(DEBUG_TAG, String.format("Add OnBookmarksListener: %s", listener));
		mOnBookmarksListeners.add(listener);
	}

	public void removeOnBookmarksListener(OnBookmarksListener listener) {
		if (mOnBookmarksListeners.remove(listener)) {
			Log.i(DEBUG_TAG, String.format("Remove OnBookmarksListener: %s", listener));
		}
	}

	/**
	 * Closes the stored session, if one exists, before the new object replaces it, so two
	 * instances never stay open through this path.
	 */
	private static HubSession getNewInstance() {
		if (mHubSession != null) {
			Log.i(DEBUG_TAG, "Closing previous HubSession.");
			mHubSession.closeSession();
		}
		Log.i(DEBUG_TAG, "Create new HubSession object.");
		mHubSession = new HubSession();
		return mHubSession;
	}

	/**
	 * Creates the instance lazily on first use. Later calls return the same object until something
	 * else replaces it.
	 */
	public static HubSession getInstance() {
		return (mHubSession != null) ? mHubSession : getNewInstance();
	}

	public int getSessionId() {
		return mSessionId;
	}

	public boolean isOnline() {
		return mIsOnline;
	}

	/**
	 * The reply comes back as CONNECT_KEY_PACKET. onPacket calls this listener directly on the
	 * receiving thread, not through the Handler.
	 */
	public void getHostConnectKey(int hostId, int clientId, OnConnectKeyListener listener) {
		if (listener == null) {
			throw new NullPointerException("OnConnectKeyListener can not be null.");
		}
		mOnConnectKeyListener = listener;
		sendPacketAsync(new Packets.GetConnectKey(hostId, clientId));
	}

	public void addHost(String hostName, String password, String description) {
		// The password is hashed with Utils.MD5 before it is sent. The server's reply arrives as
		// HOST_ITEM_PACKET, which adds the host to the cache.
		sendPacketAsync(new Packets.AddHost(hostName, Utils.MD5(password), description));
	}

	/**
	 * With no cache or with forced set, this sends a request and listeners hear back through
	 * HOSTS_LIST_PACKET on the Handler thread. Otherwise they receive the cached list
	 * synchronously on the calling thread.
	 */
	public void getHostList(boolean forced) {
		if (mHostList == null || forced) {
			sendPacketAsync(new Packets.GetHostList());
		} else {
			for (OnHostListListener listener : mOnHostListListeners) {
				listener.onHostList(mHostList);
			}
		}
	}

	/**
	 * Runs a linear search of the cache by id. It returns null both when the list was never
	 * fetched and when no host has that id.
	 */
	public Host getHostById(int hostId) {
		if (mHostList != null) {
			for (Host host : mHostList) {
				if (host.getHostId() == hostId) {
					return host;
				}
			}
		}
		return null;
	}

	public void removeHost(int hostId) {
		sendPacketAsync(new Packets.RemoveHost(hostId));
	}

	public void editHost(int hostId, String name) {
		// An empty name is sent as null. A null name throws a NullPointerException here.
		sendPacketAsync(new Packets.EditHost(hostId, name.length() == 0 ? null : name));
	}

	public void setHostOnlineNotify(int hostId) {
		sendPacketAsync(new Packets.SetHostNotify(hostId));
	}

	public void getHostScreenPreview(int hostId) {
		// The preview arrives as SCREEN_PREVIEW_PACKET, which stores it on the cached Host and
		// fires onHostChanged.
		sendPacketAsync(new Packets.GetScreenPreview(0, hostId));
	}

	/**
	 * Throws if no sign-in listener is registered. Listeners hear onSignInStarted synchronously;
	 * the connect and send then run on the executor. Success is reported later by
	 * HELLO_USER_PACKET, and a failed connect posts onUnableToConnect.
	 */
	public void signIn(String email, String password, String mobileName, int appVersion) {
		if (mOnSignInListeners.isEmpty()) {
			throw new IllegalStateException("OnSignInListener can not be empty. Please add listener.");
		}
		for (OnSignInListener listener : mOnSignInListeners) {
			listener.onSignInStarted();
		}
		mOnThreadsExecutor.execute(() -> {
			// Stored before connecting because the HELLO_USER_PACKET branch derives the next
			// encryption key from it.
			mPassword = Utils.MD5(password);
			if (connect(Settings.getHubHost(), Settings.getHubPort())) {
				// The initial key must be in place before the first packet, so HelloServer is sent
				// with it.
				setEncryptionKey(Settings.INIT_ENCRYPTION_KEY);
				sendPacketAsync(new Packets.HelloServer(email, mPassword, mobileName, appVersion, 2));
			} else {
				mHandler.post(() -> {
					for (OnConnectionListener listener : mOnConnectionListeners) {
						listener.onUnableToConnect();
					}
				});
			}
		});
	}

	/**
	 * The guard checks the error listeners, not the sign-up listeners, and throws
	 * NullPointerException. The password is passed as given, without the MD5 step used by signIn
	 * and addHost.
	 */
	public void signUp(String email, String password, String name) throws NullPointerException {
		if (mOnErrorsListeners.isEmpty()) {
			throw new NullPointerException("OnErrorsListener can not be empty. Please add listener.");
		}
		for (OnSignUpListener listener : mOnSignUpListeners) {
			listener.onSignUpStarted();
		}
		mOnThreadsExecutor.execute(() -> {
			if (connect(Settings.getHubHost(), Settings.getHubPort())) {
				setEncryptionKey(Settings.INIT_ENCRYPTION_KEY);
				sendPacketAsync(new Packets.SignUpUser(email, password, name, 2));
			} else {
				mHandler.post(() -> {
					for (OnConnectionListener listener : mOnConnectionListeners) {
						listener.onUnableToConnect();
					}
				});
			}
		});
	}

	/**
	 * Uses the same connect, initial key and send sequence as signIn. The server answers with
	 * REQUEST_NEW_PASSWORD_PACKET, and sendNewPassword then sends the new password over the
	 * connection opened here.
	 */
	public void requestRestoreAccountAccess(String email) {
		mOnThreadsExecutor.execute(() -> {
			if (connect(Settings.getHubHost(), Settings.getHubPort())) {
				setEncryptionKey(Settings.INIT_ENCRYPTION_KEY);
				sendPacketAsync(new Packets.RestoreAccount(email));
			} else {
				mHandler.post(() -> {
					for (OnConnectionListener listener : mOnConnectionListeners) {
						listener.onUnableToConnect();
					}
				});
			}
		});
	}

	public void sendNewPassword(String password) {
		sendPacketAsync(new Packets.NewPassword(password));
	}

	public void removeTerminalCommand(TerminalCommand terminalCommand) {
		sendPacketAsync(new Packets.TerminalAction(
				terminalCommand.getCommandId(), Packets.TerminalAction.Action.RemoveCommand));
	}

	public void addTerminalCommand(String name, String command) {
		sendPacketAsync(new Packets.TerminalAction(
				name, command, Packets.TerminalAction.Action.AddCommand));
	}

	/**
	 * The list arrives as TERMINAL_COMMANDS_LIST_PACKET and goes to every terminal commands
	 * listener.
	 */
	public void getTerminalCommandsList() {
		sendPacketAsync(new Packets.TerminalAction(Packets.TerminalAction.Action.GetCommands));
	}

	public void addPathBookmark(int hostId, String path, String description) {
		// Add sends the host, path and description with bookmark id 0. Remove sends only the
		// bookmark id, with host 0 and null strings.
		sendPacketAsync(new Packets.BookmarksAction(hostId, 0, path, description, Packets.BookmarksAction.Action.Add));
	}

	public void removePathBookmark(int bookmarkId) {
		sendPacketAsync(new Packets.BookmarksAction(0, bookmarkId, null, null, Packets.BookmarksAction.Action.Remove));
	}

	/**
	 * Throws when no bookmarks listener is registered. The answer arrives as
	 * BOOKMARKS_LIST_PACKET.
	 */
	public void getPathBookmarks(int hostId) {
		if (mOnBookmarksListeners.isEmpty()) {
			throw new IllegalStateException("OnBookmarksListeners can not be empty. Please add listener.");
		}
		sendPacketAsync(new Packets.BookmarksAction(hostId, 0, null, null, Packets.BookmarksAction.Action.GetBookmarks));
	}

	public void sendLicenseState(boolean isActivated, String expireLicenseDate) {
		sendPacketAsync(new Packets.License(isActivated, expireLicenseDate));
	}

	public void sendFCMToken(String fcmToken, OnFCMTokenSavedListener listener) {
		// Replaces any earlier listener and may be null. The device model is trimmed before it is
		// sent alongside the token.
		mOnFCMTokenSavedListener = listener;
		sendPacketAsync(new Packets.UserGCMID(fcmToken, Build.MODEL.trim()));
	}

	/**
	 * Waits up to 4000 ms for the connection. Any IOException returns false; on success the socket
	 * is handed to setClientSocket for the later packet sends.
	 */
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

	@Override
	protected void onDisconnected() {
		// Cleared right away so isOnline reflects the drop before the posted callbacks run.
		mIsOnline = false;
		mHandler.post(() -> {
			for (OnConnectionListener listener : mOnConnectionListeners) {
				listener.onDisconnected();
			}
		});
	}

	@Override
	public void onPacket(final Packet receivedPacket) {
		Log.i("GPPRV_Session", String.format("Receive packet <- %s",
				receivedPacket.getPacketTypeStr()));
		switch (receivedPacket.getPacketType()) {
			case Packet.HELLO_USER_PACKET:
				Packets.HelloUser helloUser = (Packets.HelloUser) receivedPacket;
				mIsOnline = true;
				mSessionId = helloUser.getSessionId();
				// Switches from the initial key to the first 15 characters of the stored hash,
				// converted to bytes. substring throws if the hash is shorter than 15 characters
				// or if signIn never set it.
				setEncryptionKey(mPassword.substring(0, 15).getBytes());
				mHandler.post(() -> {
					for (OnSignInListener listener : mOnSignInListeners) {
						listener.onSignInSucceeded();
					}
				});
				break;
			case Packet.HOSTS_LIST_PACKET:
				// Listeners receive the cached list object itself, so later changes made by
				// onPacket show up in the list they hold.
				mHostList = ((Packets.HostList) receivedPacket).getHosts();
				mHandler.post(() -> {
					for (OnHostListListener listener : mOnHostListListeners) {
						listener.onHostList(mHostList);
					}
				});
				break;
			case Packet.HOST_ITEM_PACKET:
				final Host host = ((Packets.HostItem) receivedPacket).getHost();
				// Until a host list is fetched there is no list to update; the fetch brings the host.
				if (mHostList == null) break;
				// A host is matched by id. A known host is replaced at its own index; an unknown
				// host is appended, so with three cached hosts a new one gets onHostAdded(3).
				boolean isNewHost = true;
				for (Host h : mHostList) {
					if (h.getHostId() == host.getHostId()) {
						isNewHost = false;
						mHostList.set(mHostList.indexOf(h), host);
						break;
					}
				}
				if (isNewHost) {
					mHostList.add(host);
					mHandler.post(() -> {
						for (OnHostListListener listener : mOnHostListListeners) {
							// The index is computed when the posted runnable runs, so it reflects
							// the list at that moment.
							listener.onHostAdded(mHostList.indexOf(host));
						}
					});
				} else {
					mHandler.post(() -> {
						for (OnHostListListener listener : mOnHostListListeners) {
							listener.onHostChanged(mHostList.indexOf(host));
						}
					});
				}
				break;
			case Packet.HOST_ITEM_REMOVED_PACKET:
				int hostId = ((Packets.HostRemoved) receivedPacket).getHostId();
				if (mHostList == null) break;
				for (Host listedHost : mHostList) {
					if (listedHost.getHostId() == hostId) {
						// The index is read before the removal, because indexOf finds nothing
						// afterwards. The loop breaks right after removing, which avoids iterating
						// a list that has just been modified.
						final int index = mHostList.indexOf(listedHost);
						mHostList.remove(listedHost);
						mHandler.post(() -> {
							for (OnHostListListener listener : mOnHostListListeners) {
								listener.onHostRemoved(index);
							}
						});
						break;
					}
				}
				break;
			case Packet.SCREEN_PREVIEW_PACKET:
				Packets.ScreenPreview screenPreview = (Packets.ScreenPreview) receivedPacket;
				if (mHostList == null) break;
				for (Host listedHost : mHostList) {
					if (listedHost.getHostId() == screenPreview.getHostId()) {
						// The preview is stored on the cached Host, so listeners read it from the
						// list entry at the reported index.
						listedHost.setPreview(screenPreview.getPreview());
						mHandler.post(() -> {
							for (OnHostListListener listener : mOnHostListListeners) {
								listener.onHostChanged(mHostList.indexOf(listedHost));
							}
						});
						break;
					}
				}
				break;
			case Packet.CONNECT_KEY_PACKET:
				Packets.ConnectKey connectKeyPacket = (Packets.ConnectKey) receivedPacket;
				// Called only if getHostConnectKey set a listener. A key arriving before that is
				// dropped.
				if (mOnConnectKeyListener != null) {
					mOnConnectKeyListener.onConnectKey(connectKeyPacket.getConnectKey());
				}
				break;
			case Packet.TERMINAL_COMMANDS_LIST_PACKET:
				final Packets.TerminalCommands terminalCommands = (Packets.TerminalCommands) receivedPacket;
				mHandler.post(() -> {
					for (OnTerminalCommandsListener listener : mOnTerminalCommandsListeners) {
						listener.onCommandsList(terminalCommands.getCommands());
					}
				});
				break;
			case Packet.REQUEST_NEW_PASSWORD_PACKET: // restore account: enter new password
				mHandler.post(() -> {
					for (OnRestorePasswordListener listener : mOnRestorePasswordListeners) {
						listener.onEnterNewPassword();
					}
				});
				break;
			case Packet.SIGN_UP_SUCCESS_PACKET:
				// Tells sign-up listeners whether the new account still needs activation.
				final Packets.SingUpSuccess singUpSuccess = (Packets.SingUpSuccess) receivedPacket;
				mHandler.post(() -> {
					for (OnSignUpListener listener : mOnSignUpListeners) {
						listener.onSignUpSucceeded(singUpSuccess.isNeedActivation());
					}
				});
				break;
			case Packet.BOOKMARKS_LIST_PACKET:
				final Packets.Bookmarks bookmarks = (Packets.Bookmarks) receivedPacket;
				mHandler.post(() -> {
					for (OnBookmarksListener listener : mOnBookmarksListeners) {
						listener.onBookmarksList(bookmarks.getBookmarks());
					}
				});
				break;
			case Packet.FCM_TOKEN_SAVED_SUCCESS_PACKET:
				// Runs directly on the receiving thread, like the connect key callback.
				if (mOnFCMTokenSavedListener != null) {
					mOnFCMTokenSavedListener.onTokenSaved();
				}
				break;
			case Packet.INFORMATION_PACKET:
				final Packets.Inform inform = (Packets.Inform) receivedPacket;
				mHandler.post(() -> {
					// -1 marks a plain text message instead of a code
					if (inform.getInfoCode() == -1) {
						for (OnInformsListener listener : mOnInformsListeners) {
							listener.onInformMessage(inform.getInfoText());
						}
					} else {
						for (OnInformsListener listener : mOnInformsListeners) {
							listener.onInformCode(inform.getInfoCode());
						}
					}
				});
				break;
			case Packet.ERROR_PACKET:
				final Packets.Error error = (Packets.Error) receivedPacket;
				mHandler.post(() -> {
					// -1 marks a plain text message instead of a code
					if (error.getErrorCode() == -1) {
						for (OnErrorsListener listener : mOnErrorsListeners) {
							listener.onErrorMessage(error.getErrorText());
						}
					} else {
						for (OnErrorsListener listener : mOnErrorsListeners) {
							listener.onErrorCode(error.getErrorCode());
						}
					}
				});
				break;
			// Packet types that have no case here are ignored.
			default:
				break;
		}
	}

}
