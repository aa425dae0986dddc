/*
 * Keeps a map of packages and fetches each one's server entry from the path "channel/package". It
 * reports an update when the offered versionCode is above the installed one. On a fixed delay it
 * can poll the channel's push item, load that item's image and offer it in a dialog whose OK
 * button downloads the package. Downloads split the package into byte ranges that several threads
 * write into one ".part" file, which is renamed once every range is complete. Push and stat
 * reports are queued on the worker and their answers are ignored.
 */
package com.brisato.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brisato.lib.ControllerInfo;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recommendation service over the SDK's web server at BrisatoConfig.SERVER_URL, whose answers
 * are key=value lines. initialize, the push check and the reports run on one worker thread, each
 * download range on a thread of its own, dialogs on the main thread; syncCheckComponent,
 * getPushData and getAvailablePushData ask the server on the caller's thread, which must not be the
 * main one. Listeners are told on the thread that did the work.
 */
public class RecomdServiceImpl implements BrisatoRecomdService {
	/**
	 * Number of byte ranges per download; a file smaller than this many bytes gets a single range.
	 */
	private static final int DOWNLOAD_PARTS = 3;
	
	private final Context context;
	private final BrisatoConfig config = BrisatoConfig.getInstance();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Tracked packages keyed by package name, filled by syncCheckComponent and emptied only
	 * through removeCheckUnit; a concurrent map because the worker, the caller and download
	 * threads all read it.
	 */
	private final Map<String, PkgUnit> units = new ConcurrentHashMap<>();
	/**
	 * The running range tasks per package; an entry here blocks a second startDownload of the same
	 * package until the last range thread removes it.
	 */
	private final Map<String, List<SingleDownloadTask>> downloads = new ConcurrentHashMap<>();
	/**
	 * "channel/id" keys of push items reported with success, kept in memory only;
	 * getAvailablePushData hides these.
	 */
	private final Set<String> handledPush = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	private boolean autoCheckUpdate = true;
	private boolean autoRecomdImg = false;
	private String channelCode;
	/**
	 * The host app's installed versionCode from PackageManager, or the value given to
	 * setVersionId; getUpdateInfo uses it instead of the unit's own version for the host package.
	 */
	private int versionId;
	private int iconResource;
	/**
	 * Volatile, because initialized is set on the worker and exited by the caller, while
	 * isServiceEnable may read both from any thread.
	 */
	private volatile boolean initialized = false;
	private volatile boolean exited = false;
	
	private ControllerInfoListener controllerInfoListener;
	private ServiceReadyListener serviceReadyListener;
	private DownloadProcessListener downloadProcessListener;
	
	/**
	 * The last push item fetched on any channel, with pushChannel holding its channel;
	 * fetchPushData sets both together and keeps the old pair when a fetch fails.
	 */
	private volatile RecomdData pushData;
	private volatile String pushChannel;
	private volatile Bitmap recomdImg;
	private volatile String checkChannel;
	private volatile String checkComponent;
	/**
	 * Guarded by this; it is null whenever no push check is scheduled.
	 */
	private ScheduledFuture<?> pushCheck;
	
	public RecomdServiceImpl(Context context){
		this.context = context;
		// This is -1 when PackageManager does not know the host package.
		this.versionId = installedVersion(context.getPackageName());
	}
	
	@Override
	public void setAutoCheckUpdate(boolean autoUpdate){
		autoCheckUpdate = autoUpdate;
	}
	
	@Override
	public void setChannelCode(String channel){
		channelCode = channel;
	}
	
	@Override
	public void setVersionId(int id){
		versionId = id;
	}
	
	@Override
	public void setAutoRecomdImg(boolean auto){
		autoRecomdImg = auto;
	}
	
	@Override
	public void setIconResource(int id){
		iconResource = id;
	}
	
	@Override
	public void setControllerInfoListener(ControllerInfoListener listener){
		controllerInfoListener = listener;
	}
	
	@Override
	public void setServiceReadyListener(ServiceReadyListener listener){
		serviceReadyListener = listener;
	}
	
	@Override
	public void setDownalodProcessListener(DownloadProcessListener listener){
		downloadProcessListener = listener;
	}
	
	@Override
	public void startService(){
		BrisatoRecomd.initConfigService(context);
	}
	
	@Override
	public void initialize(){
		initialize(true);
	}
	
