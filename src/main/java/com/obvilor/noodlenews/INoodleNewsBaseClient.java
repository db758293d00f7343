/*
 * The one call a host makes to begin a news client's session.
 */
package com.obvilor.noodlenews;

import android.app.Activity;

public interface INoodleNewsBaseClient {
    void startSession(Activity launchActivity, boolean gdpr);
}
