/*
 * Downloads one byte range of a remote file into a local file, as one piece of a download tracked
 * by BaseDownloadTask. The constructor fixes the range and the number of bytes expected. run makes
 * one attempt: it sends a Range request and writes the response at startPosition through a
 * RandomAccessFile, then sets complete if exactly the expected count arrived, or failed if an
 * exception was thrown. stop and cancel clear isRunning from another thread so that the copy loop
 * breaks; stop also closes the connection and streams.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class SingleDownloadTask extends BaseDownloadTask {
	private URL url;
	private File file;
	private long startPosition;
	private long endPosition;
	protected int id;
	
	protected boolean complete = false;
	protected long downloadSize = 0;
	
	private InputStream inputStream = null;
	private RandomAccessFile randomAccessFile = null;
	private HttpURLConnection connection = null;
	
	/**
	 * Bytes expected for the range. endPosition is inclusive, except that an endPosition equal to
	 * fileSize is treated as exclusive: a range of 0 to 999 gives 1000, and 4000 to a fileSize of
	 * 5000 also gives 1000.
	 */
	private long targetSize = 0;
	
	boolean failed = false;
	int retryCount = 3;

	public SingleDownloadTask(int id, long totalSize, String downUrl, File file, long startPosition, long endPosition){
		super(id, downUrl, file.getParent(), file.getName(), totalSize);
		try {
			this.url = new URL(downUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.file = file;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.id = id;
		this.complete = false;
		// An empty range (start equal to an end at the file size, which is exclusive) is marked
		// complete at once, so run() opens no connection.
		if(this.startPosition == this.endPosition && this.endPosition == fileSize){
			this.complete = true;
		}
		if(this.endPosition == fileSize){
			this.targetSize = fileSize - this.startPosition;
		}else{
			this.targetSize = this.endPosition - this.startPosition + 1;
		}
	}
	
	/**
	 * Unlike stop, this leaves the connection and streams open; the loop in run ends at its next
	 * check.
	 */
	public final void cancel() {
		isRunning = false;
		super.stop();
	}
	
	@Override
	public final void stop() {
		GlobalLog.e("Single Download TASK REQ STOP: " + id);
		isRunning = false;
		try{
			if(connection!=null){
				connection.disconnect();
				connection = null;
			}
			
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = null;
			}
			
			if(randomAccessFile != null){
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				randomAccessFile = null;
			}
			
		}catch(Exception e){
		}
		super.stop();
	}

	@Override
	public final Bundle getBundle() {
		Bundle bundle = super.getBundle();
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putInt("id", this.id);
		bundle.putString("down_url", this.url.toString());
		bundle.putString("file_path", this.file.getAbsolutePath());
		bundle.putLong("start_position", this.startPosition);
		bundle.putLong("end_position", this.endPosition);
		bundle.putLong("download_size", this.downloadSize);
		bundle.putBoolean("compelte", this.complete);
		bundle.putBoolean("is_run", this.isRunning);
		return bundle;
	}
	
	@Override
	public final void run() {
		try{
			// A stop requested before start returns at once, without touching complete or failed.
			if(this.stopRequested){
				GlobalLog.w("HAS REQ STOP");
				return;
			}
			isRunning = true;
			failed = false;
			// Each attempt restarts at startPosition and counts from zero, so a retry rewrites the
			// whole range rather than resuming.
			downloadSize = 0;
			if(!this.complete){
				connection = (HttpURLConnection) this.url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				// HTTP ranges are inclusive; when endPosition equals fileSize the last byte
				// position lies past the end of the file, and servers clamp it to the final byte.
				connection.setRequestProperty("Range", "bytes=" + this.startPosition + "-" + this.endPosition);
				
				inputStream = connection.getInputStream();
				// A server that ignores Range answers 200 with the whole file, which fits only a
				// range that is the whole file.
				if(connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && this.targetSize != fileSize){
					throw new IOException("Range not served: " + connection.getResponseCode());
				}
				// Mode "rwd" writes each content update to storage synchronously; the seek lets
				// each task write only its own range of the shared file.
				randomAccessFile = new RandomAccessFile(this.file, "rwd");
				randomAccessFile.seek(this.startPosition);
				
				byte[] buffer = new byte[10240];
				int length;
				while ((length = inputStream.read(buffer)) >= 0) {
					// The check comes after a read, so the bytes from the read that sees the stop
					// are dropped.
					if(!isRunning || this.stopRequested) break;
					randomAccessFile.write(buffer, 0, length);
					this.downloadSize += length;
				}
				
				GlobalLog.i("S" + this.id + " DOWNLOAD SIZE: " + this.downloadSize + " target: " + targetSize);
				
				// A short count, for example 600 of 1000 bytes after a stop, leaves complete false
				// without setting failed.
				if(this.downloadSize == this.targetSize){
					this.complete = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}finally{
			// Release what this try opened; a retry opens its own.
			try{
				if(connection!=null){
					connection.disconnect();
					connection = null;
				}
				
				if(inputStream != null){
					inputStream.close();
					inputStream = null;
				}
				
				if(randomAccessFile != null){
					randomAccessFile.close();
					randomAccessFile = null;
				}
				
			}catch(Exception e){
			}
		}
		

	}
}
