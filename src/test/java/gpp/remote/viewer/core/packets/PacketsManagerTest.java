package gpp.remote.viewer.core.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import gpp.remote.viewer.core.Settings;
import gpp.remote.viewer.core.models.Service;
import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames as the sending side builds them (PacketsCreator with an encryptor on the INIT key),
 * read back through PacketsManager and the Gson deserializer.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketsManagerTest {
    private static final byte[] FILE_BYTES = {1, 2, 3, (byte) 0xFF, 0};
    // The TerminalData body is 400 bytes (0x190): longer than 255, and its low length byte is >= 0x80.
    private static final String LONG_TEXT = new String(new char[350]).replace('\0', 'x');

    private static byte[] stream() throws IOException {
        PacketsEncryptor encryptor = new PacketsEncryptor();
        encryptor.setKey(Settings.INIT_ENCRYPTION_KEY);
        PacketsCreator creator = new PacketsCreator(encryptor);
        Gson gson = new Gson();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String json : new String[]{
                "{\"head\":\"HelloUser\",\"packetType\":2,\"session_id\":7}",
                "{\"head\":\"Unknown\",\"packetType\":127}",
                "{\"head\":\"HostList\",\"packetType\":4,\"hosts\":[{\"host_id\":3,\"status\":1,"
                        + "\"name\":\"pc\",\"services\":[\"Desktop\",\"Terminal\"]}]}",
                gson.toJson(new Packets.FileData(FILE_BYTES)),
                gson.toJson(new Packets.TerminalData(LONG_TEXT))}) {
            out.write(creator.createPacket(json.getBytes()));
        }
        return out.toByteArray();
    }

    /**
     * Hands out the bytes at most chunk at a time, as a socket may.
     */
    private static List<Packet> read(byte[] bytes, int chunk) throws IOException {
        List<Packet> packets = new ArrayList<>();
        PacketsEncryptor encryptor = new PacketsEncryptor();
        encryptor.setKey(Settings.INIT_ENCRYPTION_KEY);
        new PacketsManager(packets::add, encryptor).setStream(new InputStream() {
            int pos = 0;

            @Override
            public int read() {
                return pos < bytes.length ? bytes[pos++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (pos == bytes.length) return -1;
                int n = Math.min(Math.min(len, chunk), bytes.length - pos);
                System.arraycopy(bytes, pos, b, off, n);
                pos += n;
                return n;
            }
        });
        return packets;
    }

    private static void assertPackets(List<Packet> packets) {
        assertEquals(4, packets.size()); // the unknown packet type is dropped
        assertEquals(7, ((Packets.HelloUser) packets.get(0)).getSessionId());
        Packets.HostList hostList = (Packets.HostList) packets.get(1);
        assertEquals(3, hostList.getHosts().get(0).getHostId());
        assertTrue(hostList.getHosts().get(0).isOnline());
        assertEquals(Arrays.asList(Service.Desktop, Service.Terminal), hostList.getHosts().get(0).getServices());
        assertArrayEquals(FILE_BYTES, ((Packets.FileData) packets.get(2)).getData());
        assertEquals(LONG_TEXT, ((Packets.TerminalData) packets.get(3)).getData());
    }

    @Test
    public void reassemblesPacketsSplitAcrossReads() throws IOException {
        byte[] bytes = stream();
        // 1 byte: headers split byte by byte; 3 and 7: headers and bodies cut at shifting places.
        for (int chunk : new int[]{1, 3, 7}) {
            assertPackets(read(bytes, chunk));
        }
    }

    @Test
    public void readsSeveralPacketsFromOneRead() throws IOException {
        byte[] bytes = stream();
        assertPackets(read(bytes, bytes.length));
    }
}