	@Override
	public void initialize(final boolean enableUpdate){
		// Config loading and the first server check run on the worker, and onServiceReady fires
		// only after the check, so a listener can already read getUpdateInfo for the host package.
		worker.execute(() -> {
			config.loadingConfiguration(context);
			initialized = true;
			if(enableUpdate && autoCheckUpdate){
				// Only the host package is checked here; it is added to units, and every unit
				// already tracked is refetched as well.
				syncCheckComponent(Collections.singletonList(context.getPackageName()));
			}
			if(serviceReadyListener != null){
				serviceReadyListener.onServiceReady();
			}
		});
	}
	
	@Override
	public void exit(){
		// exited is set before pause, so a resume that runs afterwards finds exited and schedules
		// nothing.
		exited = true;
		pause();
		// Each running download is asked to stop; its threads still run to the end and call
		// onDownloadEnd with false.
		for(List<SingleDownloadTask> tasks : downloads.values()){
			stopTasks(tasks);
		}
	}
	
	@Override
	public boolean isServiceEnable(){
		return initialized && !exited && !TextUtils.isEmpty(config.SERVER_URL);
	}
	
	@Override
	public void syncCheckComponent(List<String> componentList){
		// A package seen for the first time records its installed version (-1 if absent); a
		// package already tracked keeps the version recorded then.
		for(String component : componentList){
			if(!units.containsKey(component)){
				units.put(component, new PkgUnit(component, installedVersion(component)));
			}
		}
		// Every tracked unit is fetched on the calling thread, not only those in componentList;
		// with channel "N0000" the path is "N0000/com.example.game", and a failed fetch leaves the
		// unit's earlier data in place.
		for(PkgUnit unit : units.values()){
			RecomdData data = fetchData(getChannel() + "/" + unit.packageName);
			if(data == null) continue;
			unit.recomdData = data;
			if(data.controller != null){
				// The controller value goes through toLong, so a value that is not a number gives
				// type 0; the listener is called on every fetch that carries the key.
				unit.controllerInfo = new ControllerInfo(unit.packageName, (int) RecomdData.toLong(data.controller));
				if(controllerInfoListener != null){
					controllerInfoListener.onControllerInfo(unit.controllerInfo);
				}
			}
		}
	}
	
	@Override
	public void removeCheckUnit(String component){
		units.remove(component);
	}
	
	@Override
	public PkgUnit getPkgUnit(String component){
		return units.get(component);
	}
	
	@Override
	public ControllerInfo getControllerInfo(String component){
		PkgUnit unit = units.get(component);
		return unit == null ? null : unit.controllerInfo;
	}
	
	@Override
	public RecomdData getUpdateInfo(String component){
		PkgUnit unit = units.get(component);
		if(unit == null || unit.recomdData == null) return null;
		// Because the host package is compared against versionId, setVersionId changes the answer
		// without a refetch: with an entry at version 2, versionId 2 gives null and versionId 1
		// gives the entry.
		int installed = TextUtils.equals(component, context.getPackageName()) ? versionId : unit.version;
		// The offered version must be strictly greater, so equal versions mean no update, while a
		// package that is not installed (-1) counts any entry with version 0 or more.
		return unit.recomdData.version > installed ? unit.recomdData : null;
	}
	
	@Override
	public boolean isExistUpdate(){
		return existUpdate(false);
	}
	
	@Override
	public boolean isExistUpdateForce(){
		return existUpdate(true);
	}
	
	private boolean existUpdate(boolean force){
		for(String component : units.keySet()){
			RecomdData data = getUpdateInfo(component);
			// With force set, only entries whose force key was "1" count; without it, any pending
			// update counts.
			if(data != null && (data.force || !force)) return true;
		}
		return false;
	}
	
	@Override
	public String getGid(){
		PkgUnit unit = units.get(context.getPackageName());
		return unit == null || unit.recomdData == null ? null : unit.recomdData.id;
	}
	
