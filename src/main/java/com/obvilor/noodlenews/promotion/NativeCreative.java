package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A creative that the game draws itself from its JSON.
 */
public class NativeCreative extends Creative {

    public NativeCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(campaign, json, Type.NATIVE);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * The game reported the creative; a hit opens its link.
     */
    public void showed(boolean hit, Activity activity) {
        if (hit && !link.isEmpty()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * Its JSON, for the game.
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
