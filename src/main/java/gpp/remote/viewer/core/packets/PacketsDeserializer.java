package gpp.remote.viewer.core.packets;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a received JSON object into the nested class of Packets its "packetType" names; where more
 * than one class shares a type, "head" (the simple class name) picks among them. An unknown type
 * gives null, which PacketsManager drops.
 */
public class PacketsDeserializer implements JsonDeserializer<Packet> {
    private static final Map<Integer, List<Class<? extends Packet>>> mClasses = new HashMap<>();

    private static void register(int packetType, Class<? extends Packet> packetClass) {
        List<Class<? extends Packet>> classes = mClasses.get(packetType);
        if (classes == null) {
            classes = new ArrayList<>();
            mClasses.put(packetType, classes);
        }
        classes.add(packetClass);
    }

    static {
        register(Packet.KEEP_ALIVE_PACKET, Packets.KeepAlive.class);
        register(Packet.INFORMATION_PACKET, Packets.Inform.class);
        register(Packet.ERROR_PACKET, Packets.Error.class);
        register(Packet.SCREEN_PREVIEW_PACKET, Packets.ScreenPreview.class);
        // hub
        register(Packet.HELLO_SERVER_PACKET, Packets.HelloServer.class);
        register(Packet.SIGN_UP_USER_PACKET, Packets.SignUpUser.class);
        register(Packet.REQUEST_RESET_USER_PASSWORD_PACKET, Packets.RestoreAccount.class);
        register(Packet.NEW_PASSWORD_FOR_USER_PACKET, Packets.NewPassword.class);
        register(Packet.REQUEST_GET_CONNECTION_KEY_PACKET, Packets.GetConnectKey.class);
        register(Packet.REQUEST_ADD_HOST_PACKET, Packets.AddHost.class);
        register(Packet.REQUEST_GET_HOST_LIST_PACKET, Packets.GetHostList.class);
        register(Packet.REQUEST_REMOVE_HOST_PACKET, Packets.RemoveHost.class);
        register(Packet.REQUEST_EDIT_HOST_PACKET, Packets.EditHost.class);
        register(Packet.REQUEST_SET_NOTIFY_HOST_WHEN_ONLINE_PACKET, Packets.SetHostNotify.class);
        register(Packet.REQUEST_SCREEN_PREVIEW_PACKET, Packets.GetScreenPreview.class);
        register(Packet.ACTION_WITH_TERMINAL_PACKET, Packets.TerminalAction.class);
        register(Packet.ACTION_WITH_PATH_BOOKMARKS_PACKET, Packets.BookmarksAction.class);
        register(Packet.USER_LICENSE_STATUS_PACKET, Packets.License.class);
        register(Packet.FIREBASE_PUSHES_TOKEN_PACKET, Packets.UserGCMID.class);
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
        register(Packet.REQUEST_CONNECT_TO_HOST_PACKET, Packets.ConnectToHost.class);
        register(Packet.ACTION_WITH_SCREEN_PACKET, Packets.ScreenAction.class);
        register(Packet.ACTION_WITH_MOUSE_PACKET, Packets.MouseAction.class);
        register(Packet.ACTION_WITH_KEYBOARD_PACKET, Packets.KeyboardAction.class);
        register(Packet.ACTION_BLOCK_INPUTS_PACKET, Packets.BlockInput.class);
        register(Packet.CTRL_ALT_DEL_PACKET, Packets.CtrlAltDel.class);
        register(Packet.ACTION_WITH_WEB_CAM_PACKET, Packets.WebCamAction.class);
        register(Packet.ACTION_WITH_AUDIO_DEVICES_PACKET, Packets.AudioAction.class);
        register(Packet.AUDIO_FRAME_PACKET, Packets.AudioFrame.class);
        register(Packet.ACTION_WITH_PROCESS_PACKET, Packets.ProcessAction.class);
        register(Packet.MESSAGE_DATA_PACKET, Packets.MessageData.class);
        register(Packet.POWER_MANAGER_ACTION_PACKET, Packets.PowerAction.class);
        register(Packet.REQUEST_DRIVES_LIST_PACKET, Packets.GetDrives.class);
        register(Packet.REQUEST_FILE_SYSTEM_OBJECTS_LIST_PACKET, Packets.GetFilesList.class);
        register(Packet.ACTION_WITH_FILE_PACKET, Packets.FileAction.class);
        register(Packet.ACTION_CANCEL_DOWNLOAD, Packets.CancelDownload.class);
        register(Packet.SEND_FILE_ANNOUNCE_PACKET, Packets.SendingFile.class);
        register(Packet.FILE_DATA_BYTES_PACKET, Packets.FileData.class);
        register(Packet.FILE_SEND_CANCEL_PACKET, Packets.CancelSending.class);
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
        List<Class<? extends Packet>> classes = mClasses.get(object.get("packetType").getAsInt());
        if (classes == null) {
            return null;
        }
        Class<? extends Packet> packetClass = classes.get(0);
        if (classes.size() > 1) {
            String head = object.has("head") ? object.get("head").getAsString() : null;
            packetClass = null;
            for (Class<? extends Packet> c : classes) {
                if (c.getSimpleName().equals(head)) {
                    packetClass = c;
                }
            }
            if (packetClass == null) {
                return null;
            }
        }
        return context.deserialize(json, packetClass);
    }
}
