/*
 * Collects Windows virtual-key codes and modifier flags as static ints, and translates a few
 * Android KeyEvent codes into those codes. Class initialisation fills the translation map once, in
 * the static block at the end, after all constants are set. getWinKeyCode looks codes up in it and
 * gives -1 for any key without an entry. DialogKeysFragment imports the constants statically and
 * passes them to the host session.
 */
package gpp.remote.viewer.utils;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class WinKeyCodes {

	/**
	 * Keyed by Android KeyEvent code; it holds the twelve entries added in the static block.
	 */
	static Map<Integer, Integer> map = new HashMap<Integer, Integer>();

	/**
	 * Returns -1 for any key code without a mapping; for example, KEYCODE_A gives -1 while
	 * KEYCODE_ENTER gives VK_ENTER, 0x0D.
	 */
	public static int getWinKeyCode(int keyCode) {
        int winKeyCode = -1;
        try {
            // map.get returns null for a missing key, and unboxing that null into the int throws
            // NullPointerException. The catch swallows it, so the -1 stays.
            winKeyCode = map.get(keyCode);
        } catch (Exception ignored) {}
        return winKeyCode;
    }
	
	public static int VK_LBUTTON	 = 0x01;
	public static int VK_RBUTTON	 = 0x02;
	public static int VK_CANCEL	 = 0x03;
	public static int VK_MBUTTON	 = 0x04;
	public static int VK_XBUTTON1	 = 0x05;
	public static int VK_XBUTTON2	 = 0x06;
	
	public static int VK_BACK	 = 0x08;
	public static int VK_TAB	 = 0x09;
	
	public static int VK_CLEAR	 = 0x0C;
	public static int VK_RETURN	 = 0x0D;
	/**
	 * Alias of VK_RETURN. Several names below likewise share a value, so a code cannot be mapped
	 * back to one name.
	 */
	public static int VK_ENTER	 = 0x0D;
	
	public static int VK_SHIFT	 = 0x10;
	public static int VK_CONTROL	 = 0x11;
	public static int VK_MENU	 = 0x12;
	public static int VK_PAUSE	 = 0x13;
	public static int VK_CAPITAL	 = 0x14;
	
	
	/**
	 * VK_KANA, VK_HANGEUL and VK_HANGUL share 0x15, and VK_HANJA and VK_KANJI share 0x19.
	 */
	public static int VK_KANA	 = 0x15;
	public static int VK_HANGEUL	 = 0x15;
	public static int VK_HANGUL	 = 0x15;
	public static int VK_JUNJA	 = 0x17;
	public static int VK_FINAL	 = 0x18;
	public static int VK_HANJA	 = 0x19;
	public static int VK_KANJI	 = 0x19;
	
	public static int VK_ESCAPE	 = 0x1B;
	
	public static int VK_CONVERT	 = 0x1C;
	public static int VK_NONCONVERT	 = 0x1D;
	public static int VK_ACCEPT	 = 0x1E;
	public static int VK_MODECHANGE	 = 0x1F;
	
	public static int VK_SPACE	 = 0x20;
	public static int VK_PRIOR	 = 0x21;
	public static int VK_NEXT	 = 0x22;
	public static int VK_END	 = 0x23;
	public static int VK_HOME	 = 0x24;
	public static int VK_LEFT	 = 0x25;
	public static int VK_UP	 = 0x26;
	public static int VK_RIGHT	 = 0x27;
	public static int VK_DOWN	 = 0x28;
	public static int VK_SELECT	 = 0x29;
	
	public static int VK_PRINT	 = 0x2A;
	public static int VK_EXECUTE	 = 0x2B;
	public static int VK_SNAPSHOT	 = 0x2C;
	public static int VK_INSERT	 = 0x2D;
	public static int VK_DELETE	 = 0x2E;
	public static int VK_HELP	 = 0x2F;
	
	/*
	 * VK_0 - VK_9 are the same as ASCII '0' - '9'(0x30 - 0x39)
	 * 0x40 : unassigned
	 * VK_A - VK_Z are the same as ASCII 'A' - 'Z'(0x41 - 0x5A)
	 */
	
	public static int VK_LWIN	 = 0x5B;
	public static int VK_RWIN	 = 0x5C;
	public static int VK_APPS	 = 0x5D;
	
	public static int VK_SLEEP	 = 0x5F;
	
	public static int VK_NUMPAD0	 = 0x60;
	public static int VK_NUMPAD1	 = 0x61;
	public static int VK_NUMPAD2	 = 0x62;
	public static int VK_NUMPAD3	 = 0x63;
	public static int VK_NUMPAD4	 = 0x64;
	public static int VK_NUMPAD5	 = 0x65;
	public static int VK_NUMPAD6	 = 0x66;
	public static int VK_NUMPAD7	 = 0x67;
	public static int VK_NUMPAD8	 = 0x68;
	public static int VK_NUMPAD9	 = 0x69;
	public static int VK_MULTIPLY	 = 0x6A;
	public static int VK_ADD	 = 0x6B;
	public static int VK_SEPARATOR	 = 0x6C;
	public static int VK_SUBTRACT	 = 0x6D;
	public static int VK_DECIMAL	 = 0x6E;
	public static int VK_DIVIDE	 = 0x6F;
	/**
	 * VK_F1 to VK_F24 run consecutively, so Fn is 0x70 + n - 1; for example, F12 is 0x7B and F24
	 * is 0x87.
	 */
	public static int VK_F1	 = 0x70;
	public static int VK_F2	 = 0x71;
	public static int VK_F3	 = 0x72;
	public static int VK_F4	 = 0x73;
	public static int VK_F5	 = 0x74;
	public static int VK_F6	 = 0x75;
	public static int VK_F7	 = 0x76;
	public static int VK_F8	 = 0x77;
	public static int VK_F9	 = 0x78;
	public static int VK_F10	 = 0x79;
	public static int VK_F11	 = 0x7A;
	public static int VK_F12	 = 0x7B;
	public static int VK_F13	 = 0x7C;
	public static int VK_F14	 = 0x7D;
	public static int VK_F15	 = 0x7E;
	public static int VK_F16	 = 0x7F;
	public static int VK_F17	 = 0x80;
	public static int VK_F18	 = 0x81;
	public static int VK_F19	 = 0x82;
	public static int VK_F20	 = 0x83;
	public static int VK_F21	 = 0x84;
	public static int VK_F22	 = 0x85;
	public static int VK_F23	 = 0x86;
	public static int VK_F24	 = 0x87;
	/*
	 * 0x88 - 0x8F : unassigned
	 */	
	public static int VK_NUMLOCK	 = 0x90;
	public static int VK_SCROLL	 = 0x91;
	/*
	 * L* & R* - left and right Alt, Ctrl and Shift virtual keys.
	 * Used only as parameters to GetAsyncKeyState() and GetKeyState().
	 * No other API or message will distinguish left and right keys in this way.
	 */	
	public static int VK_LSHIFT	 = 0xA0;
	public static int VK_RSHIFT	 = 0xA1;
	public static int VK_LCONTROL	 = 0xA2;
	public static int VK_RCONTROL	 = 0xA3;
	public static int VK_LMENU	 = 0xA4;
	public static int VK_RMENU	 = 0xA5;

	public static int VK_MEDIA_NEXT_TRACK	 = 0xB0;
	public static int VK_MEDIA_PREV_TRACK	 = 0xB1;
	public static int VK_MEDIA_STOP	 = 0xB2;
	public static int VK_MEDIA_PLAY_PAUSE	 = 0xB3;
	public static int VK_LAUNCH_MAIL	 = 0xB4;
	public static int VK_LAUNCH_MEDIA_SELECT	 = 0xB5;
	public static int VK_LAUNCH_APP1	 = 0xB6;
	public static int VK_LAUNCH_APP2	 = 0xB7;
	/*
	 * 0xB8 - 0xB9 : reserved
	 */	
	public static int VK_OEM_1	 = 0xBA;   // ';:' for US
	public static int VK_OEM_PLUS	 = 0xBB;   // '+' any country
	public static int VK_OEM_COMMA	 = 0xBC;   // ',' any country
	public static int VK_OEM_MINUS	 = 0xBD;   // '-' any country
	public static int VK_OEM_PERIOD	 = 0xBE;   // '.' any country
	public static int VK_OEM_2	 = 0xBF;   // '/?' for US
	public static int VK_OEM_3	 = 0xC0;   // '`~' for US
	public static int VK_OEM_4	 = 0xDB;   //  '['{' for US
	public static int VK_OEM_5	 = 0xDC;   //  '\|' for US
	public static int VK_OEM_6	 = 0xDD;   //  ']}' for US
	public static int VK_OEM_7	 = 0xDE;   //  ''"' for US
	public static int VK_OEM_8	 = 0xDF;
	
	/**
	 * Static fields initialise in textual order, so this alias reads VK_SNAPSHOT's 0x2C only
	 * because that field is declared above. Declared higher, it would copy 0.
	 */
	public static int VK_PRINT_SCREEN = VK_SNAPSHOT;
	
	/**
	 * The same ordering rule applies: VK_PAGE_UP copies VK_PRIOR, 0x21, and VK_PAGE_DOWN copies
	 * VK_NEXT, 0x22.
	 */
	public static int VK_PAGE_UP = VK_PRIOR;
	public static int VK_PAGE_DOWN = VK_NEXT;
	
	/**
	 * These sit out of numeric order, between VK_RMENU, 0xA5, and VK_MEDIA_NEXT_TRACK, 0xB0.
	 */
	public static int VK_BROWSER_BACK	 = 0xA6;
	public static int VK_BROWSER_FORWARD	 = 0xA7;
	public static int VK_BROWSER_REFRESH	 = 0xA8;
	public static int VK_BROWSER_STOP	 = 0xA9;
	public static int VK_BROWSER_SEARCH	 = 0xAA;
	public static int VK_BROWSER_FAVORITES	 = 0xAB;
	public static int VK_BROWSER_HOME	 = 0xAC;
	
	public static int VK_VOLUME_MUTE	 = 0xAD;
	public static int VK_VOLUME_DOWN	 = 0xAE;
	public static int VK_VOLUME_UP	 = 0xAF;
	
	/**
	 * Each modifier is a separate bit, so flags can be combined with |, as in MOD_CTRL | MOD_SHIFT
	 * giving 0x06, and tested with &.
	 */
	public static int MOD_ALT = 0x01;
	public static int MOD_CTRL = 0x02;
	public static int MOD_SHIFT = 0x04;
	public static int MOD_WIN	= 0x08;

	// Android key codes mapped to Windows virtual key codes
	static {
        // Runs after every field initialiser above, since static initialisers execute in textual
        // order. Placed before the constants, it would store zeros as values.
        map.put(KeyEvent.KEYCODE_ENTER, VK_ENTER);
        map.put(KeyEvent.KEYCODE_DEL, VK_BACK);
        // Digit keys map to numpad codes, so KEYCODE_1 yields VK_NUMPAD1, 0x61, not the 0x31 that
        // the comment above gives for '1'.
        map.put(KeyEvent.KEYCODE_1, VK_NUMPAD1);
        map.put(KeyEvent.KEYCODE_2, VK_NUMPAD2);
        map.put(KeyEvent.KEYCODE_3, VK_NUMPAD3);
        map.put(KeyEvent.KEYCODE_4, VK_NUMPAD4);
        map.put(KeyEvent.KEYCODE_5, VK_NUMPAD5);
        map.put(KeyEvent.KEYCODE_6, VK_NUMPAD6);
        map.put(KeyEvent.KEYCODE_7, VK_NUMPAD7);
        map.put(KeyEvent.KEYCODE_8, VK_NUMPAD8);
        map.put(KeyEvent.KEYCODE_9, VK_NUMPAD9);
        map.put(KeyEvent.KEYCODE_0, VK_NUMPAD0);
    }
}
