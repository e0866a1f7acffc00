package com.brabeza.library.download;

import android.util.Log;

public class DownloadUtil {

    /**
     * Truncates rather than rounds, to at most two decimals. For example, 1.999 becomes "1.99".
     */
    private static String formatFloat(float f) {
        String s = String.valueOf(f);
        int index = s.indexOf(".");
        if (-1 != index) {
            if (s.length() - index > 3) {
                s = s.substring(0, index + 3);
            }
        }
        return s;
    }

    /**
     * Negative sizes, such as the unknown length -1, show as "0B". For example, 1536 gives
     * "1.5KB".
     */
    public static String formatSize(long len) {
        if (len < 0) {
            return "0B";
        }

        if (len < 1024) {
            //less than 1kb, show size in byte;
            return len + "B";
        } else if (len < 1024 * 1024) {
            // not less than 1kb, less than 1MB, show size in kb;
            return formatFloat(len / 1024f) + "KB";
        } else if (len < 1024 * 1024 * 1024) {
            //not less than 1MB, less than 1GB, show size in Mb;
            return formatFloat(len / 1024f / 1024f) + "MB";
        } else {
            //Show size in Gb;
            return formatFloat(len / 1024f / 1024f / 1024f) + "GB";
        }
    }

    public static void log(String tag, String content) {
        Log.i(tag, content);
    }
}
