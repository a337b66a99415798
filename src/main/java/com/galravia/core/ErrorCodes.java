/*
 * Maps the numeric error codes sent by the server to string resource ids, so callers can show a
 * localized message. The codes are public static Integer fields, and a static block fills a public
 * HashMap from them once, when the class loads. getErrorText is the lookup used by callers.
 */
package com.galravia.core;

import gpp.remote.control.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes {
	
	public static Map<Integer, Integer> map = new HashMap<Integer, Integer>();
	
	public static Integer INVALID_USERNAME_OR_PASSWORD = 1;
	public static Integer UNABLE_TO_CHANGE_PASSWORD = 2;
	public static Integer INVALID_LOGIN_OR_EMAIL = 3;
	public static Integer COMPUTER_NOT_AVAILABLE = 4;
	public static Integer SOMEONE_IS_CONNECTED = 5;
	public static Integer SORRY_TRY_AGAIN = 6;
	public static Integer ALREADY_REGISTERED = 7;
	public static Integer EMAIL_ALREADY_REGISTERED = 8;
	public static Integer LOGIN_AND_EMAIL_ALREADY_REGISTERED = 9;
	public static Integer INVALID_LOGIN = 10;
	public static Integer INVALID_EMAIL = 11;
	public static Integer COMPUTER_EXIST_IN_LIST = 12;
	public static Integer SERVER_OVERLOADED = 13;
	public static Integer FAILED_GET_SCREEN = 14;
	public static Integer MICROPHONE_ERROR = 15;
	public static Integer WEBCAM_ERROR = 16;
	public static Integer UNKNOWN_ERROR = 17;
	public static Integer NOT_LICENSED = 18;
	public static Integer NOT_ACTIVATED_ACCOUNT = 19;
	
	
	
	/**
	 * Reads the code fields' values at class load time; each code N maps to errorText_N.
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
	}
	
	
	// Returns the string resource for the code, or -1 if the code is unknown
	public static int getErrorText(int errorCode)
	{
		int errorText = -1;
		try
		{
			// map.get returns null for a code with no entry, and unboxing that null into int
			// throws a NullPointerException; the empty catch swallows it, so -1 is returned. For
			// example, 4 gives R.string.errorText_4 and 20 gives -1.
			errorText = map.get(errorCode);			
		} 
		catch (Exception e)
		{
			
		}
		
		return errorText;
	}

}
