package com.brisato.lib;

/**
 * The controller that the server's entry for an app names: the app's package and the type given
 * by the entry's "controller" key.
 */
public class ControllerInfo {
	public String packageName;
	/**
	 * The entry's controller value as a number; text that does not parse gives 0.
	 */
	public int type;
	
	public ControllerInfo(String packageName, int type){
		this.packageName = packageName;
		this.type = type;
	}
}
