/*
 * Runs a client session with a relay hub: a background thread opens the TCP connection and sends a
 * HelloServer, RestoreAccount or SignUpUser packet under the fixed hello key. Replies from the
 * server arrive in onPacket as JSON objects. Those replies update the shared state (session state,
 * session id, and the host list with its previews) and are passed to registered listeners, most of
 * them posted to mHandler's thread. Request methods send their packets through sendPacketAsync and
 * get their answers later in onPacket. After HelloUser assigns a session id, the encryption key
 * switches to one derived from the password. From then on a dropped connection or failed connect
 * leads to a new sign-in, unless closeSession was called.
 */
package com.galravia.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galravia.main.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HubSession extends Session {
	/**
	 * Bound to the Looper of the thread that constructs the session, so construction must happen
	 * on a thread with a Looper; every callback posted here runs on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by a HostList packet and changed in place by HostItem, HostRemoved and ScreenPreview; it
	 * stays null until the first HostList arrives, which the HostItem and HostRemoved handlers
	 * check for.
	 */
	private ArrayList<Host> mHostList;
	private OnHostListListener mHostListListener;
	private OnHubSessionListener  mHubSessionListener;
	private OnSignInListener mSignInListener;
	private OnSignUpListener mSignUpListener;
	private OnChangePasswordListener mChangePasswordListener;
	private OnBookmarksListener mBookmarksListener;
	private OnTerminalListener mTerminalListener;
	private OnConnectKeyListener mConnectKeyListener;
	private OnUserGCMIDSavedListener mGCMIDSavedListener;
	private OnHubErrorsListener mOnErrorsListener;
	private  Context mContext;
	/**
	 * Kept so HelloUser can derive the session key, and so disconnect and the reconnect timer can
	 * sign in again with the same credentials.
	 */
	private String mLogin;
	private String mPassword;
	/**
	 * Stays -1 until a HelloUser packet assigns an id. Any other value enables automatic
	 * reconnects in signIn and disconnect, while -1 makes a failed connect report
	 * onUnableToConnect instead.
	 */
	private int mSessionId = -1;
	/**
	 * Cancelled by closeSession; signIn schedules its 6000 ms retries here.
	 */
	private Timer mReconnectTimer = new Timer();
	/**
	 * Set by closeSession and never reset; it suppresses reconnect scheduling and the
	 * onDisconnected callback.
	 */
	private boolean  mIsClosingSession = false;
	private Host mCurrentHost;
	private Gson gson = new Gson();
	/**
	 * Shared by signIn, restoreAccount and signUp; while this thread is alive, a call to any of
	 * them starts no new connection.
	 */
	private Thread mConnectThread;
	
	/**
	 * Offline at start and after disconnect, SignInProgress while the sign-in thread runs, Online
	 * after HelloUser.
	 */
	public static enum SessionState {Offline, Online, SignInProgress};
	public static interface OnHostListListener {
		public abstract void onHostList(ArrayList<Host> hostlist);
		public abstract void onHostListChanged();
	}
	
	public static interface OnHubSessionListener{
		public abstract void onUnableToConnect();
		public abstract void onDisconnected();
		
	}
	
	public static interface OnSignInListener{
		public abstract void onSignIn();
	}
	
	public static interface OnSignUpListener{
		public abstract void onSignUp();
	}
	
	public static interface OnChangePasswordListener{
		public abstract void onChangePassword();
	}
	public static interface OnBookmarksListener{
		public abstract void onReturnBookmarks(ArrayList<Bookmark> bookmarks);
	}
	
	public static interface OnTerminalListener{
		public abstract void onCommands(ArrayList<TerminalCommand> commands);
	}
	
	public static interface OnConnectKeyListener{
		public abstract void onConnectKey(String key);
	}
	
	public static interface OnUserGCMIDSavedListener{
		public abstract void onGCMIDSaved();
	}
	
	public static interface OnHubErrorsListener{
		public abstract void onError(int errorCode, String errorText);
	}
	
	public void setOnHostListListener(OnHostListListener listener){
		mHostListListener =  listener; 
	}
	
	public void setOnHubSessionListener(OnHubSessionListener connectListener){
		mHubSessionListener = connectListener;
	}
	
	public void setOnSignInListener(OnSignInListener signInListenter){
		mSignInListener = signInListenter;
	}
	
	public void setOnSignUpListener(OnSignUpListener signUpListener){
		mSignUpListener = signUpListener;
	}
	
	public void setOnChangePasswordListener(OnChangePasswordListener listener){
		mChangePasswordListener = listener;
	}
	
	public void setOnErrorListener(OnHubErrorsListener listener){
		mOnErrorsListener = listener;
	}
	
	public int getSessionID(){
		return mSessionId;
	}
	
	 private SessionState mSessionState = SessionState.Offline;
	 
	 	
	public SessionState 	getState(){
        return 	mSessionState;	
	}
	
	public String getUserLogin(){
		return mLogin;
	}
	
	public HubSession(Context context){
		super();
		mContext = context;
		
	}
	
	/**
	 * Blocks for up to 4000 ms, so it is only called from the background connect threads; any
	 * IOException gives false, and no socket is handed to the base class.
	 */
	private boolean connect(String host, int port){
		boolean connected = false;
		try{
			Socket client = new Socket();
			client.connect(new InetSocketAddress(host, port), 4000); 
			setClientSocket(client);
            connected = true;
		}
		catch (IOException e) {
			
		}
		return connected;
	}
	
	/**
	 * Marks the session as closing before the base class shuts down, so a later disconnect call
	 * neither notifies the listener nor signs in again.
	 */
	public void closeSession(){
		mIsClosingSession = true;
		//stop all timers
		mReconnectTimer.cancel();
		super.closeSession();
	}
	
	/**
	 * Identifies the device to the hub as the ANDROID_ID value followed by the device model in
	 * parentheses.
	 */
	private String getUID(){
		return Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "(" + Build.MODEL + ")";
	}
	
	public void getPreview (int hostId){
		// The reply arrives as a ScreenPreview packet and is stored on the matching host in
		// mHostList.
		sendPacketAsync(new Packets.GetScreenPreview(0, hostId));
	}
	
	/**
	 * The reply arrives as a HostList packet, which replaces mHostList.
	 */
	public void getHostList(){
		sendPacketAsync(new Packets.GetHostList());
	}
	
	public ArrayList<Host> getCurrentHostList(){
		return mHostList;
	}

	public Host getCurrentHost() {
		return mCurrentHost;
	}

	public void setCurrentHost(Host host) {
		this.mCurrentHost = host;
	}

	/**
	 * The listener is kept for the ConnectKey reply and is called directly on the thread that
	 * delivers packets, not through mHandler.
	 */
	public void getHostConnectKey (int userSessionId, int hostSessionId, OnConnectKeyListener listener){
		mConnectKeyListener = listener;
		sendPacketAsync(new Packets.GetConnectKey(userSessionId, hostSessionId));		
	}
	
	public void addBookmark (int host_id, String host_key, String bookmark_description){
		// An add sends bookmark id 0; removeBookmark does the reverse, sending host id 0 with only
		// the bookmark id.
		sendPacketAsync(new Packets.BookmarksAction(host_id, 0, host_key, bookmark_description, Packets.BookmarksAction.Action.Add));
	}
	
	public void removeBookmark (int bookmark_id){
		sendPacketAsync(new Packets.BookmarksAction(0, bookmark_id, null, null, Packets.BookmarksAction.Action.Remove));
	}
	
	/**
	 * Each call replaces the previous listener, so only the latest caller receives the Bookmarks
	 * reply; getCommandsList works the same way.
	 */
	public void getBookmarks (int host_id, OnBookmarksListener listener){
		mBookmarksListener = listener;
		sendPacketAsync(new Packets.BookmarksAction(host_id, 0, null, null, Packets.BookmarksAction.Action.GetBookmarks));
	}
	
	public void getCommandsList(OnTerminalListener listener){
		mTerminalListener = listener;
		sendPacketAsync(new Packets.TerminalAction(Packets.TerminalAction.Action.GetCommands));
	}
	
	public void saveCommand(String command, String description){
		sendPacketAsync(new Packets.TerminalAction(command, description, Packets.TerminalAction.Action.AddCommand));
	}
	
	public void removeCommand(int command_id){
		sendPacketAsync(new Packets.TerminalAction(command_id, Packets.TerminalAction.Action.RemoveCommand));
	}
	
	
	public void addHost(String hostName, String hostPassword, String hostDescription){
		// Only the MD5Pass result of the host password is sent, and an empty description goes out
		// as null; editHost treats an empty description the same way.
		sendPacketAsync(new Packets.AddHost(hostName, MD5Pass(hostPassword), hostDescription.length() > 0 ? hostDescription : null));	
	}
	
	public void removeHost(int hostId){
		sendPacketAsync(new Packets.RemoveHost(hostId));
	}
	
	public void editHost(int hostId, String hostDescription){
		sendPacketAsync(new Packets.EditHost(hostId, hostDescription.length() == 0? null : hostDescription));
	}
	
	public void setHostOnlineNotify (int hostId){
		sendPacketAsync(new Packets.SetHostNotify(hostId));
	}
	
	/**
	 * The listener is called directly on the packet thread when GCMIDSaved arrives.
	 */
	public void sendUserGCMId(String GCMID, OnUserGCMIDSavedListener listener){
		mGCMIDSavedListener = listener;
		sendPacketAsync(new Packets.UserGCMID(GCMID, Build.MODEL.trim()));		
	}
	
	public void sendLicenseDetails(boolean isPaid, String orderId){
		sendPacketAsync(new Packets.License(isPaid, orderId));	
	}
	
	
	public void signIn (final  String login, final String password, OnSignInListener listener){
		mSignInListener = listener;
		signIn(login, password);
	}
	
	/**
	 * Credentials are stored even when a connect thread is already running and no new attempt
	 * starts, so the next reconnect uses them.
	 */
	public  void signIn (final String login, final String password){
		mLogin = login;
		mPassword = password;
		if (mConnectThread == null || (!mConnectThread.isAlive()))
		{
			mConnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					mSessionState = SessionState.SignInProgress;
					// On success, the fixed hello key encrypts HelloServer; the key is replaced
					// only when HelloUser arrives.
					if(connect("relay.example", 5434)) {
						setEncryptionKey(GPP_HUB_HELLO_KEY);
						sendPacketAsync(new Packets.HelloServer(login,MD5Pass(password),getUID(), getAppVersion(mContext), PROTOCOL_VERSION));
					}
					else {
						// Retries after 6000 ms only once a session has been established and while
						// closeSession has not been called; each failed retry schedules the next
						// one.
						if (!mIsClosingSession && mSessionId != -1){
							mReconnectTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									signIn(login, password);									
								}
							}, 6000L);
						}
						// Before the first successful sign-in, a failed connect is reported once
						// through onUnableToConnect on the Handler thread, with no retry.
						if (mSessionId == -1){
							if(mHubSessionListener != null){
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mHubSessionListener.onUnableToConnect();
									}
								});
							}
						}
					}
				}
			});
			mConnectThread.start();
		}
	}
	
	/**
	 * Uses the same connect pattern as signIn, but sends RestoreAccount and never retries.
	 */
	public void restoreAccount(final String email){
		if (mConnectThread == null || (!mConnectThread.isAlive()))
		{
			mConnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(connect("relay.example", 5434)) {
						setEncryptionKey(GPP_HUB_HELLO_KEY);
						sendPacketAsync(new Packets.RestoreAccount(email));
					}
					else{
						if(mHubSessionListener != null){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHubSessionListener.onUnableToConnect();
								}
							});
						}					
					}
				}
			});
			mConnectThread.start();
		}		
	}
	
	public void changePassword(String password){
		sendPacketAsync(new Packets.NewPassword(password));		
	}
	
	/**
	 * Success comes back as the SingUpSuccess packet handled in onPacket.
	 */
	public void signUp(final String login, final String password, final String email){
		if (mConnectThread == null || (!mConnectThread.isAlive()))
		{
			mConnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(connect("relay.example", 5434)) {
						setEncryptionKey(GPP_HUB_HELLO_KEY);
						sendPacketAsync(new Packets.SignUpUser(login,password,email));
					}
					else{
						if(mHubSessionListener != null){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHubSessionListener.onUnableToConnect();
								}
							});
						}
					}
				}
			});
			mConnectThread.start();
		}
	}
	
	/**
	 * Any lookup failure is rethrown unchecked, so callers never get a fallback value.
	 */
	public static int getAppVersion (Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (Exception e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	@Override
	public void onPacket(final JsonObject packet) {
		try{
			String head =  packet.get("head").getAsString();
	        Log.i("GPP", String.format("Получен пакет - %s", head));
			//=======================================
			//Server packets
			//=======================================
		   switch(head){
			   case "HelloUser":
				   mSessionState = SessionState.Online;
	        	   mSessionId = packet.get("session_id").getAsInt();
	        	   // From here on, the first 15 characters of MD5Pass(mPassword) serve as the
	        	   // encryption key, so mPassword must still hold the password passed to signIn.
	        	   setEncryptionKey(MD5Pass(mPassword).substring(0, 15).getBytes());
	        	   if (mSignInListener != null){
	        		   mHandler.post(new Runnable() {
						@Override
						public void run() {
							mSignInListener.onSignIn();
						}
					});
	        	   }
	        	   break;
			   case "SingUpSuccess":
				   if (mSignUpListener != null){
	        		   mHandler.post(new Runnable() {
	        			   @Override
	        			   public void run() {
	        				   mSignUpListener.onSignUp();
	        			   }
					});
	        	   }
	        	   break;
		   
			   case "NeedNewPassword":
				   if (mChangePasswordListener != null){
	        		   mHandler.post(new Runnable() {
	        			   @Override
	        			   public void run() {
	        				   mChangePasswordListener.onChangePassword();
	        			   }
		        	   });
	        	   }
	        	   break;
			   case "HostList":
				   // Replaces the whole list; the listener receives the same list object that
				   // later HostItem, HostRemoved and ScreenPreview packets modify.
				   mHostList = gson.fromJson(packet.get("hosts"), 
							new TypeToken<ArrayList<Host>>(){}.getType() );
						if (mHostListListener != null){
		        		   mHandler.post(new Runnable() {
							@Override
							public void run() {
								mHostListListener.onHostList(mHostList);
							}
						});
	        		 
	        	   }
						// Requests a preview for each online host; each one arrives later as a
						// ScreenPreview packet.
						for (Host host : mHostList) {
							if (host.isOnline())
							 getPreview(host.getHostId());
						}
						break;
				case "HostItem":
					final Host hostItem = gson.fromJson(packet.get("host"), Host.class);
					// The list is shown by the UI, so it is changed only on the UI thread
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mHostList == null)
								return;
							// Example: with hosts 3 and 7 listed, a HostItem for 7 replaces entry
							// 7 but keeps its old preview. A HostItem for 9 is appended and, if
							// online, gets a preview request.
							boolean add = true;
							for (int i = 0; i < mHostList.size(); i++)
							{
								if (mHostList.get(i).getHostId() == hostItem.getHostId())
								{
									add = false;
									hostItem.setPreview(mHostList.get(i).getPreview());
									mHostList.set(i, hostItem);
									break;
								}
							}
							if (add)
							{
								mHostList.add(hostItem);
							}
							if (hostItem.isOnline() && hostItem.getPreview() == null)
							{
								getPreview(hostItem.getHostId());
							}
						}
					});
					// Posted after the list update on the same Handler, so the listener runs after
					// the list has changed.
					if (mHostListListener != null)
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								//New item
								mHostListListener.onHostListChanged();
							}
						});
					break;
				case "HostRemoved":
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mHostList == null)
								return;
							// Breaking right after remove ends the loop before the list's iterator
							// is used again, which would otherwise throw
							// ConcurrentModificationException.
							for (Host item : mHostList) {
									if (item.getHostId() == packet.get("host_id").getAsInt())
									{
										mHostList.remove(item);
										break;
									}
							}
						}
					});
					if (mHostListListener != null)
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								//item removed
							mHostListListener.onHostListChanged();
							}
						});
					break;
				case "ScreenPreview":
					Bitmap preview;
					for (Host host : mHostList) {
						if (host.getHostId() == packet.get("host_id").getAsInt())
						{
							// Decodes the base64 image and stores a mutable RGB_565 copy on the
							// matching host; an unknown host id changes nothing but still notifies
							// the listener.
							byte[] imageData = Base64.decode(packet.get("data").getAsString(), Base64.DEFAULT);
							preview = BitmapFactory
		    		                .decodeByteArray(imageData, 0, imageData.length);
							host.setPreview(preview.copy(Bitmap.Config.RGB_565, true));
							break;
						}
					}
		           
					if (mHostListListener != null)
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mHostListListener.onHostListChanged();
							}
						}); 
					break;

					
				case "Bookmarks":
					if (mBookmarksListener != null){
						final ArrayList<Bookmark> bookmarks = gson.fromJson(packet.get("bookmarks"), 
								new TypeToken<ArrayList<Bookmark>>(){}.getType() );
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mBookmarksListener.onReturnBookmarks(bookmarks);
							}
						});
					}
					break;
					
				case "TerminalCommands":
					if (mTerminalListener != null){
						final ArrayList<TerminalCommand> commands = gson.fromJson(packet.get("commands"),
								new TypeToken<ArrayList<TerminalCommand>>() {}.getType());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mTerminalListener.onCommands(commands);
							}
						});
						
					}
					break;
					
				case "ConnectKey":
					if (mConnectKeyListener != null){
						mConnectKeyListener.onConnectKey(packet.get("key").getAsString());
					}
					break;
					
				case "GCMIDSaved":
					if (mGCMIDSavedListener != null){
						mGCMIDSavedListener.onGCMIDSaved();
					}
					break;
				case "Error":
					final int errorCode = packet.get("code").getAsInt();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Code -1 means the packet carries its own text, which is shown and
							// passed to the listener. Any other code is looked up in ErrorCodes,
							// and the listener gets an empty string.
							if(errorCode == -1){							
								Toast.makeText(mContext, packet.get("text").getAsString(), Toast.LENGTH_LONG).show();
								if (mOnErrorsListener != null){
									mOnErrorsListener.onError(errorCode, packet.get("text").getAsString());
								}
							}
							else{
								Toast.makeText(mContext, ErrorCodes.getErrorText(errorCode), Toast.LENGTH_LONG).show();
								if (mOnErrorsListener != null){
									mOnErrorsListener.onError(errorCode, "");
								}
							}
						}
					});
					break;
					
				case "Inform":
					final int infoCode = packet.get("code").getAsInt();
					 mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Follows the same rule as Error: -1 shows the packet text, and other
							// codes map to a string resource through InformCodes.
							if(infoCode == -1){
								Toast.makeText(mContext, packet.get("text").getAsString(), Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(mContext, InformCodes.getInfromText(infoCode), Toast.LENGTH_LONG).show();
							}	
						}
					});
					break;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void disconnect() {
		// Unless closeSession was called, it posts onDisconnected and, if a session had been
		// established, signs in again with the stored credentials.
		mSessionState = SessionState.Offline;
		if (!mIsClosingSession){
 	   	   if (mHubSessionListener != null){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mHubSessionListener.onDisconnected();
					}
				});
 	   	   }
 	   	   
		   if (mSessionId != -1){					
			   signIn(mLogin, mPassword);
		   }
		}
	}


}
