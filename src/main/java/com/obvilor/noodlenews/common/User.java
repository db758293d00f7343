package com.obvilor.noodlenews.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The player as the news service knows them; Database keeps it across runs.
 */
public class User {
    public String uuid;
    public String supportIdentifier;
    public Database.AdInfoData advertisingInfo;
    public Set<String> games = new LinkedHashSet<String>();
    public String gcmToken;
    public long lastViewSecondsSinceEpoch = 0;

    public void updateViewTime() {
        lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000;
    }
}
