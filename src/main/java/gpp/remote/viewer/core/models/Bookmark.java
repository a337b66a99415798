/*
 * Holds one bookmark read by Gson from the keys bookmark_id, path and descr; it has only getters.
 */
package gpp.remote.viewer.core.models;

import com.google.gson.annotations.SerializedName;

public class Bookmark {
	
	@SerializedName("bookmark_id")
	private int mId;
	@SerializedName("path")
	private String mPath;
	@SerializedName("descr")
	private String mDescription;
	
	public int getId()
	{
		return mId;
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public String getDescription()
	{
		return mDescription;
	}

}
