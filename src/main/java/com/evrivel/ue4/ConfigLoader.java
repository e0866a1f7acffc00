/*
 * Loads key=value lines from the app's config.ini asset into one static map that getValue reads,
 * so load must run before any lookup, and each load clears what an earlier load stored.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The launcher's settings: key=value lines of the asset config.ini, read as CheckUpdateTask reads
 * the update server's reply.
 */
public class ConfigLoader {
    private static final HashMap<String, String> values = new HashMap<>();

    public static void load(Context context) {
        values.clear();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("config.ini")))) {
            String line = reader.readLine();
            while (line != null) {
                // A line is kept only when it splits into exactly two non-empty parts: "a=b=c"
                // gives three, and "key=" gives one because split drops trailing empty strings.
                String[] kv = line.split("=");
                if (kv.length == 2 && !kv[0].isEmpty() && !kv[1].isEmpty()) {
                    values.put(kv[0], kv[1]);
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            Log.e("ConfigLoader", "Unable to read config.ini, msg=" + e.getMessage());
        }
    }

    public static String getValue(String key) {
        return values.get(key);
    }
}
