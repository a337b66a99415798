/*
 * Holds one remote computer as Gson fills it from JSON: ids, status flags, names, addresses, a
 * port and a list of services, plus a preview bitmap that is set separately. Keys absent from the
 * JSON keep the field defaults, such as -1 for both ids and null for the service list.
 */
package gpp.remote.viewer.core.models;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Host {
	@SerializedName("host_id")
	private int mHostId = -1;

	@SerializedName("session_id")
	private int mSessionId = -1;
	
	@SerializedName("status")
	private int mStatus = 0;

	@SerializedName("name")
	private String mName = null;

	@SerializedName("description")
	private String mDescription = null;
	
	@SerializedName("app_version")
	private String mAppVersion = null;

	@SerializedName("ip_address")
	private String mIPAddress = null;

	@SerializedName("mac_address")
	private String mMacAddress = null;

	@SerializedName("local_ip_address")
	private String mLocalIPAddress = null;

	@SerializedName("direct_port")
	private int mDirectPort = 0;
	
	@SerializedName("notify")
	private int mNotify = 0;
	
	@SerializedName("busy")
	private int mBusy = 0;
	
	/**
	 * Transient: Gson leaves it out (it would otherwise reflect into Bitmap), so it is filled only through setPreview.
	 */
	private transient Bitmap mPreview = null;
	
	@SerializedName("services")
	private ArrayList<Service> mServices = null;

	public int getHostId()
	{
		return mHostId;
	}

	public int getSessionId()
	{
		return mSessionId;
	}

	/**
	 * Only status 1 counts as online; 0, 2 or any other value reads as offline.
	 */
	public boolean isOnline()
	{
		return mStatus == 1;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	public String getAppVersion()
	{
		return mAppVersion;
	}

	public String getIPAddress()
	{
		return mIPAddress;
	}

	public String getMacAddress()
	{
		return mMacAddress;
	}

	public String getLocalIPAddress()
	{
		return mLocalIPAddress;
	}

	public int getDirectPort()
	{
		return mDirectPort;
	}
	
	/**
	 * As with isOnline, only the value 1 gives true.
	 */
	public boolean isNotify()
	{
		return mNotify == 1;
	}
	
	/**
	 * Any value other than 1, including 0 when the key is absent, reads as not busy.
	 */
	public boolean isBusy()
	{
		return mBusy == 1;
	}
	
	public Bitmap getPreview()
	{
		return mPreview;
	}
	
	public ArrayList<Service> getServices() {
		return mServices;
	}
	
	public void setPreview(Bitmap mPreview) {
		this.mPreview = mPreview;
	}
}
