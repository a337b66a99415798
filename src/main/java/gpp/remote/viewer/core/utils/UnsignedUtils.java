package gpp.remote.viewer.core.utils;

public class UnsignedUtils {
    /**
     * The byte's value read as unsigned, 0..255 (Java bytes are signed: (byte) 0xFF is -1).
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
