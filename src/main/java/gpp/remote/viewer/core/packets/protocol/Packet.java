/*
 * Base type for protocol messages carried as JSON. It lists the one-byte type code for each
 * message kind and holds two serialised fields. The first, "head", is the concrete subclass's
 * simple name. The second, "packetType", is a numeric code set by subclasses or read from JSON,
 * and getPacketType exposes it.
 */
package gpp.remote.viewer.core.packets.protocol;

import com.google.gson.annotations.SerializedName;

public abstract class Packet
{
    /**
     * The constants use each value from 0x00 to 0x47 exactly once, though not in numeric order:
     * 0x12 follows 0x14, and 0x2D to 0x41 appear out of order. Check the whole list for a clash
     * before adding a code. All values are below 0x80, so a byte constant widened to int keeps its
     * value when compared with getPacketType.
     */
    public static final byte KEEP_ALIVE_PACKET = 0x00;
    public static final byte HELLO_SERVER_PACKET = 0x01;
    public static final byte HELLO_USER_PACKET = 0x02;
    public static final byte HELLO_HOST_PACKET = 0x03;
    public static final byte HOSTS_LIST_PACKET = 0x04;
    public static final byte SIGN_UP_SUCCESS_PACKET = 0x05;
    public static final byte REQUEST_NEW_PASSWORD_PACKET = 0x06;
    public static final byte HOST_ITEM_PACKET = 0x07;
    public static final byte HOST_ITEM_REMOVED_PACKET = 0x08;
    public static final byte SCREEN_PREVIEW_PACKET = 0x09;
    public static final byte CONNECT_KEY_PACKET = 0x0A;
    public static final byte BOOKMARKS_LIST_PACKET = 0x0B;
    public static final byte TERMINAL_COMMANDS_LIST_PACKET = 0x0C;
    public static final byte FCM_TOKEN_SAVED_SUCCESS_PACKET = 0x0D;
    public static final byte INFORMATION_PACKET = 0x0E;
    public static final byte ERROR_PACKET = 0x0F;
    public static final byte SCREEN_FULL_BITMAP_PACKET = 0x10;
    public static final byte SCREEN_REGION_BITMAP_PACKET = 0x11;
    public static final byte FILE_SYSTEM_OBJECTS_LIST_PACKET = 0x13;
    public static final byte CONNECT_TO_HOST_SUCCESS_PACKET = 0x14;
    public static final byte ACTION_WITH_SCREEN_PACKET = 0x12;
    public static final byte ACTION_WITH_FILE_PACKET = 0x15;
    public static final byte FILE_THUMBNAIL_PACKET = 0x16;
    public static final byte FILE_DATA_BYTES_PACKET = 0x17;
    public static final byte DIRECTORY_SIZE_PACKET = 0x18;
    public static final byte DIRECTORY_END_PACKET = 0x19;
    public static final byte ACTION_CANCEL_DOWNLOAD = 0x1A;
    public static final byte DOWNLOAD_CANCELED_SUCCESS = 0x1B;
    public static final byte DRIVES_LIST_PACKET = 0x1C;
    public static final byte WEB_CAM_FRAME_PACKET = 0x1D;
    public static final byte WEB_CAM_PREVIEW_PACKET = 0x1E;
    public static final byte WEB_CAM_LIST_PACKET = 0x1F;
    public static final byte AUDIO_FRAME_PACKET = 0x20;
    public static final byte AUDIO_DEVICES_LIST_PACKET = 0x21;
    public static final byte SCREEN_BOUNDS_PACKET = 0x22;
    public static final byte SCREEN_LIST_PACKET = 0x23;
    public static final byte SCREENSHOT_PACKET = 0x24;
    public static final byte WEB_CAM_SNAPSHOT_PACKET = 0x25;
    public static final byte PROCESS_LIST_PACKET = 0x26;
    public static final byte MESSAGE_DATA_PACKET = 0x27;
    public static final byte TERMINAL_DATA_PACKET = 0x28;
    public static final byte SIGN_UP_USER_PACKET = 0x29;
    public static final byte REQUEST_RESET_USER_PASSWORD_PACKET = 0x2A;
    public static final byte NEW_PASSWORD_FOR_USER_PACKET = 0x2B;
    public static final byte REQUEST_SCREEN_PREVIEW_PACKET = 0x2C;
    public static final byte USER_LICENSE_STATUS_PACKET = 0x3C;
    public static final byte SEND_FILE_ANNOUNCE_PACKET = 0x3D;
    public static final byte FILE_SEND_CANCEL_PACKET = 0x3E;
    public static final byte REQUEST_GET_HOST_LIST_PACKET = 0x3F;
    public static final byte REQUEST_FILE_SYSTEM_OBJECTS_LIST_PACKET = 0x40;
    public static final byte REQUEST_DRIVES_LIST_PACKET = 0x41;
    public static final byte REQUEST_CONNECT_TO_HOST_PACKET = 0x3A;
    public static final byte FIREBASE_PUSHES_TOKEN_PACKET = 0x3B;
    public static final byte ACTION_BLOCK_INPUTS_PACKET = 0x38;
    public static final byte ACTION_WITH_TERMINAL_PACKET = 0x39;
    public static final byte ACTION_WITH_WEB_CAM_PACKET = 0x34;
    public static final byte ACTION_WITH_AUDIO_DEVICES_PACKET = 0x35;
    public static final byte ACTION_WITH_MOUSE_PACKET = 0x36;
    public static final byte ACTION_WITH_KEYBOARD_PACKET = 0x37;
    public static final byte ACTION_WITH_PROCESS_PACKET = 0x33;
    public static final byte REQUEST_GET_CONNECTION_KEY_PACKET = 0x32;
    public static final byte POWER_MANAGER_ACTION_PACKET = 0x31;
    public static final byte REQUEST_SET_NOTIFY_HOST_WHEN_ONLINE_PACKET = 0x30;
    public static final byte REQUEST_EDIT_HOST_PACKET = 0x2F;
    public static final byte REQUEST_REMOVE_HOST_PACKET = 0x2E;
    public static final byte REQUEST_ADD_HOST_PACKET = 0x2D;
    public static final byte SIGN_UP_HOST_PACKET = 0x46;
    public static final byte SET_HOST_IS_BUSY_PACKET = 0x47;
    public static final byte DISCONNECT_SUCCESS_PACKET = 0x45;
    public static final byte CHECK_UPDATE_PACKET = 0x44;
    public static final byte CTRL_ALT_DEL_PACKET = 0x43;
    public static final byte ACTION_WITH_PATH_BOOKMARKS_PACKET = 0x42;

    /**
     * Initialised in each instance to getClass().getSimpleName(), so it names the runtime subclass
     * rather than Packet, which is abstract.
     */
    @SerializedName("head")
    protected String mHeader = getClass().getSimpleName();

    /**
     * Returns the "head" string, a class name, rather than the numeric type that getPacketType
     * returns.
     */
    @Deprecated
    public String getPacketTypeStr() {
        return mHeader;
    }

    /**
     * Left unset, this is 0, the same value as KEEP_ALIVE_PACKET.
     */
    @SerializedName("packetType")
    protected int mPacketType;

    public int getPacketType() {
        return mPacketType;
    }

}
