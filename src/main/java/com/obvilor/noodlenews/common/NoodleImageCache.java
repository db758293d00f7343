/*
 * Serves Volley's ImageLoader from two levels keyed by url. getBitmap looks in memory first, then
 * decodes the matching PNG file and puts the result back in memory, while putBitmap writes to both
 * levels. A url always maps to the same memory entry and the same file.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Volley's image cache: bitmaps in memory and as PNG files in a directory.
 */
public class NoodleImageCache implements ImageLoader.ImageCache {

    /**
     * With no size rule given, LruCache counts each entry as one, so at most 16 bitmaps stay in
     * memory; evicted ones are read back from disk on the next request.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16);
    private final File dir;

    public NoodleImageCache(String dirPath) {
        dir = new File(dirPath, "noodlenews_images");
        dir.mkdirs();
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memory.get(url);
        if (bitmap == null) {
            File file = fileFor(url);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    memory.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        memory.put(url, bitmap);
        // If the directory could not be made or the write fails, the IOException is absorbed below
        // and only the memory level holds the bitmap.
        try (FileOutputStream out = new FileOutputStream(fileFor(url))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // the memory copy still serves this run
        }
    }

    private File fileFor(String url) {
        // The hex of the url's hash names the file, so a url of any length gives a short file
        // name.
        return new File(dir, Integer.toHexString(url.hashCode()) + ".png");
    }
}
