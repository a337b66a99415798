/*
 * Runs a one-at-a-time download queue over a HostSession and writes the received bytes into files
 * under the download path. addToDownload appends an item, downloadNext starts the first item not
 * yet downloaded, and the session's callbacks write into the open stream. A single file is opened
 * here before it is requested. A folder instead reports its total size, then creates directories
 * and files for its entries, then calls onFinish. The stream, byte count and size are shared
 * fields reset per item, and every finished or cancelled item is marked downloaded before
 * downloadNext runs.
 */
package com.galravia.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.galravia.main.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadManager implements HostSession.OnFileDownloadListener, HostSession.OnFolderDownloadListener {
	
	public interface OnDownloadManagerListener
	{
		public void onDownload();
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that constructs this manager, so
	 * progress listeners run there, not on the download callback thread.
	 */
	private Handler mHandler = new Handler();
	
	private ArrayList<DownloadItem> mDownloadItems = new ArrayList<DownloadItem>();

	private File mFile = null;
	private HostSession mHostSession;
	private OnDownloadManagerListener mProgressListener;
	
	private long mReceivedBytes = 0;
	private FileOutputStream mFileStream = null;
	private String mDownloadPath;
	private long mDownloadSize = 0L;
	private Context mContext;
	
	private DownloadItem mCurrentDownload;
	
	public DownloadManager(Context context, HostSession hostSession, String downloadPath)
	{
		mContext = context;
		mHostSession = hostSession;
		mDownloadPath = downloadPath;
	}
	
	public ArrayList<DownloadItem> getDownloadItems()
	{
		return mDownloadItems;
	}
	
	public void setProgressListener(OnDownloadManagerListener listener)
	{
		mProgressListener = listener;
	}
	
	public void addToDownload(DownloadItem downloadItem)
	{
		// When storage is removed, the item is dropped with a toast instead of being queued.
		if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(mContext, "Without a sdcard. Downloading is not possible.", Toast.LENGTH_SHORT).show();
		} else {
		

			mDownloadItems.add(downloadItem);

			// Starts only when idle; otherwise the new item waits until downloadNext reaches it
			// after the current one ends.
			if (mCurrentDownload == null || mCurrentDownload.isDownloaded())
			{
				downloadNext(); 
			}
		}
	}
	
	// Starts the first item in the queue that has not been downloaded yet
	private void downloadNext()
	{

		for (DownloadItem item : mDownloadItems)
		{
			if (item.isDownloaded())
			{
				continue;
			}
			
			FileSystemObject fso = item.getDownloadObject();
			
			// Set before onCreateFile below, because onCreateFile stores the File on
			// mCurrentDownload.
			mCurrentDownload = item;
			mCurrentDownload.setInProgress(true);
			
			mReceivedBytes = 0;
			
			switch (fso.getObjectType())
			{
				case Folder:
					Log.i("GPP", String.format("Скачивание каталога %s началось.", fso.getFullName()));
					mHostSession.downloadFolder(fso, this, this);
					
					break;
				case File:
					Log.i("GPP", String.format("Скачивание файла %s началось.", fso.getFullName()));
					onCreateFile(fso.getFileName());
					mDownloadSize = fso.getSize();
					
					
					mHostSession.downloadFile(fso, this);
					
					break;
			}
			
			
			break;
			
		}
	}

	@Override
	public void onDownload(byte[] bytes) {
		try {
						
			if (mFileStream != null)
			{
				try {
					mFileStream.write(bytes);
				} catch (IOException e) {
					// The bytes are still counted below, so the item completes and the queue moves on.
					e.printStackTrace();
				}
			}
			
			mReceivedBytes += bytes.length;
			
			// Multiplying before dividing keeps whole percents: 51200 of 204800 bytes gives
			// 5120000 / 204800 = 25, while dividing first would give 0 until the end.
			mCurrentDownload.setProgress((int)((mReceivedBytes * 100L) / mDownloadSize));
			
			if (mProgressListener != null)
			{
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mProgressListener.onDownload();
					}
				});
				

			}
			
			// For a folder, mDownloadSize is the total of all its files, so reaching it only
			// closes the stream; onFinish completes the item.
			if (mDownloadSize == mReceivedBytes)
			{
				if (mFileStream != null)
				{
					mFileStream.close();
				}
				mReceivedBytes = 0;
				
				if (mCurrentDownload.getDownloadObject().getObjectType() == FileSystemObject.FileType.File)
				{
					mCurrentDownload.setDownloaded(true);
					mCurrentDownload.setInProgress(false);
					
					Log.i("GPP", String.format("Скачивание файла %s завершено", mCurrentDownload.getDownloadObject().getFullName()));
					
					downloadNext();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateFile(String fileName) {

		Log.i("GPP", String.format("Создание файла %s", fileName));
		
		// A folder sends several files; the previous file's stream is closed before the next one.
		if (mFileStream != null)
		{
			try {
				mFileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		mFile = new File(mDownloadPath, fileName);
		
		if (!isInsideDownloadPath(mFile))
		{
			Log.i("GPP", String.format("Файл %s вне каталога загрузки", fileName));
			mFileStream = null;
			return;
		}
		
		mCurrentDownload.setFile(mFile);
		
		// mkdirs creates all missing parents plus a directory at the file's own path; the
		// exists/delete step removes that leaf, or an older file of the same name, before
		// createNewFile.
		mFile.mkdirs();
		if (mFile.exists())
		{
			mFile.delete();
		}
		
		try {
			mFile.createNewFile();
			mFileStream = new FileOutputStream(mFile);
		} catch (IOException e) {
			e.printStackTrace();
			// As for a path outside the folder: the bytes are counted but not written.
			mFileStream = null;
		}
	}

	@Override
	public void onCreateDirectory(String dirName) {
		
		Log.i("GPP", String.format("Создание каталога %s", dirName));
		
		File file = new File(mDownloadPath, dirName);
		if (!isInsideDownloadPath(file))
		{
			Log.i("GPP", String.format("Каталог %s вне каталога загрузки", dirName));
			return;
		}
		// mkdir creates only the last level, so it relies on the parent directory already
		// existing.
		file.mkdir();
	}

	/**
	 * Canonical paths resolve ".." and links; the appended separator stops a base "/sdcard/dl"
	 * from accepting "/sdcard/dl2/x", and an IOException rejects the path.
	 */
	private boolean isInsideDownloadPath(File file) {
		try {
			String base = new File(mDownloadPath, "").getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(base))
			{
				return true;
			}
			if (!base.endsWith(File.separator))
			{
				base += File.separator;
			}
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onDownloadFolderSize(long allFilesSize) {
		mDownloadSize = allFilesSize;
	}

	@Override
	public void onFinish() {
		Log.i("GPP", String.format("Скачивание каталога %s завершено!", mCurrentDownload.getDownloadObject().getFileName()));
		mCurrentDownload.setInProgress(false);
		mCurrentDownload.setDownloaded(true);
		downloadNext();
	}

	@Override
	public void onCancel() {
		try {
			Log.i("GPP", "Скачивание отменено!");
			if (mFileStream != null)
			{
				mFileStream.close();
			}
			mCurrentDownload.setInProgress(false);
			// Marking the item downloaded keeps downloadNext from picking it again.
			mCurrentDownload.setDownloaded(true);
			downloadNext();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
