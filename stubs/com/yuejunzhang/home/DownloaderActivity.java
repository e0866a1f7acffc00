package com.yuejunzhang.home;

import android.app.Activity;

/**
 * Stand-in for the engine's downloader activity, which is not part of this project: a plain
 * Activity.
 */
public class DownloaderActivity extends Activity {
}
