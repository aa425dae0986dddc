/*
 * Uses the service as a game app would, against BrisatoServer serving stubs/data on port 8765. It
 * waits for initialize, prints the host app's update and downloads it, then reads channel N0000's
 * push item and sends a push report and a stat.
 */
package com.brisato.lib.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.BrisatoServer;

/**
 * A game app using the recommendation service, against the stand-in server on stubs/data:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		BrisatoServer server = new BrisatoServer(new File("stubs/data"), 8765);
		// Set before the service exists, so every request goes to the local server.
		BrisatoConfig.getInstance().SERVER_URL = server.url();
		Application app = RuntimeEnvironment.getApplication();
		BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(app);
		CountDownLatch ready = new CountDownLatch(1), downloaded = new CountDownLatch(1);
		service.setServiceReadyListener(ready::countDown);
		service.setDownalodProcessListener(new DownloadProcessListener() {
			public void onDownloadProcess(RecomdData data, long downloadSize, long totalSize){
				System.out.println("downloaded " + downloadSize + " of " + totalSize);
			}
			
			public void onDownloadEnd(RecomdData data, boolean success){
				System.out.println("download of " + data.name + " ended, success: " + success);
				downloaded.countDown();
			}
		});
		service.initialize();
		// initialize works on the worker; this waits up to 10 s for onServiceReady.
		ready.await(10, TimeUnit.SECONDS);
		RecomdData update = service.getUpdateInfo(app.getPackageName());
		System.out.println("update: " + update.name + " version " + update.version);
		// The first call downloads, since no file is present yet; the latch waits for
		// onDownloadEnd.
		service.installUpdate();
		downloaded.await(10, TimeUnit.SECONDS);
		RecomdData push = service.getAvailablePushData("N0000");
		System.out.println("push: " + push.name + ", installed: " + (service.getGameInstallMsg() == null));
		service.handlePushData(1, true);
		service.addStatItem(System.currentTimeMillis(), 1);
		// Reports run later on the worker, so the pause gives them time before exit and the server
		// stop.
		Thread.sleep(500);
		service.exit();
		server.http.stop(0);
	}
}
