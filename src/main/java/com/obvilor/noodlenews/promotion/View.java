package com.obvilor.noodlenews.promotion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One showing of a creative and how the player left it.
 */
public class View {

    public enum Action {
        POSITIVE, NEGATIVE
    }

    public final Creative creative;
    public final Action action;

    public View(Creative creative, Action action) {
        this.creative = creative;
        this.action = action;
    }

    /**
     * The body of campaign_view/.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("campaign_id", creative.campaign.id);
        json.put("creative_id", creative.id);
        json.put("action", action.name().toLowerCase());
        return json;
    }
}
