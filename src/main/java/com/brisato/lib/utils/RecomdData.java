package com.brisato.lib.utils;

import java.util.Properties;

/**
 * One answer of the SDK's web server: an app's entry, or a channel's push item, which adds img and
 * time.
 */
public class RecomdData {
	public String id;
	public String packageName;
	public String name;
	/** versionCode of the build offered */
	public int version;
	public boolean force;
	public String url;
	public long size;
	public String controller;
	public String img;
	/** when the item was pushed, ms since 1970 */
	public long time;
	
	public RecomdData(Properties properties){
		id = properties.getProperty("id");
		packageName = properties.getProperty("package");
		name = properties.getProperty("name");
		// A number beyond int range keeps only its low 32 bits after the cast.
		version = (int) toLong(properties.getProperty("version"));
		// Only the exact text "1" makes an update forced.
		force = "1".equals(properties.getProperty("force"));
		url = properties.getProperty("url");
		size = toLong(properties.getProperty("size"));
		// Stays null when the key is absent, which syncCheckComponent tests.
		controller = properties.getProperty("controller");
		img = properties.getProperty("img");
		time = toLong(properties.getProperty("time"));
	}
	
	/** A missing or unparsable number gives 0. */
	static long toLong(String value){
		try{
			return Long.parseLong(value.trim());
		}catch(Exception e){
			return 0;
		}
	}
}
