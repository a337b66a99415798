/*
 * Picks the concrete packet class for each incoming JSON object and lets Gson fill it in. A static
 * table, filled once when the class loads, maps each received packet type number to a nested class
 * of Packets. deserialize reads the "packetType" number, looks up the class and passes the same
 * JSON back to the context to build that class. An object without that key, or with a number the
 * table lacks, yields null rather than an exception.
 */
package gpp.remote.viewer.core.packets;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a received JSON object into the nested class of Packets its "packetType" names. Only the
 * packets the app receives are mapped; any other type gives null, which PacketsManager drops.
 */
public class PacketsDeserializer implements JsonDeserializer<Packet> {
    /**
     * Maps each type number to the class Gson builds for it. It is written only in the static
     * block and only read afterwards.
     */
    private static final Map<Integer, Class<? extends Packet>> mClasses = new HashMap<>();

    /**
     * A second registration of the same number replaces the first, as HashMap.put does, so each
     * number maps to exactly one class.
     */
    private static void register(int packetType, Class<? extends Packet> packetClass) {
        mClasses.put(packetType, packetClass);
    }

    static {
        // Only types the app receives are listed. Packets it only sends, such as KeepAlive, have
        // no entry and would come back as null.
        register(Packet.INFORMATION_PACKET, Packets.Inform.class);
        register(Packet.ERROR_PACKET, Packets.Error.class);
        register(Packet.SCREEN_PREVIEW_PACKET, Packets.ScreenPreview.class);
        // hub
        register(Packet.HELLO_USER_PACKET, Packets.HelloUser.class);
        register(Packet.HOSTS_LIST_PACKET, Packets.HostList.class);
        register(Packet.SIGN_UP_SUCCESS_PACKET, Packets.SingUpSuccess.class);
        register(Packet.REQUEST_NEW_PASSWORD_PACKET, Packets.NeedNewPassword.class);
        register(Packet.HOST_ITEM_PACKET, Packets.HostItem.class);
        register(Packet.HOST_ITEM_REMOVED_PACKET, Packets.HostRemoved.class);
        register(Packet.CONNECT_KEY_PACKET, Packets.ConnectKey.class);
        register(Packet.BOOKMARKS_LIST_PACKET, Packets.Bookmarks.class);
        register(Packet.TERMINAL_COMMANDS_LIST_PACKET, Packets.TerminalCommands.class);
        register(Packet.FCM_TOKEN_SAVED_SUCCESS_PACKET, Packets.GCMIDSaved.class);
        // host
        register(Packet.AUDIO_FRAME_PACKET, Packets.AudioFrame.class);
        register(Packet.MESSAGE_DATA_PACKET, Packets.MessageData.class);
        register(Packet.ACTION_WITH_FILE_PACKET, Packets.FileAction.class);
        register(Packet.FILE_DATA_BYTES_PACKET, Packets.FileData.class);
        register(Packet.TERMINAL_DATA_PACKET, Packets.TerminalData.class);
        register(Packet.CONNECT_TO_HOST_SUCCESS_PACKET, Packets.ConnectToHostSuccess.class);
        register(Packet.DISCONNECT_SUCCESS_PACKET, Packets.DisconnectSuccess.class);
        register(Packet.SCREEN_FULL_BITMAP_PACKET, Packets.ScreenFullBitmap.class);
        register(Packet.SCREEN_REGION_BITMAP_PACKET, Packets.ScreenRegionBitmap.class);
        register(Packet.SCREEN_LIST_PACKET, Packets.ScreenList.class);
        register(Packet.SCREENSHOT_PACKET, Packets.Screenshot.class);
        register(Packet.WEB_CAM_LIST_PACKET, Packets.WebCamList.class);
        register(Packet.WEB_CAM_PREVIEW_PACKET, Packets.WebCamPreview.class);
        register(Packet.WEB_CAM_FRAME_PACKET, Packets.WebCamFrame.class);
        register(Packet.AUDIO_DEVICES_LIST_PACKET, Packets.AudioDevicesList.class);
        register(Packet.PROCESS_LIST_PACKET, Packets.ProcessList.class);
        register(Packet.DRIVES_LIST_PACKET, Packets.DrivesList.class);
        register(Packet.FILE_SYSTEM_OBJECTS_LIST_PACKET, Packets.FileSystemObjects.class);
        register(Packet.FILE_THUMBNAIL_PACKET, Packets.FileThumbnail.class);
        register(Packet.DIRECTORY_SIZE_PACKET, Packets.DirectorySize.class);
        register(Packet.DIRECTORY_END_PACKET, Packets.DirectoryEnd.class);
        register(Packet.DOWNLOAD_CANCELED_SUCCESS, Packets.DownloadCanceled.class);
    }

    @Override
    public Packet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        if (!object.has("packetType")) {
            return null;
        }
        // getAsInt also accepts a numeric string such as "12". A non-numeric value such as "abc"
        // throws NumberFormatException instead of returning null.
        Class<? extends Packet> packetClass = mClasses.get(object.get("packetType").getAsInt());
        if (packetClass == null) {
            return null;
        }
        // Gson fills the chosen class by its @SerializedName keys and ignores keys the class does
        // not declare, so extra fields from the hub or host do no harm.
        return context.deserialize(json, packetClass);
    }
}
