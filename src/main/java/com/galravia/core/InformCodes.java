/*
 * Maps numeric codes from the hub's Inform packets to string resource ids, filled once in a static
 * initializer and read through getInfromText.
 */
package com.galravia.core;

import gpp.remote.control.R;

import java.util.HashMap;
import java.util.Map;

public class InformCodes {
	public static Map <Integer, Integer> map = new HashMap<Integer, Integer>();
	
	public static Integer ACCOUNT_REGISTERED_SUCCESSFULLY = 1;
	public static Integer PASSWORD_SUCCESSFULLY_CHANGED = 2;
	public static Integer NEW_PASSWORD_SEND_TO_EMAIL = 3;
	public static Integer USED_NOT_OPTIMAL_CONNECTION = 4;
	public static Integer NEW_VERSION_AVAILABLE = 5;
	public static Integer NEED_ACTIVATE_ACCOUNT = 6;
	
	
	static {
		map.put(ACCOUNT_REGISTERED_SUCCESSFULLY, R.string.informText_1);
		map.put(PASSWORD_SUCCESSFULLY_CHANGED, R.string.informText_2);
		map.put(NEW_PASSWORD_SEND_TO_EMAIL, R.string.informText_3);
		map.put(USED_NOT_OPTIMAL_CONNECTION, R.string.informText_4);
		map.put(NEW_VERSION_AVAILABLE, R.string.informText_5);
		map.put(NEED_ACTIVATE_ACCOUNT, R.string.informText_6);
	}
	/**
	 * For an unmapped code, map.get returns null and unboxing it throws, so the catch leaves -1.
	 * Example: code 4 gives R.string.informText_4, code 9 gives -1.
	 */
	public static int getInfromText(int infromCode){
		int result = -1;
		try{
			result = map.get(infromCode);
		}catch (Exception e){}
		return result;
	}
}
