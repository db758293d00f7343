package com.obvilor.noodlenews;

import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.View;

/**
 * Holds the one news client, so that the promotion screens can reach it.
 */
public class NoodleNewsClient {

    private static NoodleNewsClientInternal instance = null;

    /**
     * The client's side that the promotion screens call. Constructing one registers it as the
     * client.
     */
    public static abstract class NoodleNewsClientInternal {
        protected NoodleNewsClientInternal() {
            instance = this;
        }

        public abstract void moreGamesDismissed();

        public abstract String getVideoCacheDirectoryPath();

        public abstract Campaign getCampaignById(int campaignId);

        public abstract void viewCompleted(View view);

        public abstract void viewAborted(View view);

        public abstract void showCreative(Creative creative);

        public abstract void onNewIntent(Intent intent);

        public abstract String getSupportIdentifier();
    }

    /**
     * The client, for holders of the promotion code's key only.
     */
    public static NoodleNewsClientInternal internal(MoreGamesFragment.InternalKey key) {
        return key != null ? instance : null;
    }

    /**
     * The client's support identifier, or null without a client.
     */
    public static String getSupportIdentifier() {
        return instance != null ? instance.getSupportIdentifier() : null;
    }

    /**
     * Ten seconds a try, one retry.
     */
    public static class NewsRetryPolicy extends DefaultRetryPolicy {
        public NewsRetryPolicy() {
            super(10000, 1, 1f);
        }
    }
}
