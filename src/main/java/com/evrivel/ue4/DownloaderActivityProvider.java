/*
 * Returns the DownloaderActivity class object, so other code can refer to that activity through
 * this package.
 */
package com.evrivel.ue4;

import com.yuejunzhang.home.DownloaderActivity;

public class DownloaderActivityProvider {
	public static Class<DownloaderActivity> getDownloaderActivityClass() {
		return DownloaderActivity.class;
	}
}
