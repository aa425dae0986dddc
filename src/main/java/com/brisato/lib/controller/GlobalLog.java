package com.brisato.lib.controller;

import android.util.Log;

/**
 * The SDK's log, under one tag; v and d are written only while DEBUG, which
 * BrisatoConfig.loadingConfiguration sets.
 */
public class GlobalLog {
	public static final String TAG = "BrisatoSDK";
	
	/**
	 * Not final, so setting it changes later v and d calls at once.
	 */
	public static boolean DEBUG = false;
	
	public static void v(String msg){
		if(DEBUG) Log.v(TAG, msg);
	}
	
	public static void d(String msg){
		if(DEBUG) Log.d(TAG, msg);
	}
	
	/**
	 * i, w and e always write, whatever DEBUG is.
	 */
	public static void i(String msg){
		Log.i(TAG, msg);
	}
	
	public static void w(String msg){
		Log.w(TAG, msg);
	}
	
	public static void e(String msg){
		Log.e(TAG, msg);
	}
}
