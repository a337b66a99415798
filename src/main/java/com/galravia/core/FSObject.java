/*
 * Plain holder for one file or folder entry, which the download list reads for its icon, name and
 * size.
 */
package com.galravia.core;

import android.graphics.Bitmap;

public class FSObject 
{
	public enum FileType {File, Folder};
	public FileType type = FileType.File;
	public String fileName = null;
	public String fullName = null;
	public long size = 0;
	public String extention = null;
	public boolean selected = false;
	public Bitmap thumbnail = null;
	public boolean thumbnailQuery = false;
}
