/*
 * Holds the SDK's runtime settings in one shared, lazily created instance whose public fields
 * start at built-in defaults. loadingConfiguration reads key=value lines from the asset
 * nibirusdk.config through readConfigFile, then maps each known key onto a field: parseFlag or
 * parseFlagWithDefault handle 0/1 switches, and number parsing with fallbacks handles minutes and
 * key codes. Callers must run loadingConfiguration before the fields reflect the file; until then,
 * or when the file is missing or empty, the defaults stay. The static launcher helpers only query
 * the PackageManager and do not touch the configuration.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.brisato.lib.controller.GlobalLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

public class BrisatoConfig {
	public static final String DEFAULT_CHANNEL = "N0000"; 
	
	
	/**
	 * Milliseconds in one minute; every *_TIME field below is in milliseconds, built as a minute
	 * count times this.
	 */
	public static final long ONE_MIN = 60000;
	
	public boolean DEBUG = false;
	public boolean TEST_SERVER = false;
	public boolean HOST_MODE = false;
	public boolean SUPPORT_LR2 = false;
	public boolean FACTORY_TEST = false;
	public boolean REMOTE_GAME = false;
	public boolean VR_MODE = false;
	public boolean SUPPORT_FULL_SCREEN_MODE = true;
	public boolean CHECK_DRIVER = true;
	public boolean AUTO_CONN_GUIDE = false;
	public boolean AUTO_GAME_GUIDE = true;
	public boolean LOCK_PLAYER_ORDER = false;
	public boolean AUTO_LOAD_MOUSE = false;
	public boolean SUPPORT_MULITPLAYER = false;
	public boolean IS_SHOW_ONLY_IN_LAUNCHER = false;
	public boolean SELECT_FORCE_EXIT = false;
	public boolean TOUCH_GAME = false;
	public boolean USE_BTN_START = false;
	public boolean BACK_ADD_SELECT = true;
	public boolean IS_DRIVER = false;
	public boolean OVERSEA = false;
	public boolean IS_TV = false;
	public boolean USE_BACK_SELECT = false;
	/**
	 * 是否保持屏幕常亮
	 */
	public boolean KEEP_SCREEN_ON = true;
	/**
	 * 是否启用Nibiru菜单
	 */
	public boolean ENABLE_BRISATO_MENU = true;
	
	/**
	 * 返回键，默认109,即手柄select键,可选4（返回键）
	 * <p>key:back_btn</p>
	 */
	public int BACK_BUTTON = KeyEvent.KEYCODE_BUTTON_SELECT;
	
	/**
	 * Key code from the enter_key entry; an unparsable value falls back to 99 rather than keeping
	 * the current value.
	 */
	public int ENTER_KEY = 99;
	
	/**
	 * 定义SDK集成模式,可选：1（默认）、2（google）、3（brisato_google） 关键字：sdk
	 */
	public int SDK_MODE = 1;
	
	/**
	 * Check interval, 30 minutes by default; checktime replaces it with at least 10 minutes unless
	 * DEBUG is on.
	 */
	public long INTERVAL_TIME = ONE_MIN * 30;
	
	/**
	 * One tenth of INTERVAL_TIME, which is 3 minutes with the default; it is recomputed whenever
	 * checktime is loaded.
	 */
	public long FORCE_CHECK_TIME = INTERVAL_TIME / 10;
	
	/**
	 * Fixed at construction from the default interval, 30 × 24 = 720 minutes (12 hours); a later
	 * checktime does not change it, and only update_time does.
	 */
	public long UPDATE_TIP_TIME = INTERVAL_TIME * 24;
	
	public long CHECK_SHOW_TIME = ONE_MIN * 60;
	
	public String CHANNEL_CODE = DEFAULT_CHANNEL;
	
	public int BRISATO_CODE = 1;
	
	public String UNITY_OBJ = "BrisatoObj";
	
	/**
	 * Address of the SDK's web server, ending in '/'; requests are GETs of SERVER_URL + path.
	 * <p>key:server</p>
	 */
	public String SERVER_URL = "";
	
    /**
     * Set from the Context on every load, even when the config file turns out to be missing.
     */
    public String PACKAGE_NAME = "";
    
	
	private static BrisatoConfig instance = null;
	
	/**
	 * Returns true only for "1" after trimming; "0", null and anything else give false, so an
	 * absent key switches a flag off whatever its field default was.
	 */
	private static boolean parseFlag(String s){
		boolean flag = false;
		if(s!=null){
			if("1".equals(s.trim())){
				flag = true;
			}else if("0".equals(s.trim())){
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Works like parseFlag, but null or unrecognized text returns defaultVal; for example (null,
	 * true) gives true and (" 0 ", true) gives false.
	 */
	private static boolean parseFlagWithDefault(String s, boolean defaultVal){
		boolean flag = defaultVal;
		if(s!=null){
			if("1".equals(s.trim())){
				flag = true;
			}else if("0".equals(s.trim())){
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances; the result still
	 * holds defaults until loadingConfiguration runs.
	 */
	public synchronized static BrisatoConfig getInstance(){
		if(instance == null){
			instance = new BrisatoConfig();
		}
		return instance;
	}
	
	/**
	 * Resolves the package's launch intent and returns its activity class name, or null when the
	 * package has no launcher intent or the lookup throws NameNotFoundException.
	 */
	public static String getLauncherActivity(Context context){
		String launcherActivity = null;
		try{
			String appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.packageName;
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(appName);
			if(intent!=null){
				launcherActivity = intent.getComponent().getClassName();
			}
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return launcherActivity;
	}
	
	/**
	 * True only when the given Context's own runtime class is the launcher activity, so an
	 * Application or other non-activity context gives false.
	 */
	public static boolean isLauncherActivity(Context context){
		String launcherActivity = getLauncherActivity(context);
		if (launcherActivity != null && context != null && TextUtils.equals(context.getClass().getName(), launcherActivity)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the asset as key=value lines into a Hashtable; a missing asset or an IO error yields
	 * an empty map, never null.
	 */
	private static Map readConfigFile(Context context, String configFile){
		Map configs = new Hashtable();
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(configFile);
			if (inputStream==null) return configs;
		}catch (IOException e) {
			e.printStackTrace();
			return configs;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		try {
			while((line = reader.readLine()) != null){
				// split keeps only the text between the first and second '=' as the value, so
				// "a=b=c" stores b; lines with no '=' or nothing after it are skipped.
				String[] result = line.split("=");
				if(result.length >= 2){
					String key = result[0].trim();
					String value = result[1].trim();
					// Skips empty values and keys starting with '#', which acts as a comment
					// marker; a repeated key keeps its last value because put replaces the earlier
					// one.
					if(value.length() == 0 || key.startsWith("#")){
						continue;
					}
					configs.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return configs;
	}
	
	
	/**
	 * Returns false when context is null or the file yields no entries, and then leaves every
	 * field except PACKAGE_NAME untouched; otherwise it overwrites the fields and returns true.
	 */
	public boolean loadingConfiguration(Context context){
		if(context == null) return false;
		
		this.PACKAGE_NAME = context.getPackageName();
		
		Map configs = readConfigFile(context,"nibirusdk.config");
		
		if(configs == null || configs.size() == 0){
			return false;
		}
		
		String debug = (String) configs.get("debug");
		
		// debug is read first because the lower limits on checktime and brisato_check_time below
		// depend on DEBUG.
		if(debug!=null && debug.trim().equals("1")){
			GlobalLog.DEBUG = true;
			DEBUG = GlobalLog.DEBUG;
			Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
		}else{
			GlobalLog.DEBUG = false;
			DEBUG = GlobalLog.DEBUG;
			Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
		}
		
		String check_time = (String)configs.get("checktime");
		if(check_time!=null){
			// The default is kept when parsing fails, and values under 10 are raised to 30 outside
			// DEBUG; for example checktime=5 gives INTERVAL_TIME 1,800,000 ms and FORCE_CHECK_TIME
			// 180,000 ms.
			long time = 30;
			try {
				time = Long.parseLong(check_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(time < 10 && !DEBUG)  time = 30;
			INTERVAL_TIME = time * ONE_MIN;
			FORCE_CHECK_TIME = INTERVAL_TIME / 10;
			GlobalLog.v("set interval time: " + time + " min" );
		}
		
		check_time = (String)configs.get("brisato_check_time");
		if(check_time!=null){
			long time = 60;
			try {
				time = Long.parseLong(check_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(time < 1 && !DEBUG)  time = 60;
			CHECK_SHOW_TIME= time * ONE_MIN;
			GlobalLog.v("set brisato check interval time: " + time + " min" );
		}
		
		check_time = (String)configs.get("update_time");
		if(check_time!=null){
			// Falls back to 720 minutes if parsing fails; no lower limit is applied, so
			// update_time=0 makes UPDATE_TIP_TIME zero.
			long time = 60 * 12;
			try {
				time = Long.parseLong(check_time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			UPDATE_TIP_TIME = time * ONE_MIN;
			GlobalLog.v("set update display time: " + time + " min" );
		}
		
		String class_version = (String)configs.get("class_version");
		if(class_version!=null){
			int code = 1 ;
			try {
				code = Integer.parseInt(class_version);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BRISATO_CODE = code;
			GlobalLog.v("set class version: " + code);
		}else{
			GlobalLog.v("set class version failed");
		}
		
		String channel_code = (String)configs.get("channel_code");
		if(channel_code!=null){
			CHANNEL_CODE = channel_code;
			GlobalLog.v("set channel version: " + channel_code);
		}else{
			GlobalLog.v("set channel version failed");
		}
		
		// Each flag from here on is reassigned on every load, so a key removed from the file
		// resets its flag instead of keeping the old value.
		TEST_SERVER = parseFlag((String)configs.get("test_server"));
		
		String enterKey = (String)configs.get("enter_key");
		if(enterKey!=null){
			int key = 99 ;
			try {
				key = Integer.parseInt(enterKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ENTER_KEY = key;
			GlobalLog.v("set enter key: " + ENTER_KEY);
		}
		
		String unity_obj = (String)configs.get("unity_obj");
		if(unity_obj!=null){
			UNITY_OBJ = unity_obj;
		}
		
		String server = (String)configs.get("server");
		if(server!=null){
			SERVER_URL = server;
		}
		
		HOST_MODE = parseFlag((String)configs.get("host_mode"));
		
		SUPPORT_LR2 = parseFlag((String)configs.get("support_lr2"));
		
		FACTORY_TEST = parseFlag((String)configs.get("factory"));
		
		REMOTE_GAME = parseFlag((String)configs.get("remote_game"));
		
		VR_MODE = parseFlag((String)configs.get("vr_mode"));
		
		// parseFlag returns false when full_screen_mode, auto_check_driver or auto_show_guide is
		// absent, so the true field defaults of these three hold only until a successful load.
		SUPPORT_FULL_SCREEN_MODE = parseFlag((String)configs.get("full_screen_mode"));
		
		CHECK_DRIVER = parseFlag((String)configs.get("auto_check_driver"));
		
		AUTO_CONN_GUIDE = parseFlag((String)configs.get("auto_check_conn"));
		
		AUTO_GAME_GUIDE = parseFlag((String)configs.get("auto_show_guide"));
		
		LOCK_PLAYER_ORDER = parseFlag((String)configs.get("lock_player"));
		
		// parseFlagWithDefault keeps the stated default for absent keys; for example
		// back_add_select, keep_screen_on and enable_brisato_menu stay true unless set to 0.
		AUTO_LOAD_MOUSE = parseFlagWithDefault((String)configs.get("auto_load_mouse"), false);
		
		SUPPORT_MULITPLAYER = parseFlagWithDefault((String)configs.get("support_moreplayer"), false);
		
		IS_SHOW_ONLY_IN_LAUNCHER = parseFlagWithDefault((String)configs.get("show_only_launcher"), false);
		
		SELECT_FORCE_EXIT = parseFlagWithDefault((String)configs.get("select_force_exit"), false);
		
		
		TOUCH_GAME = parseFlagWithDefault((String)configs.get("touch_game"), false);
		
		USE_BTN_START = parseFlagWithDefault((String)configs.get("use_btn_start"), false);
		
		BACK_ADD_SELECT = parseFlagWithDefault((String)configs.get("back_add_select"), true);
		
		IS_DRIVER = parseFlagWithDefault((String)configs.get("is_driver"), false);
		
		OVERSEA = parseFlagWithDefault((String)configs.get("oversea"), false);
		
		IS_TV = parseFlagWithDefault((String)configs.get("is_tv"), false);
		
		USE_BACK_SELECT = parseFlagWithDefault((String)configs.get("use_back_select"), false);
		
		KEEP_SCREEN_ON = parseFlagWithDefault((String)configs.get("keep_screen_on"), true);
		
		ENABLE_BRISATO_MENU = parseFlagWithDefault((String)configs.get("enable_brisato_menu"), true);
		
		// 未使用开始键时总是加载鼠标
		if(!USE_BTN_START){
			// This runs after auto_load_mouse is parsed, so that key only has an effect when
			// use_btn_start is 1.
			AUTO_LOAD_MOUSE = true;
		}
		
		String sdkMode = (String) configs.get("sdk");
		// Any value other than google or brisato_google, and a missing key, select mode 1.
		if(sdkMode!=null){
			if(sdkMode.equals("google")){
				SDK_MODE = 2;
			}else if(sdkMode.equals("brisato_google")){
				SDK_MODE = 3;
			}else{
				SDK_MODE = 1;
			}
		}else{
			SDK_MODE = 1;
		}
		
		String backBtn = (String) configs.get("back_btn");
		// A value other than back or select leaves BACK_BUTTON as it was, while a missing key
		// resets it to the select button.
		if(backBtn == null){
			BACK_BUTTON = KeyEvent.KEYCODE_BUTTON_SELECT;
		}else{
			if(TextUtils.equals(backBtn, "back")){
				BACK_BUTTON = KeyEvent.KEYCODE_BACK;
			}else if(TextUtils.equals(backBtn, "select")){
				BACK_BUTTON = KeyEvent.KEYCODE_BUTTON_SELECT;
			}
		}
		
		
		GlobalLog.d(" ========== SDK CONFIG ============ ");
		GlobalLog.d(toString());
		GlobalLog.d(" ========== SDK CONFIG ============ ");
		
		return true;
	}

	@Override
	public String toString() {
		// Prints only some fields; SERVER_URL, ENTER_KEY, BACK_BUTTON and the flags from
		// LOCK_PLAYER_ORDER onward are left out.
		return "BrisatoConfig [DEBUG=" + DEBUG + ", TEST_SERVER=" + TEST_SERVER + ", HOST_MODE=" + HOST_MODE
				+ ", SUPPORT_LR2=" + SUPPORT_LR2 + ", FACTORY_TEST=" + FACTORY_TEST + ", REMOTE_GAME=" + REMOTE_GAME
				+ ", VR_MODE=" + VR_MODE + ", SUPPORT_FULL_SCREEN_MODE=" + SUPPORT_FULL_SCREEN_MODE + ", CHECK_DRIVER="
				+ CHECK_DRIVER + ", AUTO_CONN_GUIDE=" + AUTO_CONN_GUIDE + ", AUTO_GAME_GUIDE=" + AUTO_GAME_GUIDE
				+ ", SDK_MODE=" + SDK_MODE + ", INTERVAL_TIME=" + INTERVAL_TIME + ", FORCE_CHECK_TIME="
				+ FORCE_CHECK_TIME + ", UPDATE_TIP_TIME=" + UPDATE_TIP_TIME + ", CHANNEL_CODE=" + CHANNEL_CODE
				+ ", BRISATO_CODE=" + BRISATO_CODE + ", CHECK_SHOW_TIME=" + CHECK_SHOW_TIME + ", PACKAGE_NAME="
				+ PACKAGE_NAME + "]";
	}
}
