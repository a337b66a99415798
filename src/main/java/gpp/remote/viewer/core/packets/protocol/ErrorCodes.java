/*
 * Maps the protocol's numeric error codes to Android string resource ids. The map is filled once
 * in a static block and read by getErrorText, which returns -1 for a code that has no entry.
 */
package gpp.remote.viewer.core.packets.protocol;

import gpp.remote.viewer.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes
{
    public static Map<Integer, Integer> map = new HashMap<>();

    /**
     * Codes run from 1 to 20 without gaps; the trailing comment on each gives its value in hex.
     */
    public static Integer INVALID_USERNAME_OR_PASSWORD   = 1;  // 01
    public static Integer UNABLE_TO_CHANGE_PASSWORD      = 2;  // 02
    public static Integer INVALID_LOGIN_OR_EMAIL         = 3;  // 03
    public static Integer COMPUTER_NOT_AVAILABLE         = 4;  // 04
    public static Integer SOMEONE_IS_CONNECTED           = 5;  // 05
    public static Integer SORRY_TRY_AGAIN                = 6;  // 06
    public static Integer ALREADY_REGISTERED             = 7;  // 07
    public static Integer EMAIL_ALREADY_REGISTERED       = 8;  // 08
    public static Integer LOGIN_AND_EMAIL_ALREADY_REGISTERED  = 9;  // 09
    public static Integer INVALID_LOGIN                  = 10; // 0A
    public static Integer INVALID_EMAIL                  = 11; // 0B
    public static Integer COMPUTER_EXIST_IN_LIST         = 12; // 0C
    public static Integer SERVER_OVERLOADED              = 13; // 0D
    public static Integer FAILED_GET_SCREEN              = 14; // 0E
    public static Integer MICROPHONE_ERROR               = 15; // 0F
    public static Integer WEBCAM_ERROR                   = 16; // 10
    public static Integer UNKNOWN_ERROR                  = 17; // 11
    public static Integer NOT_LICENSED                   = 18; // 12
    public static Integer NOT_ACTIVATED_ACCOUNT          = 19; // 13
    public static Integer INVALID_PC_ID_OR_PASSWORD      = 20; // 14

    /**
     * Static initialisers run in textual order, so the map and the constants must stay declared
     * above this block; if either were moved below it, the map or the keys would still be null
     * here.
     */
    static
    {
        map.put(INVALID_USERNAME_OR_PASSWORD, R.string.errorText_1);
        map.put(UNABLE_TO_CHANGE_PASSWORD, R.string.errorText_2);
        map.put(INVALID_LOGIN_OR_EMAIL, R.string.errorText_3);
        map.put(COMPUTER_NOT_AVAILABLE, R.string.errorText_4);
        map.put(SOMEONE_IS_CONNECTED, R.string.errorText_5);
        map.put(SORRY_TRY_AGAIN, R.string.errorText_6);
        map.put(ALREADY_REGISTERED, R.string.errorText_7);
        map.put(EMAIL_ALREADY_REGISTERED, R.string.errorText_8);
        map.put(LOGIN_AND_EMAIL_ALREADY_REGISTERED, R.string.errorText_9);
        map.put(INVALID_LOGIN, R.string.errorText_10);
        map.put(INVALID_EMAIL, R.string.errorText_11);
        map.put(COMPUTER_EXIST_IN_LIST, R.string.errorText_12);
        map.put(SERVER_OVERLOADED, R.string.errorText_13);
        map.put(FAILED_GET_SCREEN, R.string.errorText_14);
        map.put(MICROPHONE_ERROR, R.string.errorText_15);
        map.put(WEBCAM_ERROR, R.string.errorText_16);
        map.put(UNKNOWN_ERROR, R.string.errorText_17);
        map.put(NOT_LICENSED, R.string.errorText_18);
        map.put(NOT_ACTIVATED_ACCOUNT, R.string.errorText_19);
        map.put(INVALID_PC_ID_OR_PASSWORD, R.string.errorText_20);
    }

    /**
     * map.get returns null for an unknown code, and unboxing that null to int throws
     * NullPointerException, which the catch turns into -1. So getErrorText(4) gives
     * R.string.errorText_4, and getErrorText(21) gives -1.
     */
    public static int getErrorText( int errorCode )
    {
        try
        {
            return map.get( errorCode );
        }
        catch( Exception ex )
        {
            return -1;
        }
    }
}
