/*
 * Holds one drive's name, type, size and free size, which Gson fills from the annotated JSON keys
 * or the constructor builds from a name and type. The getters only read these fields.
 */
package gpp.remote.viewer.core.models;

import com.google.gson.annotations.SerializedName;

public class Drive {
	
	public enum DriveType
	{
		Fixed,
		CDRom,
		Removable
	}
	
	@SerializedName("driveType")
	private DriveType mDriveType = DriveType.Fixed;
	
	@SerializedName("name")
	private String mDriveName = null;
	
	/**
	 * The constructor sets only name and type, so sizes stay zero.
	 */
	@SerializedName("size")
	private long mDriveSize = 0;
	
	@SerializedName("freeSize")
	private long mDriveFreeSize = 0;
	
	/**
	 * The class has no setters, so this constructor and Gson are the only ways to fill it.
	 */
	public Drive(String name, DriveType driveType)
	{
		mDriveName = name;
		mDriveType = driveType;
	}
	
	public DriveType getType()
	{
		return mDriveType;
	}
	
	public String getName()
	{
		return mDriveName;
	}
	
	public long getSize()
	{
		return mDriveSize;
	}
	
	public long getFreeSize()
	{
		return mDriveFreeSize;
	}

}
