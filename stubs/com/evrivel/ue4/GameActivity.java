package com.evrivel.ue4;

import android.app.Activity;

/**
 * Stand-in for the engine's game activity, which is not part of this project: a plain Activity
 * that CheckUpdateActivity loads by name and starts.
 */
public class GameActivity extends Activity {
}
