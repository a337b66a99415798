/*
 * Holds the state of one queued download: the remote object to fetch, the local File once created,
 * a percent progress, and flags for in progress and finished. It only stores values;
 * DownloadManager's callbacks set them, and a cancelled item is marked downloaded too.
 */
package com.galravia.core;

import java.io.File;

public class DownloadItem {
	
	private FileSystemObject mDownloadObject;
	private boolean mDownloaded = false;
	private boolean mInProgress;
	private int mProgress = 0;
	private File mFile;
	
	
	public DownloadItem(FileSystemObject downloadObject)
	{
		mDownloadObject = downloadObject;
	}
	
	public FileSystemObject getDownloadObject()
	{
		return mDownloadObject;
	}
	
	public boolean isDownloaded()
	{
		return mDownloaded;
	}
	
	public void setDownloaded(boolean downloaded)
	{
		mDownloaded = downloaded;
	}
	
	public int getProgress()
	{
		return mProgress;
	}
	
	public void setProgress(int progress)
	{
		mProgress = progress;
	}
	
	public void setFile(File file)
	{
		mFile = file;
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	public boolean isInProgress()
	{
		return mInProgress;
	}
	
	public void setInProgress(boolean isProgress)
	{
		mInProgress = isProgress;
	}

}
