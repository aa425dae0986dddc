/*
 * Callback run on the worker once initialize has finished its work.
 */
package com.brisato.lib.utils;

public interface ServiceReadyListener {
	public void onServiceReady();
}
