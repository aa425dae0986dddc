/*
 * Finds a service in a given package by its intent action, starts the SDK's config service in the
 * app's own package, and creates the recommendation service.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public class BrisatoRecomd {
	
	/**
	 * Returns an explicit intent for the first service that answers serviceName and whose package
	 * equals packageName, or null if there is none; the intent's action is set to packageName.
	 */
	public static Intent getIntentServiceByName(Context context, String serviceName, String packageName){
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list= pm.queryIntentServices(new Intent(serviceName), 0);
		if(list!=null){
			for(ResolveInfo r : list){
				if(TextUtils.equals(r.serviceInfo.packageName, packageName)){
					Intent intent = new Intent(packageName);
					intent.setComponent(new ComponentName(packageName, r.serviceInfo.name));
					return intent;
				}
			}
		}
		return null;
	}
	
	public static BrisatoRecomdService getBrisatoRecomdService(Context context){
		return new RecomdServiceImpl(context);
	}
	
	/**
	 * Starts the service only when the app's own package declares one for that action; otherwise
	 * nothing happens.
	 */
	public static void initConfigService(Context context){
		String target = "com.brisato.controller.service";
		Intent intent = getIntentServiceByName(context, target, context.getPackageName());
		if(intent!=null){
			context.startService(intent);
		}
	}

	
	
}
