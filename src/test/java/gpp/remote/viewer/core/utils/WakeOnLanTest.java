/*
 * Checks WakeOnLan's MAC parsing by calling its private static getMacBytes through reflection.
 * macBytes unwraps InvocationTargetException so the parser's own exception reaches the test. One
 * test checks that colon or dash separators, in either letter case, give the same six bytes; the
 * other checks that wrong part counts and non-hex digits raise IllegalArgumentException with a
 * message starting "Invalid".
 */
package gpp.remote.viewer.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * sendMagicPacket only prints its failures, so the MAC parsing is reached through its private
 * getMacBytes.
 */
public class WakeOnLanTest {
    private static byte[] macBytes(String mac) throws Exception {
        Method method = WakeOnLan.class.getDeclaredMethod("getMacBytes", String.class);
        method.setAccessible(true);
        try {
            // The receiver is null because the method is static.
            return (byte[]) method.invoke(null, mac);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void parsesMacWithColonsOrDashes() throws Exception {
        // 0x89 and 0xAB exceed Java's signed byte range, so they need casts.
        byte[] expected = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB};
        assertArrayEquals(expected, macBytes("01:23:45:67:89:ab"));
        assertArrayEquals(expected, macBytes("01-23-45-67-89-AB"));
    }

    @Test
    public void rejectsWrongPartCountOrNonHex() throws Exception {
        // Five parts, seven parts, and six parts with a non-hex last pair.
        for (String mac : new String[]{"01:23:45:67:89", "01:23:45:67:89:AB:CD", "01:23:45:67:89:GG"}) {
            try {
                macBytes(mac);
                fail(mac);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("Invalid"));
            }
        }
    }
}
