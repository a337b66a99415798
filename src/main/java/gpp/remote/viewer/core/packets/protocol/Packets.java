/*
 * Defines the messages of both connections, one nested class per packet type, each storing its
 * type number in mPacketType from its constructor. Classes the app sends take their values in the
 * constructor and have no getters. Classes it receives have a no-argument constructor, which Gson
 * uses when building them, plus getters. Byte payloads are held as Base64 text in a String field
 * and converted by encode and decode. Gson writes enum fields as their constant names, so renaming
 * a constant changes what goes over the wire.
 */
package gpp.remote.viewer.core.packets.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import gpp.remote.viewer.core.models.Bookmark;
import gpp.remote.viewer.core.models.Drive;
import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.Process;
import gpp.remote.viewer.core.models.TerminalCommand;

import java.util.ArrayList;

/**
 * Every packet of the hub and host connections: a JSON object with its class name as "head" and
 * its type as "packetType"; byte data travels as Base64 (NO_WRAP) strings.
 */
public final class Packets {

    /**
     * The class only holds the nested packet classes and is never instantiated.
     */
    private Packets() {
    }

    /**
     * Null stays null, so a packet built without bytes carries no data. NO_WRAP keeps the Base64
     * on a single line with no inserted line breaks.
     */
    private static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text. Each call allocates a new
     * array, so a caller needing the bytes twice should keep the result.
     */
    private static byte[] decode(String data) {
        return data == null ? null : Base64.decode(data, Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------- both connections

    public static class KeepAlive extends Packet {
        /**
         * No fields: only the type number is sent.
         */
        public KeepAlive() {
            mPacketType = KEEP_ALIVE_PACKET;
        }
    }

    public static class Inform extends Packet {
        /**
         * The -1 survives when the JSON has no "code", because Gson builds received packets
         * through this no-argument constructor, which runs the field initializers.
         */
        @SerializedName("code")
        private int mCode = -1;
        @SerializedName("text")
        private String mText;

        public Inform() {
            mPacketType = INFORMATION_PACKET;
        }

        public int getInfoCode() {
            return mCode;
        }

        public String getInfoText() {
            return mText;
        }
    }

    /**
     * Same shape as Inform. A missing "code" likewise leaves -1, which tells it apart from a real
     * code.
     */
    public static class Error extends Packet {
        @SerializedName("code")
        private int mCode = -1;
        @SerializedName("text")
        private String mText;

        public Error() {
            mPacketType = ERROR_PACKET;
        }

        public int getErrorCode() {
            return mCode;
        }

        public String getErrorText() {
            return mText;
        }
    }

    /**
     * Sent by the hub (the host's preview in the host list, with host_id) and by a host (one screen's
     * preview, with screen).
     */
    public static class ScreenPreview extends Packet {
        /**
         * A host's preview has no "host_id", so the value stays 0. A hub preview has no "screen",
         * so that value stays 0.
         */
        @SerializedName("host_id")
        private int mHostId;
        @SerializedName("screen")
        private int mScreen;
        @SerializedName("data")
        private String mData;

        public ScreenPreview() {
            mPacketType = SCREEN_PREVIEW_PACKET;
        }

        public int getHostId() {
            return mHostId;
        }

        public int getScreen() {
            return mScreen;
        }

        /**
         * Decodes afresh on every call; see decode.
         */
        public byte[] getData() {
            return decode(mData);
        }

        /**
         * BitmapFactory returns null for bytes it cannot read, so null here means either no data
         * or an undecodable image.
         */
        public Bitmap getPreview() {
            byte[] data = getData();
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    // ---------------------------------------------------------------- hub: client -> hub

    public static class HelloServer extends Packet {
        @SerializedName("email")
        private String mEmail;
        @SerializedName("password")
        private String mPassword;
        @SerializedName("mobile_name")
        private String mMobileName;
        @SerializedName("app_version")
        private int mAppVersion;
        @SerializedName("client_type")
        private int mClientType;

        /**
         * The password goes out exactly as passed in; no hashing happens in this class.
         */
        public HelloServer(String email, String password, String mobileName, int appVersion, int clientType) {
            mPacketType = HELLO_SERVER_PACKET;
            mEmail = email;
            mPassword = password;
            mMobileName = mobileName;
            mAppVersion = appVersion;
            mClientType = clientType;
        }
    }

    public static class SignUpUser extends Packet {
        @SerializedName("email")
        private String mEmail;
        @SerializedName("password")
        private String mPassword;
        @SerializedName("name")
        private String mName;
        @SerializedName("client_type")
        private int mClientType;

        /**
         * Like HelloServer, it sends the password field as given, so any hashing must happen
         * before this constructor.
         */
        public SignUpUser(String email, String password, String name, int clientType) {
            mPacketType = SIGN_UP_USER_PACKET;
            mEmail = email;
            mPassword = password;
            mName = name;
            mClientType = clientType;
        }
    }

    public static class RestoreAccount extends Packet {
        @SerializedName("email")
        private String mEmail;

        public RestoreAccount(String email) {
            mPacketType = REQUEST_RESET_USER_PASSWORD_PACKET;
            mEmail = email;
        }
    }

    public static class NewPassword extends Packet {
        @SerializedName("password")
        private String mPassword;

        public NewPassword(String password) {
            mPacketType = NEW_PASSWORD_FOR_USER_PACKET;
            mPassword = password;
        }
    }

    /**
     * Both ids are ints and are always written, since Gson serializes primitives even when they
     * are 0.
     */
    public static class GetConnectKey extends Packet {
        @SerializedName("host_id")
        private int mHostId;
        @SerializedName("client_id")
        private int mClientId;

        public GetConnectKey(int hostId, int clientId) {
            mPacketType = REQUEST_GET_CONNECTION_KEY_PACKET;
            mHostId = hostId;
            mClientId = clientId;
        }
    }

    public static class AddHost extends Packet {
        @SerializedName("name")
        private String mName;
        @SerializedName("password")
        private String mPassword;
        @SerializedName("description")
        private String mDescription;

        /**
         * The host's name, password and description are sent as plain JSON strings.
         */
        public AddHost(String name, String password, String description) {
            mPacketType = REQUEST_ADD_HOST_PACKET;
            mName = name;
            mPassword = password;
            mDescription = description;
        }
    }

    public static class GetHostList extends Packet {
        public GetHostList() {
            mPacketType = REQUEST_GET_HOST_LIST_PACKET;
        }
    }

    public static class RemoveHost extends Packet {
        @SerializedName("host_id")
        private int mHostId;

        public RemoveHost(int hostId) {
            mPacketType = REQUEST_REMOVE_HOST_PACKET;
            mHostId = hostId;
        }
    }

    public static class EditHost extends Packet {
        @SerializedName("host_id")
        private int mHostId;
        @SerializedName("name")
        private String mName;

        public EditHost(int hostId, String name) {
            mPacketType = REQUEST_EDIT_HOST_PACKET;
            mHostId = hostId;
            mName = name;
        }
    }

    public static class SetHostNotify extends Packet {
        @SerializedName("host_id")
        private int mHostId;

        public SetHostNotify(int hostId) {
            mPacketType = REQUEST_SET_NOTIFY_HOST_WHEN_ONLINE_PACKET;
            mHostId = hostId;
        }
    }

    /**
     * Sends the screen number and the host id together in one packet.
     */
    public static class GetScreenPreview extends Packet {
        @SerializedName("screen")
        private int mScreen;
        @SerializedName("host_id")
        private int mHostId;

        public GetScreenPreview(int screen, int hostId) {
            mPacketType = REQUEST_SCREEN_PREVIEW_PACKET;
            mScreen = screen;
            mHostId = hostId;
        }
    }

    /**
     * Three constructors each set the action plus a different subset: the command id, or name and
     * command, or nothing more. Fields a constructor leaves unset stay 0 or null.
     */
    public static class TerminalAction extends Packet {
        public enum Action {
            AddCommand,
            RemoveCommand,
            GetCommands
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("command_id")
        private int mCommandId;
        @SerializedName("name")
        private String mName;
        @SerializedName("command")
        private String mCommand;

        /**
         * Leaves mName and mCommand null.
         */
        public TerminalAction(int commandId, Action action) {
            mPacketType = ACTION_WITH_TERMINAL_PACKET;
            mCommandId = commandId;
            mAction = action;
        }

        /**
         * Leaves mCommandId at 0.
         */
        public TerminalAction(String name, String command, Action action) {
            mPacketType = ACTION_WITH_TERMINAL_PACKET;
            mName = name;
            mCommand = command;
            mAction = action;
        }

        public TerminalAction(Action action) {
            mPacketType = ACTION_WITH_TERMINAL_PACKET;
            mAction = action;
        }
    }

    /**
     * One constructor serves all three actions, so the caller passes 0 or null for the fields its
     * action does not use. The description goes out under the key "descr", not "description".
     */
    public static class BookmarksAction extends Packet {
        public enum Action {
            Add,
            Remove,
            GetBookmarks
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("host_id")
        private int mHostId;
        @SerializedName("bookmark_id")
        private int mBookmarkId;
        @SerializedName("path")
        private String mPath;
        @SerializedName("descr")
        private String mDescription;

        public BookmarksAction(int hostId, int bookmarkId, String path, String description, Action action) {
            mPacketType = ACTION_WITH_PATH_BOOKMARKS_PACKET;
            mHostId = hostId;
            mBookmarkId = bookmarkId;
            mPath = path;
            mDescription = description;
            mAction = action;
        }
    }

    /**
     * expireDate is sent as a plain string; this class neither parses nor checks it.
     */
    public static class License extends Packet {
        @SerializedName("activated")
        private boolean mActivated;
        @SerializedName("expire_date")
        private String mExpireDate;

        public License(boolean activated, String expireDate) {
            mPacketType = USER_LICENSE_STATUS_PACKET;
            mActivated = activated;
            mExpireDate = expireDate;
        }
    }

    /**
     * The class name and its type constant name differ. What is sent is the
     * FIREBASE_PUSHES_TOKEN_PACKET number with the token and device model.
     */
    public static class UserGCMID extends Packet {
        @SerializedName("token")
        private String mToken;
        @SerializedName("device_model")
        private String mDeviceModel;

        public UserGCMID(String token, String deviceModel) {
            mPacketType = FIREBASE_PUSHES_TOKEN_PACKET;
            mToken = token;
            mDeviceModel = deviceModel;
        }
    }

    // ---------------------------------------------------------------- hub: hub -> client

    public static class HelloUser extends Packet {
        /**
         * Stays 0 when the JSON has no "session_id".
         */
        @SerializedName("session_id")
        private int mSessionId;

        public HelloUser() {
            mPacketType = HELLO_USER_PACKET;
        }

        public int getSessionId() {
            return mSessionId;
        }
    }

    /**
     * getHosts returns null, not an empty list, when the JSON has no "hosts" key.
     */
    public static class HostList extends Packet {
        @SerializedName("hosts")
        private ArrayList<Host> mHosts;

        public HostList() {
            mPacketType = HOSTS_LIST_PACKET;
        }

        public ArrayList<Host> getHosts() {
            return mHosts;
        }
    }

    /**
     * isNeedActivation returns false when "need_activation" is missing, since a boolean field
     * defaults to false.
     */
    public static class SingUpSuccess extends Packet {
        @SerializedName("need_activation")
        private boolean mNeedActivation;

        public SingUpSuccess() {
            mPacketType = SIGN_UP_SUCCESS_PACKET;
        }

        public boolean isNeedActivation() {
            return mNeedActivation;
        }
    }

    public static class NeedNewPassword extends Packet {
        public NeedNewPassword() {
            mPacketType = REQUEST_NEW_PASSWORD_PACKET;
        }
    }

    /**
     * A single host entry, built by Gson from the Host model's own field names.
     */
    public static class HostItem extends Packet {
        @SerializedName("host")
        private Host mHost;

        public HostItem() {
            mPacketType = HOST_ITEM_PACKET;
        }

        public Host getHost() {
            return mHost;
        }
    }

    /**
     * Carries only the id, so the receiver must find the host by its id.
     */
    public static class HostRemoved extends Packet {
        @SerializedName("host_id")
        private int mHostId;

        public HostRemoved() {
            mPacketType = HOST_ITEM_REMOVED_PACKET;
        }

        public int getHostId() {
            return mHostId;
        }
    }

    /**
     * The key stays a plain string; unlike the byte payloads, it is not Base64-decoded.
     */
    public static class ConnectKey extends Packet {
        @SerializedName("key")
        private String mKey;

        public ConnectKey() {
            mPacketType = CONNECT_KEY_PACKET;
        }

        public String getConnectKey() {
            return mKey;
        }
    }

    public static class Bookmarks extends Packet {
        @SerializedName("bookmarks")
        private ArrayList<Bookmark> mBookmarks;

        public Bookmarks() {
            mPacketType = BOOKMARKS_LIST_PACKET;
        }

        public ArrayList<Bookmark> getBookmarks() {
            return mBookmarks;
        }
    }

    public static class TerminalCommands extends Packet {
        @SerializedName("commands")
        private ArrayList<TerminalCommand> mCommands;

        public TerminalCommands() {
            mPacketType = TERMINAL_COMMANDS_LIST_PACKET;
        }

        public ArrayList<TerminalCommand> getCommands() {
            return mCommands;
        }
    }

    public static class GCMIDSaved extends Packet {
        public GCMIDSaved() {
            mPacketType = FCM_TOKEN_SAVED_SUCCESS_PACKET;
        }
    }

    // ---------------------------------------------------------------- host: client -> host

    public static class ConnectToHost extends Packet {
        /**
         * Carries the key as a plain string.
         */
        @SerializedName("key")
        private String mKey;

        public ConnectToHost(String key) {
            mPacketType = REQUEST_CONNECT_TO_HOST_PACKET;
            mKey = key;
        }
    }

    public static class ScreenAction extends Packet {
        public enum Action {
            GetScreens,
            GetPreview,
            GetScreenshot,
            Start,
            Stop,
            SetQuality,
            SetRect
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("screen")
        private int mScreen;
        @SerializedName("quality")
        private int mQuality;
        @SerializedName("x")
        private int mX;
        @SerializedName("y")
        private int mY;
        @SerializedName("width")
        private int mWidth;
        @SerializedName("height")
        private int mHeight;

        /**
         * One constructor for all seven actions. Every int field is always serialized, so the host
         * also receives quality, x, y, width and height as 0 for actions that do not set them.
         */
        public ScreenAction(int screen, int quality, int x, int y, int width, int height, Action action) {
            mPacketType = ACTION_WITH_SCREEN_PACKET;
            mScreen = screen;
            mQuality = quality;
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            mAction = action;
        }
    }

    public static class MouseAction extends Packet {
        public enum Action {
            Move,
            LeftDown,
            LeftUp,
            RightDown,
            RightUp,
            WheelUp,
            WheelDown
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("x")
        private int mX;
        @SerializedName("y")
        private int mY;

        /**
         * x and y are written for every action, including button presses and wheel steps.
         */
        public MouseAction(int x, int y, Action action) {
            mPacketType = ACTION_WITH_MOUSE_PACKET;
            mX = x;
            mY = y;
            mAction = action;
        }
    }

    public static class KeyboardAction extends Packet {
        public enum Action {
            KeyDown,
            KeyUp,
            KeyPress,
            ModDown,
            ModUp,
            Char
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("key")
        private int mKey;
        @SerializedName("char")
        private String mChar;

        /**
         * key is an int and is always written; char is a String and is passed through as the
         * caller gives it.
         */
        public KeyboardAction(int key, String ch, Action action) {
            mPacketType = ACTION_WITH_KEYBOARD_PACKET;
            mKey = key;
            mChar = ch;
            mAction = action;
        }
    }

    public static class BlockInput extends Packet {
        @SerializedName("block")
        private boolean mBlock;

        /**
         * Both true and false are written explicitly under "block".
         */
        public BlockInput(boolean block) {
            mPacketType = ACTION_BLOCK_INPUTS_PACKET;
            mBlock = block;
        }
    }

    /**
     * No fields: only the type number is sent.
     */
    public static class CtrlAltDel extends Packet {
        public CtrlAltDel() {
            mPacketType = CTRL_ALT_DEL_PACKET;
        }
    }

    public static class WebCamAction extends Packet {
        public enum Action {
            GetList,
            GetPreview,
            Start,
            Stop,
            GetFrame
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("cam")
        private int mCam;

        /**
         * One constructor for all five actions, so cam is sent even for GetList.
         */
        public WebCamAction(int cam, Action action) {
            mPacketType = ACTION_WITH_WEB_CAM_PACKET;
            mCam = cam;
            mAction = action;
        }
    }

    public static class AudioAction extends Packet {
        public enum Action {
            GetList,
            Start,
            Stop
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("device")
        private int mDevice;

        /**
         * Like WebCamAction, device is written for every action, including GetList.
         */
        public AudioAction(int device, Action action) {
            mPacketType = ACTION_WITH_AUDIO_DEVICES_PACKET;
            mDevice = device;
            mAction = action;
        }
    }

    /**
     * Both directions: PCM 16-bit signed little-endian, mono, 8000 Hz.
     */
    public static class AudioFrame extends Packet {
        /**
         * At 8000 samples per second and 2 bytes per sample, one second of audio is 16000 bytes,
         * which becomes 21336 Base64 characters (5334 groups of 4).
         */
        @SerializedName("data")
        private String mData;

        /**
         * Gson uses this constructor for frames received from the host; the byte constructor
         * builds outgoing frames.
         */
        public AudioFrame() {
            mPacketType = AUDIO_FRAME_PACKET;
        }

        /**
         * Encodes once here, so changing the array afterwards does not change the packet.
         */
        public AudioFrame(byte[] data) {
            this();
            mData = encode(data);
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class ProcessAction extends Packet {
        public enum Action {
            GetList,
            Terminate
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("name")
        private String mName;

        /**
         * Only the name travels; Process entries also have a path, which this packet does not
         * send.
         */
        public ProcessAction(String name, Action action) {
            mPacketType = ACTION_WITH_PROCESS_PACKET;
            mName = name;
            mAction = action;
        }
    }

    /**
     * Both directions.
     */
    public static class MessageData extends Packet {
        @SerializedName("text")
        private String mText;
        @SerializedName("name")
        private String mName;

        public MessageData() {
            mPacketType = MESSAGE_DATA_PACKET;
        }

        /**
         * Sends the text and name as given; the same class is used when the host's messages are
         * read.
         */
        public MessageData(String text, String name) {
            this();
            mText = text;
            mName = name;
        }

        public String getText() {
            return mText;
        }

        public String getName() {
            return mName;
        }
    }

    public static class PowerAction extends Packet {
        public enum Action {
            Hibernate,
            Lock,
            LogOff,
            Reboot,
            Shutdown,
            Suspend
        }

        @SerializedName("action")
        private Action mAction;

        /**
         * The action is the only field and goes out as its constant name, for example "Shutdown".
         */
        public PowerAction(Action action) {
            mPacketType = POWER_MANAGER_ACTION_PACKET;
            mAction = action;
        }
    }

    public static class GetDrives extends Packet {
        public GetDrives() {
            mPacketType = REQUEST_DRIVES_LIST_PACKET;
        }
    }

    public static class GetFilesList extends Packet {
        @SerializedName("path")
        private String mPath;

        /**
         * The path is sent as given, with no normalisation of separators.
         */
        public GetFilesList(String path) {
            mPacketType = REQUEST_FILE_SYSTEM_OBJECTS_LIST_PACKET;
            mPath = path;
        }
    }

    /**
     * Client to host: CreateDirectory, DownloadFile, DownloadFolder, GetThumbnail with the full path on
     * the host. Host to client during a folder download: CreateDirectory, CreateFile with a path
     * relative to the download.
     */
    public static class FileAction extends Packet {
        /**
         * Gson writes and reads these as constant names in both directions, so the spelling must
         * match on the host for folder downloads to be understood.
         */
        public enum Action {
            CreateDirectory,
            DownloadFile,
            DownloadFolder,
            GetThumbnail,
            CreateFile
        }

        @SerializedName("action")
        private Action mAction;
        @SerializedName("path")
        private String mPath;

        /**
         * Gson uses this constructor for the CreateDirectory and CreateFile packets a host sends
         * during a folder download.
         */
        public FileAction() {
            mPacketType = ACTION_WITH_FILE_PACKET;
        }

        public FileAction(String path, Action action) {
            this();
            mPath = path;
            mAction = action;
        }

        public String getPath() {
            return mPath;
        }

        public Action getAction() {
            return mAction;
        }
    }

    public static class CancelDownload extends Packet {
        public CancelDownload() {
            mPacketType = ACTION_CANCEL_DOWNLOAD;
        }
    }

    public static class SendingFile extends Packet {
        @SerializedName("path")
        private String mPath;
        @SerializedName("size")
        private long mSize;

        /**
         * size is a long, so files larger than 2147483647 bytes still fit.
         */
        public SendingFile(String path, long size) {
            mPacketType = SEND_FILE_ANNOUNCE_PACKET;
            mPath = path;
            mSize = size;
        }
    }

    /**
     * Both directions: upload chunks and download chunks.
     */
    public static class FileData extends Packet {
        /**
         * Base64 adds a third to each chunk: 3 bytes become 4 characters, so a 48000-byte chunk
         * travels as 64000 characters.
         */
        @SerializedName("data")
        private String mData;

        public FileData() {
            mPacketType = FILE_DATA_BYTES_PACKET;
        }

        /**
         * Encodes at construction, like AudioFrame, so later changes to the array are not sent.
         */
        public FileData(byte[] data) {
            this();
            mData = encode(data);
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    /**
     * No fields: only the type number is sent.
     */
    public static class CancelSending extends Packet {
        public CancelSending() {
            mPacketType = FILE_SEND_CANCEL_PACKET;
        }
    }

    /**
     * Both directions: a command line to run, or the output text.
     */
    public static class TerminalData extends Packet {
        /**
         * Plain text rather than Base64, unlike the byte payloads.
         */
        @SerializedName("data")
        private String mData;

        public TerminalData() {
            mPacketType = TERMINAL_DATA_PACKET;
        }

        public TerminalData(String data) {
            this();
            mData = data;
        }

        public String getData() {
            return mData;
        }
    }

    // ---------------------------------------------------------------- host: host -> client

    public static class ConnectToHostSuccess extends Packet {
        /**
         * No fields: the type number alone reports the outcome.
         */
        public ConnectToHostSuccess() {
            mPacketType = CONNECT_TO_HOST_SUCCESS_PACKET;
        }
    }

    public static class DisconnectSuccess extends Packet {
        public DisconnectSuccess() {
            mPacketType = DISCONNECT_SUCCESS_PACKET;
        }
    }

    public static class ScreenFullBitmap extends Packet {
        @SerializedName("screen")
        private int mScreen;
        @SerializedName("data")
        private String mData;

        /**
         * Gson fills mScreen and mData; the image comes out of getData as encoded bytes.
         */
        public ScreenFullBitmap() {
            mPacketType = SCREEN_FULL_BITMAP_PACKET;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class ScreenRegionBitmap extends Packet {
        /**
         * getX and getY return 0 when the keys are absent.
         */
        @SerializedName("x")
        private int mX;
        @SerializedName("y")
        private int mY;
        @SerializedName("data")
        private String mData;

        public ScreenRegionBitmap() {
            mPacketType = SCREEN_REGION_BITMAP_PACKET;
        }

        public int getX() {
            return mX;
        }

        public int getY() {
            return mY;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class ScreenList extends Packet {
        /**
         * null when the JSON has no "screens" key.
         */
        @SerializedName("screens")
        private ArrayList<String> mScreens;

        public ScreenList() {
            mPacketType = SCREEN_LIST_PACKET;
        }

        public ArrayList<String> getScreens() {
            return mScreens;
        }
    }

    public static class Screenshot extends Packet {
        /**
         * The data arrives as Base64 and is decoded by getData, like the other image packets.
         */
        @SerializedName("data")
        private String mData;

        public Screenshot() {
            mPacketType = SCREENSHOT_PACKET;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class WebCamList extends Packet {
        /**
         * Camera names as strings; null when "cams" is missing.
         */
        @SerializedName("cams")
        private ArrayList<String> mCams;

        public WebCamList() {
            mPacketType = WEB_CAM_LIST_PACKET;
        }

        public ArrayList<String> getCams() {
            return mCams;
        }
    }

    public static class WebCamPreview extends Packet {
        @SerializedName("cam")
        private int mCam;
        @SerializedName("data")
        private String mData;

        public WebCamPreview() {
            mPacketType = WEB_CAM_PREVIEW_PACKET;
        }

        public int getCam() {
            return mCam;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class WebCamFrame extends Packet {
        @SerializedName("cam")
        private int mCam;
        @SerializedName("data")
        private String mData;

        public WebCamFrame() {
            mPacketType = WEB_CAM_FRAME_PACKET;
        }

        public int getCam() {
            return mCam;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class AudioDevicesList extends Packet {
        /**
         * Device names as strings; null when "devices" is missing.
         */
        @SerializedName("devices")
        private ArrayList<String> mDevices;

        public AudioDevicesList() {
            mPacketType = AUDIO_DEVICES_LIST_PACKET;
        }

        public ArrayList<String> getDevices() {
            return mDevices;
        }
    }

    public static class ProcessList extends Packet {
        /**
         * Elements are Process models, which count as equal when both name and path match.
         */
        @SerializedName("processes")
        private ArrayList<Process> mProcesses;

        public ProcessList() {
            mPacketType = PROCESS_LIST_PACKET;
        }

        public ArrayList<Process> getProcesses() {
            return mProcesses;
        }
    }

    public static class DrivesList extends Packet {
        /**
         * Elements are built from the Drive model's own field names; null when "drives" is
         * missing.
         */
        @SerializedName("drives")
        private ArrayList<Drive> mDrives;

        public DrivesList() {
            mPacketType = DRIVES_LIST_PACKET;
        }

        public ArrayList<Drive> getDrives() {
            return mDrives;
        }
    }

    public static class FileSystemObjects extends Packet {
        /**
         * Gson fills both the listed path and the objects, but only the objects have a getter.
         */
        @SerializedName("path")
        private String mPath;
        @SerializedName("objects")
        private ArrayList<FileSystemObject> mObjects;

        public FileSystemObjects() {
            mPacketType = FILE_SYSTEM_OBJECTS_LIST_PACKET;
        }

        public ArrayList<FileSystemObject> getObjects() {
            return mObjects;
        }
    }

    public static class FileThumbnail extends Packet {
        /**
         * The path comes back with the image, so a reply can be paired with the GetThumbnail
         * request that named the same path.
         */
        @SerializedName("path")
        private String mPath;
        @SerializedName("data")
        private String mData;

        public FileThumbnail() {
            mPacketType = FILE_THUMBNAIL_PACKET;
        }

        public String getPath() {
            return mPath;
        }

        public byte[] getData() {
            return decode(mData);
        }
    }

    public static class DirectorySize extends Packet {
        /**
         * A long, like SendingFile's size, so totals over 2147483647 bytes fit.
         */
        @SerializedName("size")
        private long mSize;

        public DirectorySize() {
            mPacketType = DIRECTORY_SIZE_PACKET;
        }

        public long getSize() {
            return mSize;
        }
    }

    public static class DirectoryEnd extends Packet {
        /**
         * No fields: the type number alone marks the event.
         */
        public DirectoryEnd() {
            mPacketType = DIRECTORY_END_PACKET;
        }
    }

    public static class DownloadCanceled extends Packet {
        /**
         * Its constant, DOWNLOAD_CANCELED_SUCCESS, lacks the _PACKET suffix most other type
         * constants carry.
         */
        public DownloadCanceled() {
            mPacketType = DOWNLOAD_CANCELED_SUCCESS;
        }
    }
}
