/*
 * Robolectric tests of loading BrisatoConfig from the app's asset and of finding the launcher
 * activity. They also cover starting the app's config service by its intent action and two
 * SingleDownloadTask ranges that fill one file side by side.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.BrisatoServer;

@RunWith(RobolectricTestRunner.class)
public class BrisatoSdkTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final Application app = RuntimeEnvironment.getApplication();
	
	/**
	 * An empty activity that findsLauncherActivity registers as the app's MAIN/LAUNCHER entry.
	 */
	public static class Launcher extends Activity {
	}
	
	@Test
	public void loadsSettingsFromAsset(){
		BrisatoConfig config = BrisatoConfig.getInstance();
		assertSame(config, BrisatoConfig.getInstance());
		// Without a context, loading fails and returns false.
		assertFalse(config.loadingConfiguration(null));
		assertTrue(config.loadingConfiguration(app));
		// checktime=5 without debug is raised to 30 minutes
		assertEquals(30 * BrisatoConfig.ONE_MIN, config.INTERVAL_TIME);
		assertEquals(3 * BrisatoConfig.ONE_MIN, config.FORCE_CHECK_TIME);
		// missing keys: parseFlag gives false, parseFlagWithDefault keeps its default
		assertFalse(config.SUPPORT_FULL_SCREEN_MODE);
		assertTrue(config.KEEP_SCREEN_ON);
		assertFalse(config.AUTO_LOAD_MOUSE);
		assertEquals(4, config.BACK_BUTTON);
		assertEquals(2, config.SDK_MODE);
		assertEquals(BrisatoConfig.DEFAULT_CHANNEL, config.CHANNEL_CODE);
		assertEquals(app.getPackageName(), config.PACKAGE_NAME);
	}
	
	@Test
	public void findsLauncherActivity() throws Exception {
		ComponentName launcher = new ComponentName(app, Launcher.class);
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Robolectric's package manager knows only what is registered here, so Launcher must be
		// added with a MAIN action and LAUNCHER category before it can be found.
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
		assertEquals(Launcher.class.getName(), BrisatoConfig.getLauncherActivity(app));
		assertTrue(BrisatoConfig.isLauncherActivity(Robolectric.buildActivity(Launcher.class).get()));
		// The application context is not the launcher activity.
		assertFalse(BrisatoConfig.isLauncherActivity(app));
	}
	
	@Test
	public void startsAppConfigService() throws Exception {
		BrisatoRecomd.initConfigService(app);
		// With no service answering the action, initConfigService starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		ComponentName service = new ComponentName(app, "com.example.ConfigService");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.addServiceIfNotPresent(service);
		// Once a service declares "com.brisato.controller.service", the next call starts it.
		packageManager.addIntentFilterForService(service, new IntentFilter("com.brisato.controller.service"));
		BrisatoRecomd.initConfigService(app);
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
	}
	
	@Test
	public void downloadsByteRangesSideBySide() throws Exception {
		byte[] content = new byte[50000];
		// The seed fixes the bytes, so every run downloads the same content.
		new Random(1).nextBytes(content);
		Files.write(folder.newFile("game.apk").toPath(), content);
		// Port 0 lets the system pick a free port, which url() reports.
		BrisatoServer server = new BrisatoServer(folder.getRoot(), 0);
		try{
			String url = server.url() + "game.apk";
			File file = new File(folder.getRoot(), "download");
			SingleDownloadTask first = new SingleDownloadTask(1, content.length, url, file, 0, 19999);
			// The second range ends at the length, as startDownload's last range does; one range
			// runs on a new thread and the other on the test thread, both into the same file.
			SingleDownloadTask last = new SingleDownloadTask(2, content.length, url, file, 20000, content.length);
			Thread thread = new Thread(first);
			thread.start();
			last.run();
			thread.join();
			assertTrue(first.complete && last.complete);
			// The file matches byte for byte only if each range landed at its own offset.
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
			SingleDownloadTask stopped = new SingleDownloadTask(3, content.length, url, file, 0, 99);
			// Stopping before run makes the run end without completing.
			stopped.stop();
			stopped.run();
			assertFalse(stopped.complete);
			Bundle bundle = last.getBundle();
			// The second range covers 50000 - 20000 = 30000 bytes.
			assertEquals(30000, bundle.getLong("download_size"));
			assertEquals(content.length, bundle.getLong("file_size"));
			assertTrue(bundle.getBoolean("compelte"));
		}finally{
			// Run in finally so a failed assertion still frees the port.
			server.http.stop(0);
		}
	}
}
