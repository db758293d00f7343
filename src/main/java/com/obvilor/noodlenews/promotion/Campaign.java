/*
 * Parses a promotion campaign from JSON into an id, a minimum gap in seconds between views, and
 * one list per creative type. Entries in "creatives" are routed by their type string into the
 * text, image or video list and stamped with their array position as order. Entries in "natives"
 * always become native creatives. getAllCreatives merges the lists into a new sorted list, which
 * getCreativeById scans for a matching id.
 */
package com.obvilor.noodlenews.promotion;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
	public final int id;
	public final int secondsBetweenViews;
	public List<TextCreative>  textCreatives;
	public List<ImageCreative> imageCreatives;
	public List<VideoCreative> videoCreatives;
	public List<NativeCreative> nativeCreatives;

	public List<Creative> getAllCreatives() {
		List<Creative> creativeList = new LinkedList<Creative>();
		creativeList.addAll(textCreatives);
		creativeList.addAll(imageCreatives);
		creativeList.addAll(videoCreatives);
        creativeList.addAll(nativeCreatives);
		// Sorting uses Creative's natural ordering. The result is a fresh list, so callers can
		// change it without touching the campaign's own lists.
		Collections.sort(creativeList);
		return creativeList;
	}

    public Creative getCreativeById(int id) {
        List<Creative> creatives = getAllCreatives();
        creatives.addAll(nativeCreatives);
        // Returns the first match in the scanned list, or null when no creative has that id.
        for (Creative creative : creatives) if (creative.id == id) {
            return creative;
        }
        return null;
    }

	public Campaign(JSONObject jsonCampaign) throws JSONException {
		id                  = jsonCampaign.getInt("id");
		textCreatives       = new LinkedList<TextCreative>();
		imageCreatives      = new LinkedList<ImageCreative>();
		videoCreatives      = new LinkedList<VideoCreative>();
        nativeCreatives     = new LinkedList<NativeCreative>();
		secondsBetweenViews = jsonCampaign.getInt("seconds_between_views");
		JSONArray jsonCreatives = jsonCampaign.getJSONArray("creatives");
		for (int i = 0; i < jsonCreatives.length(); i++) {
			JSONObject jsonCreative = jsonCreatives.getJSONObject(i);
			String    creativeType  = jsonCreative.getString("type");
			Creative.Type type         = Creative.Type.fromString(creativeType);
            Creative creative = null;
			// A type other than these three leaves creative null, so that entry is dropped and
			// gets no order.
			switch (type) {
			case TEXT:
				textCreatives.add((TextCreative)(creative = new TextCreative(this, jsonCreative)));
				break;
			case IMAGE:
				imageCreatives.add((ImageCreative)(creative = new ImageCreative(this, jsonCreative)));
				break;
			case VIDEO:
				videoCreatives.add((VideoCreative)(creative = new VideoCreative(this, jsonCreative)));
				break;
			}
            if (creative != null) {
                // order is the index in the JSON array, not in the typed list: the third entry
                // gets 2 even if an earlier entry was dropped.
                creative.order = i;
            }
		}
		// "natives" is required, because getJSONArray throws JSONException when it is missing.
		// Native creatives get no order value here.
		JSONArray jsonNativeCreatives = jsonCampaign.getJSONArray("natives");
        for (int i=0; i < jsonNativeCreatives.length(); i++) {
            JSONObject jsonCreativeObject = jsonNativeCreatives.getJSONObject(i);
            NativeCreative nativeCreative = new NativeCreative(this, jsonCreativeObject);
            nativeCreatives.add(nativeCreative);
        }
	}

	@Override
	public String toString() {
		return "Campaign {\n\ttextCreatives:"+textCreatives+"\n\timageCreatives:"+imageCreatives+"\n\tvideoCreatives:"+videoCreatives+"\n}";
	}
}
