/*
 * Names the two cache-dir folders the news client uses, one for Volley's disk cache and one for
 * creative videos, and can empty the video folder.
 */
package com.obvilor.noodlenews.common;

import android.content.Context;
import android.net.Uri;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Where the client keeps Volley's responses and the creatives' videos.
 */
public class CacheManager {

    public static DiskBasedCache getVolleyDiskCache(Context context) {
        return new DiskBasedCache(new File(context.getCacheDir(), "noodlenews_volley"));
    }

    public static Uri getVideoCacheDirectoryUri(Context context) {
        File dir = getVideoCacheDirectory(context);
        // Creates the folder on demand; returns null when it neither exists nor can be made.
        return dir.isDirectory() || dir.mkdirs() ? Uri.fromFile(dir) : null;
    }

    public static void cleanVideoCache(Context context) {
        // listFiles is null when the folder is missing, and then cleaning does nothing; a
        // subfolder that is not empty is not removed.
        File[] files = getVideoCacheDirectory(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getVideoCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "noodlenews_videos");
    }
}
