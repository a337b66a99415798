/*
 * Describes one entry of a remote file listing as Gson fills it from JSON: its kind, name, full
 * name, size and extension. Only the selection flag has a setter.
 */
package gpp.remote.viewer.core.models;

import com.google.gson.annotations.SerializedName;

public class FileSystemObject {
	public enum FileType
	{
		File,
		Folder
	}
	
	/**
	 * Gson matches the enum by constant name, so type must be File or Folder; with no key the
	 * entry stays a File.
	 */
	@SerializedName("type")
	private FileType mObjectType = FileType.File;
	
	@SerializedName("fileName")
	private String mFileName = null;
	
	@SerializedName("fullName")
	private String mFullName = null;
	
	@SerializedName("size")
	private long mSize = 0;
	
	@SerializedName("extention")
	private String mExtension = null;
	
	private boolean mSelected = false;
	
	public FileType getObjectType()
	{
		return mObjectType;
	}
	
	public String getFileName()
	{
		return mFileName;
	}
	
	public String getFullName()
	{
		return mFullName;
	}
	
	public long getSize()
	{
		return mSize;
	}
	
	public String getExtension()
	{
		return mExtension;
	}
	
	public boolean isSelected()
	{
		return mSelected;
	}
	
	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}
}
