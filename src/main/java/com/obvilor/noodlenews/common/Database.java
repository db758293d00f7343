/*
 * Keeps the news client's per-device state in SQLite: a user table with a single row of id 1, and
 * a views table keyed by creative id. Every public method is synchronized. Every write to the user
 * row goes through saveUserRow, which updates row 1 or inserts it when absent, so the user fields
 * and the advertising fields share that row without overwriting each other.
 */
package com.obvilor.noodlenews.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The client's store on the device: the user (one row) and the view count of each creative.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Every user query and update targets row 1 only.
     */
    private static final String USER_WHERE = "id = 1";
    private final Context context;

    /**
     * The advertising id and its tracking limit, as last read from Play Services.
     */
    public static class AdInfoData {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public AdInfoData(AdvertisingIdClient.Info info) {
            this(info.getId(), info.isLimitAdTrackingEnabled());
        }

        private AdInfoData(String id, boolean limitAdTrackingEnabled) {
            // A null id becomes an empty string.
            this.id = id != null ? id : "";
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public Database(Context context) {
        super(context, "noodlenews.db", null, 1);
        // Holding the application context keeps this helper from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, uuid TEXT, support_id TEXT, gcm_token TEXT, last_view INTEGER, games TEXT, ad_id TEXT, ad_limit INTEGER)");
        db.execSQL("CREATE TABLE views (creative_id INTEGER PRIMARY KEY, count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stored user; the first call makes one with a random uuid.
     */
    public synchronized User getUser() {
        // Only the user columns are read here; the advertising columns in the same row are read by
        // getAdvertisingInfo.
        Cursor cursor = getReadableDatabase().query("user", new String[] {"uuid", "support_id", "gcm_token", "last_view", "games"}, USER_WHERE, null, null, null, null);
        try {
            User user = new User();
            // With no row yet, a fresh user gets a random uuid and is stored at once, so later
            // calls return that same uuid.
            if (!cursor.moveToFirst()) {
                user.uuid = UUID.randomUUID().toString();
                saveUser(user);
                return user;
            }
            user.uuid = cursor.getString(0);
            user.supportIdentifier = cursor.getString(1);
            user.gcmToken = cursor.getString(2);
            user.lastViewSecondsSinceEpoch = cursor.getLong(3);
            // games holds a JSON array of bundle ids; saveUserRow writes [] into any row it
            // creates without games, so a row first made by setAdvertisingInfo still parses.
            JSONArray games = new JSONArray(cursor.getString(4));
            for (int i = 0; i < games.length(); i++) {
                user.games.add(games.getString(i));
            }
            return user;
        } catch (JSONException e) {
            // Unparseable stored games become an unchecked exception, and the cursor is still
            // closed.
            throw new IllegalStateException("stored game list is not JSON", e);
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.uuid);
        values.put("support_id", user.supportIdentifier);
        values.put("gcm_token", user.gcmToken);
        values.put("last_view", user.lastViewSecondsSinceEpoch);
        // The games set is written as a JSON array in its iteration order.
        values.put("games", new JSONArray(user.games).toString());
        saveUserRow(values);
    }

    /**
     * Keeps as the user's games those of the given bundle ids that are installed here.
     */
    public synchronized void saveGameList(Set<String> games, User user) {
        PackageManager pm = context.getPackageManager();
        // LinkedHashSet keeps the order of games and drops duplicates.
        Set<String> installed = new LinkedHashSet<String>();
        for (String bundleId : games) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which serves as the presence test.
                pm.getPackageInfo(bundleId, 0);
                installed.add(bundleId);
            } catch (PackageManager.NameNotFoundException e) {
                // not on this device
            }
        }
        // The given user object is changed as well as stored.
        user.games = installed;
        saveUser(user);
    }

    public synchronized int getViewCount(Creative creative) {
        Cursor cursor = getReadableDatabase().query("views", new String[] {"count"}, "creative_id = ?", new String[] {String.valueOf(creative.id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts one more view of the creative, in the store and on the creative.
     */
    public synchronized void incrementViewCount(Creative creative) {
        // Read and write happen under the same lock: a creative seen 2 times is stored as 3, and a
        // first view stores 1.
        int count = getViewCount(creative) + 1;
        ContentValues values = new ContentValues();
        values.put("creative_id", creative.id);
        values.put("count", count);
        // CONFLICT_REPLACE turns the insert into a replacement when the creative already has a
        // row.
        getWritableDatabase().insertWithOnConflict("views", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        creative.viewCount = count;
    }

    public synchronized void eraseViewCount(Creative creative) {
        // With the row gone, getViewCount returns 0 again.
        getWritableDatabase().delete("views", "creative_id = ?", new String[] {String.valueOf(creative.id)});
        creative.viewCount = 0;
    }

    /**
     * The last advertising info saved, or an empty id with tracking not limited.
     */
    public synchronized AdInfoData getAdvertisingInfo() {
        Cursor cursor = getReadableDatabase().query("user", new String[] {"ad_id", "ad_limit"}, USER_WHERE, null, null, null, null);
        try {
            // With no row, or no ad_id stored yet, the default below is returned.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return new AdInfoData(cursor.getString(0), cursor.getInt(1) != 0);
            }
            return new AdInfoData("", false);
        } finally {
            cursor.close();
        }
    }

    public synchronized void setAdvertisingInfo(AdInfoData info) {
        ContentValues values = new ContentValues();
        values.put("ad_id", info.getId());
        values.put("ad_limit", info.isLimitAdTrackingEnabled() ? 1 : 0);
        saveUserRow(values);
    }

    private void saveUserRow(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed; 0 means there is no user row yet, so one is
        // inserted with id 1.
        if (db.update("user", values, USER_WHERE, null) == 0) {
            values.put("id", 1);
            // A new row always gets games, so getUser can parse it.
            if (!values.containsKey("games")) {
                values.put("games", "[]");
            }
            db.insert("user", null, values);
        }
    }
}
