package com.brisato.lib.utils;

import com.brisato.lib.ControllerInfo;

/**
 * One app that the service checks: its package, its installed versionCode (-1 when it is not
 * installed) and what its server entry gave last.
 */
public class PkgUnit {
	public String packageName;
	public int version;
	/**
	 * Null until an answer arrives; a failed request keeps the previous one.
	 */
	public RecomdData recomdData;
	public ControllerInfo controllerInfo;
	
	public PkgUnit(String packageName, int version){
		this.packageName = packageName;
		this.version = version;
	}
}
