/*
 * Callback for a range download's combined progress and its final result.
 */
package com.brisato.lib.utils;

public interface DownloadProcessListener {
	public void onDownloadProcess(RecomdData recomdData, long downloadSize, long totalSize);
	
	public void onDownloadEnd(RecomdData recomdData, boolean success);
}