	@Override
	public void installUpdate(){
		RecomdData data = getUpdateInfo(context.getPackageName());
		if(data == null) return;
		File file = downloadFile(data);
		// A missing file has length 0, so the first call downloads the package and returns; only a
		// later call, once the whole file is present, opens the installer.
		if(file.length() != data.size){
			startDownload(data);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the service context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@Override
	public RecomdData getPushData(long delta, String channel){
		RecomdData data = fetchPushData(channel);
		// The item's age is now minus its time: pushed 60000 ms ago, a delta of 1000 gives null
		// and a delta of 600000 gives the item, while a missing time (0) makes the item very old.
		return data != null && System.currentTimeMillis() - data.time <= delta ? data : null;
	}
	
	@Override
	public RecomdData getAvailablePushData(String channel){
		RecomdData data = fetchPushData(channel);
		return data != null && !handledPush.contains(channel + "/" + data.id) ? data : null;
	}
	
	@Override
	public RecomdData getGameInstallMsg(){
		RecomdData data = pushData;
		// This makes no request; it reuses the last fetched push item and returns it only while
		// its package is not installed.
		return data != null && installedVersion(data.packageName) < 0 ? data : null;
	}
	
	private RecomdData fetchPushData(String channel){
		RecomdData data = fetchData(channel + "/push");
		if(data != null){
			pushData = data;
			pushChannel = channel;
		}
		return data;
	}
	
	@Override
	public void startCheckPushData(String channel, String component){
		checkChannel = channel;
		checkComponent = component;
		resume();
	}
	
	@Override
	public synchronized void resume(){
		// Nothing is scheduled before startCheckPushData has set a channel, after exit, or while a
		// check is already scheduled; the first check runs at once, and each later one starts
		// INTERVAL_TIME ms after the previous one ends.
		if(checkChannel != null && !exited && pushCheck == null){
			pushCheck = worker.scheduleWithFixedDelay(this::checkPushData, 0, config.INTERVAL_TIME, TimeUnit.MILLISECONDS);
		}
	}
	
	@Override
	public synchronized void pause(){
		if(pushCheck != null){
			// cancel(false) lets a check that is already running finish.
			pushCheck.cancel(false);
			pushCheck = null;
		}
	}
	
	private void checkPushData(){
		RecomdData data = fetchPushData(checkChannel);
		if(data != null){
			// The image is replaced on every fetch and becomes null when the item has no img or
			// the image fails to load.
			recomdImg = loadImage(data.img);
			if(recomdImg != null && autoRecomdImg){
				showRecomdImg();
			}
		}
		// The checked component is tracked, and all tracked units are refetched on the worker.
		syncCheckComponent(Collections.singletonList(checkComponent));
	}
	
	@Override
	public void handlePushData(int state, boolean isSuccess){
		RecomdData data = pushData;
		if(data != null){
			// The last fetched push item is reported under its own channel; if none has been
			// fetched, nothing is sent.
			reportPush(data.id, state, isSuccess, pushChannel);
		}
	}
	
	@Override
	public void handlePushData(int uid, boolean isSuccess, String channel){
		reportPush(String.valueOf(uid), 0, isSuccess, channel);
	}
	
	private void reportPush(String id, int state, boolean isSuccess, String channel){
		if(isSuccess){
			// Only a successful report marks the item as handled, so after a failed one
			// getAvailablePushData still returns it.
			handledPush.add(channel + "/" + id);
		}
		report("push?id=" + id + "&state=" + state + "&success=" + (isSuccess ? 1 : 0) + "&channel=" + channel);
	}
	
	@Override
	public void addStatItem(long time, int code){
		// getGid() is appended as text; with the host entry's id 5 the path is
		// "stat?gid=5&time=...&code=...".
		report("stat?gid=" + getGid() + "&time=" + time + "&code=" + code);
	}
	
	@Override
	public boolean isExistRecomdImg(){
		return recomdImg != null;
	}
	
	@Override
	public void showRecomdImg(){
		// Both fields are read once, so the posted dialog uses the pair seen at call time even if
		// a push check replaces them meanwhile.
		final RecomdData data = pushData;
		final Bitmap img = recomdImg;
		if(img == null) return;
		mainHandler.post(() -> {
			ImageView view = new ImageView(context);
			view.setImageBitmap(img);
			downloadDialog(data).setView(view).show();
		});
	}
	
	@Override
	public void showRecomdUI(){
		final RecomdData data = pushData;
		if(data == null) return;
		mainHandler.post(() -> downloadDialog(data).setTitle(data.name).setIcon(iconResource).show());
	}
	
	private AlertDialog.Builder downloadDialog(final RecomdData data){
		// OK calls startDownload on the main thread, which only spawns the range threads and so
		// does not block the UI.
		return new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, (dialog, which) -> startDownload(data));
	}
	
	/**
	 * The ranges are written into a fresh ".part" file, which becomes the package's file once all
	 * are complete.
	 */
	@Override
	public void startDownload(final RecomdData data){
		final File file = downloadFile(data);
		final File part = new File(file.getPath() + ".part");
		// For a size of 30000 there are 3 parts with block 10000, giving the ranges 0-9999,
		// 10000-19999 and 20000-30000; the last range always ends at data.size, and sizes 0 to 2
		// get the single range 0 to size.
		int parts = data.size < DOWNLOAD_PARTS ? 1 : DOWNLOAD_PARTS;
		long block = data.size / parts;
		final List<SingleDownloadTask> tasks = new ArrayList<>();
		for(int i = 0; i < parts; i++){
			long end = i == parts - 1 ? data.size : (i + 1) * block - 1;
			tasks.add(new SingleDownloadTask(i, data.size, data.url, part, i * block, end));
		}
		// A second call for a package that is already downloading returns here before touching
		// anything, so the running download and its part file are left alone.
		if(downloads.putIfAbsent(data.packageName, tasks) != null) return;
		// This clears a part file left from an earlier download, such as a stopped one of a larger
		// file, so no stale bytes remain beyond the new size.
		part.delete();
		// This counts the range threads still working; the thread that brings it to zero does the
		// cleanup.
		final AtomicInteger running = new AtomicInteger(parts);
		for(final SingleDownloadTask task : tasks){
			new Thread(() -> {
				task.run();
				// A failed range is run again while retryCount, tested before it is decremented,
				// is above zero, so a retryCount of 2 gives at most two retries.
				while(task.failed && task.retryCount-- > 0){
					task.run();
				}
				// Progress sums every range's downloadSize while other ranges are still running,
				// so calls from different threads may arrive out of order.
				long done = 0;
				boolean complete = true;
				for(SingleDownloadTask t : tasks){
					done += t.downloadSize;
					complete &= t.complete;
				}
				// The listener is read once, so progress and end go to the same listener even if
				// it is replaced meanwhile.
				DownloadProcessListener listener = downloadProcessListener;
				if(listener != null) listener.onDownloadProcess(data, done, data.size);
				if(running.decrementAndGet() == 0){
					// The entry is removed before onDownloadEnd, so the listener may start a new
					// download of the same package from that callback.
					downloads.remove(data.packageName);
					// The rename is attempted only when every range is complete; otherwise the
					// part file stays and the end reports false, as it also does when the rename
					// fails.
					complete = complete && part.renameTo(file);
					if(listener != null) listener.onDownloadEnd(data, complete);
				}
			}).start();
		}
	}
	
	@Override
	public void stopDownload(RecomdData recomdData){
		// This does nothing when no download of that package is running.
		stopTasks(downloads.get(recomdData.packageName));
	}
	
	private void stopTasks(List<SingleDownloadTask> tasks){
		if(tasks == null) return;
		for(SingleDownloadTask task : tasks){
			task.stop();
		}
	}
	
	private File downloadFile(RecomdData data){
		return new File(context.getExternalFilesDir(null), data.packageName + ".apk");
	}
	
	private String getChannel(){
		// The channel is the path prefix for package entries: the value from setChannelCode, or
		// config.CHANNEL_CODE when none was set.
		return channelCode != null ? channelCode : config.CHANNEL_CODE;
	}
	
	private int installedVersion(String packageName){
		try{
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		}catch(PackageManager.NameNotFoundException e){
			// -1 marks a package that is not installed, which is below any offered version.
			return -1;
		}
	}
	
	private void report(final String path){
		// Reports run later on the worker, queued behind any push check, and their answers are
		// discarded.
		worker.execute(() -> fetch(path));
	}
	
	private RecomdData fetchData(String path){
		Properties properties = fetch(path);
		return properties == null ? null : new RecomdData(properties);
	}
	
	/** GET of SERVER_URL + path; a failed request is logged and gives null. */
	private Properties fetch(String path){
		// Any error, including an HTTP error status, on which URLConnection's getInputStream
		// throws, ends in the catch; the body is read as UTF-8 key=value lines.
		try(InputStream in = open(config.SERVER_URL + path)){
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, "UTF-8"));
			return properties;
		}catch(Exception e){
			GlobalLog.e("request failed: " + path + ": " + e);
			return null;
		}
	}
	
	private Bitmap loadImage(String url){
		if(url == null) return null;
		try(InputStream in = open(url)){
			// decodeStream gives null for data it cannot decode, which leaves no recommendation
			// image.
			return BitmapFactory.decodeStream(in);
		}catch(Exception e){
			GlobalLog.e("image failed: " + url + ": " + e);
			return null;
		}
	}
	
	private static InputStream open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// The connect and read timeouts are 10 s each, so a check or report waits at most about
		// that long per step.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection.getInputStream();
	}
}
