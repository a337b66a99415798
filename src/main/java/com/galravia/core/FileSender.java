/*
 * Sends one local file to the host on a new thread per send call. The thread reads chunks of up to
 * 102400 bytes, sends each as a FileData packet and reports percent progress. cancel sets a
 * volatile flag that the loop checks before each chunk. A cancel or failed send sends
 * CancelSending and calls onCancel, and a full read calls onFinish; all listener calls run on the
 * worker thread.
 */
package com.galravia.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSender {
	
	private File mSendFile = null;
	private Thread mSendThread;
	private volatile boolean mCancel = false;
	private HostSession mHostSession = null;
	private HostSession.OnFileSendListener mListener = null;
	
	public FileSender(HostSession hostSession)
	{
		mHostSession = hostSession;
	}
	
	public void send(String filePath, HostSession.OnFileSendListener sendListener)
	{
		mListener = sendListener;
		
		mSendFile = new File(filePath);
		mSendThread = new Thread(new SendFile());
		mSendThread.setPriority(Thread.NORM_PRIORITY);
		mSendThread.start();
	}

	public void cancel()
	{
		mCancel = true;
	}
	
	private class SendFile implements Runnable
	{
		private byte[] resizeArray(byte[] buff, int length)
		{
			byte[] b = new byte[length];
			if (length >= buff.length)
			{
				System.arraycopy(buff, 0, b, 0, buff.length);
			} else {
				System.arraycopy(buff, 0, b, 0, b.length);
			}
			
			return b;
		}

		@Override
		public void run() {
			FileInputStream fileToSend = null;
			try {
				long bytesSend = 0;
				byte[] buff = new byte[102400];
				fileToSend = new FileInputStream(mSendFile);
				while (bytesSend != mSendFile.length())
				{
					if (mCancel)
					{
						break;
					}
					
					long bytesRead =  fileToSend.read(buff, 0, buff.length);

					// The last chunk is trimmed to the bytes actually read
					if (bytesRead < buff.length)
					{
						// For a 250000-byte file the reads give 102400, 102400 and 45200 bytes, so
						// the last packet carries a 45200-byte array.
						buff = resizeArray(buff, (int) bytesRead);
					}
					
					if (!mHostSession.sendPacket(new Packets.FileData(buff)))
					{
						// A failed send ends the transfer as a cancel, not as a finish.
						mCancel = true;
						break;
					}

					bytesSend += bytesRead;
					mListener.onProgress((int)((bytesSend * 100) / mSendFile.length()));
				}

				if (mCancel)
				{
					mHostSession.sendPacketAsync(new Packets.CancelSending());
					mListener.onCancel();
				} else {
					mListener.onFinish();
				}
				
				fileToSend.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (fileToSend != null)
				{
					try {
						fileToSend.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				// A read error reports onCancel without sending CancelSending.
				mListener.onCancel();
			}
		}
	}
}
