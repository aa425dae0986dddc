/*
 * Callback that receives a package's controller info from an update check.
 */
package com.brisato.lib.utils;

import com.brisato.lib.ControllerInfo;

public interface ControllerInfoListener {
	public void onControllerInfo(ControllerInfo info);
}
