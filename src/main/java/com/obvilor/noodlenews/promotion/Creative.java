package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of a campaign that can be shown to the player. Creatives sort by their order in the
 * campaign.
 */
public abstract class Creative implements Comparable<Creative> {

    public enum Type {
        TEXT, IMAGE, VIDEO, NATIVE, UNKNOWN;

        /**
         * The type named by a creative's JSON "type"; UNKNOWN for any other name.
         */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public final Campaign campaign;
    public final int id;
    public final Type type;
    public final String link;
    public int order;
    public int viewCount;
    protected final JSONObject json;
    private final boolean persistent;

    protected Creative(Campaign campaign, JSONObject json, Type type) throws JSONException {
        this.campaign = campaign;
        this.json = json;
        this.type = type;
        id = json.getInt("id");
        link = json.optString("link", "");
        persistent = json.optBoolean("persistent", false);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public abstract boolean isReady();

    public boolean hasBeenViewed() {
        return viewCount > 0;
    }

    /**
     * Starts the screen that shows this creative.
     */
    public void show(Activity activity) {
        Intent intent = new Intent(activity, CreativeActivity.class);
        intent.putExtra(CreativeActivity.EXTRA_CAMPAIGN_ID, campaign.id);
        intent.putExtra(CreativeActivity.EXTRA_CREATIVE_ID, id);
        activity.startActivity(intent);
    }

    @Override
    public int compareTo(Creative other) {
        return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }

    @Override
    public String toString() {
        return type + " creative " + id;
    }
}
