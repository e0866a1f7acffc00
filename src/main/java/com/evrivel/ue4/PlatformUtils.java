/*
 * Static helpers that read the required permission names from an asset, provide an empty init
 * hook, and check whether a mobile data network is up.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PlatformUtils {
	public static boolean enabled = false;

	/**
	 * Reads required_permissions.txt from assets line by line and appends each non-empty line to
	 * the caller's list. Lines are not trimmed or deduplicated. A missing or unreadable asset is
	 * silently ignored, leaving the list as it was, or with only the lines read before the error.
	 */
	public static void loadRequiredPermissions(Context context, ArrayList<String> requiredPermissions) {
		AssetManager assetMgr = context.getAssets();
		InputStream openStream = null;
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		try {
			openStream = assetMgr.open("required_permissions.txt");
			// No charset is given, so the platform default is used; on Android that is UTF-8.
			reader = new InputStreamReader(openStream);
			bufferReader = new BufferedReader(reader);
			String str = bufferReader.readLine();
			while (str != null) {
				if (!str.isEmpty()) {
					requiredPermissions.add(str);
				}
				str = bufferReader.readLine();
			}
		} catch (IOException e) {
		} finally {
			// All three wrappers share one asset stream; each close is attempted separately, so a
			// failure in one doesn't skip the others.
			if (openStream != null) {
				try {
					openStream.close();
				} catch (IOException e1) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	public static void init(Context activity)
	{
	}
	
	/**
	 * Returns true only for a mobile (cellular) network that is both available and connected;
	 * Wi-Fi and other transports never count. On M and above it scans all networks and decides on
	 * the first mobile one found, ignoring any later one. Older releases query the mobile type
	 * directly.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network[] networks = connMgr.getAllNetworks();
			if (networks != null && networks.length > 0) {
				for (int i = 0; i < networks.length; ++i) {
					NetworkInfo netInfo = connMgr.getNetworkInfo(networks[i]);
					if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						return netInfo.isAvailable() && netInfo.isConnected();
					}
				}
			}
			// Reached when there are no networks or none of mobile type.
			return false;
		} else {
			NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return (netInfo != null) && netInfo.isAvailable() && netInfo.isConnected();
		}
	}
}
