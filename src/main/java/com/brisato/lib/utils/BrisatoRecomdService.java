/*
 * Groups the calls a client makes on the recommendation service: setters for channel, version,
 * icon and listeners; initialize, startService, resume, pause and exit for its lifecycle; queries
 * that return RecomdData, PkgUnit or ControllerInfo by component name or channel; push-data
 * handling; and starting or stopping a download for a given RecomdData.
 */
package com.brisato.lib.utils;

import com.brisato.lib.ControllerInfo;

import java.util.List;

/**
 * Recommendation, update check, push data and download operations exposed to the SDK; obtained
 * through BrisatoRecomd.getBrisatoRecomdService.
 */
public interface BrisatoRecomdService {
	public void setAutoCheckUpdate(boolean autoUpdate);
	public void setChannelCode(String channel);
	public void setVersionId(int id);
	public void setAutoRecomdImg(boolean auto);
	public void setIconResource(int id);
	public void startService();
	public void initialize();
	public void initialize(boolean enableUpdate);
	public void exit();
	public void setControllerInfoListener(ControllerInfoListener listener);
	public void setServiceReadyListener(ServiceReadyListener listener);
	
	public RecomdData getGameInstallMsg();
	/**
	 * Takes a time delta in addition to the channel, which getAvailablePushData uses on its own.
	 */
	public RecomdData getPushData(long delta, String channel);

	public RecomdData getAvailablePushData(String channel);
	public RecomdData getUpdateInfo(String component);
	
	public PkgUnit getPkgUnit(String component);
	
	public String getGid();
	
	public boolean isExistUpdate();
	public boolean isExistUpdateForce();
	public boolean isExistRecomdImg();
	public ControllerInfo getControllerInfo(String component);
	public void showRecomdUI();
	
	public void showRecomdImg();
	public void startCheckPushData(String channel, String component);
	public void handlePushData(int state, boolean isSuccess);
	
	/**
	 * This overload of handlePushData adds a channel; its int parameter is named uid here and
	 * state in the two-argument form.
	 */
	public void handlePushData(int uid, boolean isSuccess, String channel);
	
	public void installUpdate();
	public void syncCheckComponent(List<String> componentList);
	public void resume();
	public void pause();
	public void removeCheckUnit(String component);
	
	public boolean isServiceEnable();
	
	public void addStatItem(long time, int code);
	
	 public void startDownload(RecomdData recomdData);
     
     public void stopDownload(RecomdData recomdData);
     
     /**
      * 设置下载过程的监听
      * @param listener
      */
     public void setDownalodProcessListener(DownloadProcessListener listener);
}
