package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * One download job; run() does the work and ends early once stop() has been requested, which may
 * come from another thread.
 */
public abstract class BaseDownloadTask implements Runnable {
	private int id;
	private String url;
	private String dir;
	private String name;
	
	protected long fileSize;
	protected volatile boolean isRunning = false;
	/**
	 * volatile so that a stop() from another thread is seen by the thread in run().
	 */
	protected volatile boolean stopRequested = false;
	
	public BaseDownloadTask(int id, String url, String dir, String name, long fileSize){
		this.id = id;
		this.url = url;
		this.dir = dir;
		this.name = name;
		this.fileSize = fileSize;
	}
	
	/**
	 * Only raises the flag; run() has to check it, so a stop before run() also ends that run
	 * early.
	 */
	public void stop(){
		stopRequested = true;
	}
	
	public Bundle getBundle(){
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("url", url);
		bundle.putString("dir", dir);
		bundle.putString("name", name);
		bundle.putLong("file_size", fileSize);
		return bundle;
	}
}
