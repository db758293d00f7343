/*
 * A creative showing plain text taken from its JSON "text", empty when absent; it is always ready
 * because nothing has to load.
 */
package com.obvilor.noodlenews.promotion;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative {
    public final String text;

    public TextCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(campaign, json, Type.TEXT);
        text = json.optString("text", "");
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
