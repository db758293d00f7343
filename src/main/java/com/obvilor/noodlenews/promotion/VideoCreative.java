/*
 * Downloads each video creative's file on its own thread into the client's video cache, named
 * "video_" plus its id, so the screen can play it from disk. Until that finishes, or when no
 * client or cache directory is known, isReady stays false and the screen streams the video from
 * its url.
 */
package com.obvilor.noodlenews.promotion;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A creative playing a video, which it downloads into the client's video cache; it is ready once
 * the whole file is there.
 */
public class VideoCreative extends Creative {
    public final String videoUrl;
    /**
     * Volatile because the download thread writes it and other threads read it.
     */
    private volatile File file;

    public VideoCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(campaign, json, Type.VIDEO);
        videoUrl = json.getString("video_url");
        NoodleNewsClient.NoodleNewsClientInternal client = NoodleNewsClient.internal(MoreGamesFragment.key);
        final String dir = client != null ? client.getVideoCacheDirectoryPath() : null;
        if (dir != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(new File(dir, "video_" + id));
                }
            }).start();
        }
    }

    private void download(File target) {
        // Writing to a ".part" file and renaming it only after the whole stream has arrived keeps
        // a half-downloaded file from counting as ready; a failed download deletes the partial
        // file and leaves file null.
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = new URL(videoUrl).openStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Timber.e("Video download failed for " + videoUrl + ": " + e.getMessage());
            partial.delete();
            return;
        }
        if (partial.renameTo(target)) {
            file = target;
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean isReady() {
        // Checking that the file still exists means a cached file that is removed later counts as
        // not ready again.
        return file != null && file.exists();
    }
}
