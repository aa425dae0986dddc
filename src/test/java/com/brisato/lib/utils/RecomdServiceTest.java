/*
 * Robolectric tests of RecomdServiceImpl against BrisatoServer on a temporary folder. Each test
 * writes server entries as files at their channel paths next to a 30000-byte game.apk, then drives
 * the update check and install, push lookup by age and handling, dialogs, reports, range downloads
 * and a server with no entries.
 */
package com.brisato.lib.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brisato.lib.ControllerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import stubs.BrisatoServer;

@RunWith(RobolectricTestRunner.class)
public class RecomdServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] apk = new byte[30000];
	private BrisatoServer server;
	private BrisatoRecomdService service;
	private final Progress progress = new Progress();
	
	/**
	 * Records the largest progress seen, since calls come from several range threads in any order;
	 * the latch opens on onDownloadEnd.
	 */
	static class Progress implements DownloadProcessListener {
		long done;
		boolean success;
		final CountDownLatch end = new CountDownLatch(1);
		
		public void onDownloadProcess(RecomdData data, long downloadSize, long totalSize){
			done = Math.max(done, downloadSize);
		}
		
		public void onDownloadEnd(RecomdData data, boolean success){
			this.success = success;
			end.countDown();
		}
	}
	
	@Before
	public void start() throws Exception {
		Arrays.fill(apk, (byte) 7);
		Files.write(folder.newFile("game.apk").toPath(), apk);
		server = new BrisatoServer(folder.getRoot(), 0);
		// The server picks its port first, so SERVER_URL must be set before the service is
		// created.
		BrisatoConfig.getInstance().SERVER_URL = server.url();
		service = BrisatoRecomd.getBrisatoRecomdService(app);
		service.setDownalodProcessListener(progress);
	}
	
	@After
	public void stop(){
		// exit stops the push check and running downloads so they do not outlast the test.
		service.exit();
		server.http.stop(0);
	}
	
	/**
	 * Writes an entry with id 5, name Game, package, url and size 30000 plus the extra lines at
	 * path, where the server serves it; the text is returned so a test can parse it into
	 * RecomdData.
	 */
	private String write(String path, String packageName, String... lines) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		String text = "id=5\npackage=" + packageName + "\nname=Game\nurl=" + server.url() + "game.apk\nsize=30000\n" + String.join("\n", lines);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return text;
	}
	
	/**
	 * Waits for onServiceReady, which fires on the worker after the first update check.
	 */
	private void initialize() throws Exception {
		CountDownLatch ready = new CountDownLatch(1);
		service.setServiceReadyListener(ready::countDown);
		service.initialize();
		assertTrue(ready.await(10, SECONDS));
	}
	
	@Test
	public void checksUpdateAndInstalls() throws Exception {
		String own = app.getPackageName();
		write("N0000/" + own, own, "version=2", "force=1", "controller=3");
		List<ControllerInfo> controllers = new ArrayList<>();
		service.setControllerInfoListener(controllers::add);
		// versionId 2 equals the entry's version, so there is no update until setVersionId(1).
		service.setVersionId(2);
		initialize();
		assertTrue(service.isServiceEnable());
		assertEquals("5", service.getGid());
		assertEquals(3, controllers.get(0).type);
		assertSame(controllers.get(0), service.getControllerInfo(own));
		assertNull(service.getUpdateInfo(own));
		service.setVersionId(1);
		assertTrue(service.isExistUpdateForce());
		// The first call downloads because no file exists; the second finds the full file and
		// starts the installer activity.
		service.installUpdate();
		assertTrue(progress.end.await(10, SECONDS));
		assertTrue(progress.success);
		service.installUpdate();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.length, new File(install.getData().getPath()).length());
	}
	
	@Test
	public void givesPushDataByTimeAndHandling() throws Exception {
		write("N0000/push", "com.example.other", "time=" + (System.currentTimeMillis() - 60000));
		// The item is 60000 ms old, over a 1000 ms limit but within 600000.
		assertNull(service.getPushData(1000, "N0000"));
		assertEquals("Game", service.getPushData(600000, "N0000").name);
		assertEquals("com.example.other", service.getGameInstallMsg().packageName);
		// A failed report leaves the item available; a successful one for id 5 on N0000 matches
		// the item's id and hides it.
		service.handlePushData(1, false);
		assertNotNull(service.getAvailablePushData("N0000"));
		service.handlePushData(5, true, "N0000");
		assertNull(service.getAvailablePushData("N0000"));
	}
	
	@Test
	public void showsRecomdImageAndUI() throws Exception {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "img.png"));
		write("N0000/push", "com.example.other", "img=" + server.url() + "img.png");
		service.setAutoRecomdImg(true);
		// The check runs on the worker at once while the dialog is posted to the main looper, so
		// the loop idles that looper every 10 ms, up to 500 times.
		service.startCheckPushData("N0000", "com.example.other");
		AlertDialog dialog = null;
		for(int i = 0; i < 500 && dialog == null; i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(service.isExistRecomdImg());
		assertTrue(dialog.isShowing());
		// OK starts a download of the push item, and the latch waits for its end.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.end.await(10, SECONDS));
		service.setIconResource(android.R.drawable.sym_def_app_icon);
		service.showRecomdUI();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
	
	@Test
	public void reportsReachServer() throws Exception {
		String own = app.getPackageName();
		write("N0000/" + own, own);
		write("N0000/push", "com.example.other");
		// Fetching the host entry gives getGid its value 5.
		service.syncCheckComponent(Collections.singletonList(own));
		service.addStatItem(1000, 2);
		assertRequest("GET /stat?gid=5&time=1000&code=2");
		// This sets pushData, so handlePushData(4, true) reports id 5 with state 4 on N0000.
		service.getAvailablePushData("N0000");
		service.handlePushData(4, true);
		assertRequest("GET /push?id=5&state=4&success=1&channel=N0000");
	}
	
	/**
	 * Reports reach the server later from the worker, so this skips other requests until the
	 * expected one arrives; after 10 s without a request poll gives null and the assertion fails.
	 */
	private void assertRequest(String expected) throws Exception {
		String request;
		while((request = server.requests.poll(10, SECONDS)) != null && !request.equals(expected));
		assertEquals(expected, request);
	}
	
	@Test
	public void downloadsWithProgressAndStops() throws Exception {
		Properties entry = new Properties();
		entry.load(new StringReader(write("N0000/game", "com.example.game")));
		RecomdData data = new RecomdData(entry);
		// A server that ignores Range answers 200 with the whole file; none of it may land in a range.
		server.http.createContext("/whole/", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		Progress whole = new Progress();
		service.setDownalodProcessListener(whole);
		data.url = server.url() + "whole/game.apk";
		service.startDownload(data);
		assertTrue(whole.end.await(10, SECONDS));
		assertFalse(whole.success);
		File part = new File(app.getExternalFilesDir(null), "com.example.game.apk.part");
		assertTrue(part.length() <= apk.length);
		service.setDownalodProcessListener(progress);
		data.url = server.url() + "game.apk";
		// As left by a stopped download of a larger version.
		Files.write(part.toPath(), new byte[50000]);
		service.startDownload(data);
		assertTrue(progress.end.await(10, SECONDS));
		assertTrue(progress.success);
		assertEquals(apk.length, progress.done);
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "com.example.game.apk").toPath()));
		Progress stopped = new Progress();
		service.setDownalodProcessListener(stopped);
		// At 3000000 bytes the download is still running when stopDownload arrives, so it ends
		// with false.
		Files.write(new File(folder.getRoot(), "game.apk").toPath(), new byte[3000000]);
		data.size = 3000000;
		service.startDownload(data);
		service.stopDownload(data);
		assertTrue(stopped.end.await(10, SECONDS));
		assertFalse(stopped.success);
	}
	
	@Test
	public void serverThatAnswersNothing() throws Exception {
		initialize();
		assertNull(service.getGid());
		assertFalse(service.isExistUpdate());
		assertNull(service.getPushData(Long.MAX_VALUE, "N0000"));
		assertNull(service.getGameInstallMsg());
		service.exit();
		assertFalse(service.isServiceEnable());
	}
}
