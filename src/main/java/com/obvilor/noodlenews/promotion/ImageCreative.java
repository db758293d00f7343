/*
 * A creative whose image is fetched through one ImageLoader shared by all image creatives; the
 * loader's answer fills bitmap, which getBitmap and isReady read. The loader must be set before
 * the creatives are built, or no load starts and the creative never becomes ready.
 */
package com.obvilor.noodlenews.promotion;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A creative showing an image, which it loads through the client's ImageLoader; it is ready once
 * the image is there.
 */
public class ImageCreative extends Creative {
    private static ImageLoader imageLoader;
    public final String imageUrl;
    private Bitmap bitmap;

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public ImageCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(campaign, json, Type.IMAGE);
        imageUrl = json.getString("image_url");
        if (imageLoader != null) {
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can answer first with no bitmap while the load is still running, so
                    // only a real bitmap is kept.
                    if (response.getBitmap() != null) {
                        bitmap = response.getBitmap();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // stays not ready
                }
            });
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean isReady() {
        return bitmap != null;
    }
}
