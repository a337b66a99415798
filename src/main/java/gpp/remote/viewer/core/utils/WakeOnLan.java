/*
 * Sends a Wake-on-LAN magic packet as a single UDP datagram to port 9 of the given address. The
 * packet is six 0xFF bytes followed by the six-byte MAC repeated sixteen times. Any error,
 * including an invalid MAC, is only printed.
 */
package gpp.remote.viewer.core.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    private static final int PORT = 9;

    public static void sendMagicPacket(String broadcast, String macStr) {
        try {
            byte[] macBytes = getMacBytes(macStr);
            // 6 + 16 × 6 gives 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];

            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // The copies start at offsets 6, 12, …, 96, which makes sixteen copies that end
            // exactly at byte 102.
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }
            InetAddress address = InetAddress.getByName(broadcast);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, PORT);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.send(packet);
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        // Colons and hyphens are both separators, so "01:23:45:67:89:ab" and "01-23-45-67-89-ab"
        // parse the same way.
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) throw new IllegalArgumentException("Invalid MAC address.");
        try {
            for (int i = 0; i < 6; i++) {
                // The cast keeps the low eight bits, so "ff", parsed as 255, is stored as the byte
                // -1.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
