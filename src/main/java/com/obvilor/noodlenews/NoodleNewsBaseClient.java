package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class is a client for the news service.
 * Through this interface, the news controller will fetch campaigns and display creatives when requested
 *
 * Note: The "platform" argument to the constructor is sent to the server with each request.
 *
 */

public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {

    /**
     * Selects what getAvailableCount counts.
     */
    private enum AvailableCountType {CAMPAIGN, CREATIVE};

    // volatile: the session timeout clears it on its executor thread
    protected volatile boolean _sessionStarted = false;
    protected boolean _sessionGDPR = false;
    protected Integer pushedCampaignId = null;

    /**
     * Static with one thread, so all client instances share it for their session timeouts.
     */
    private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor = new ScheduledThreadPoolExecutor(1);
    protected List<Campaign> campaigns = new LinkedList<>();
    protected List<SupportResponse> supportResponses = new LinkedList<>();
    private ScheduledFuture<?> _sessionTimeout = null;

    protected INoodleNewsClientDelegate delegate;
    protected Activity activity;
    private boolean gdpr;
    private String platform;
    private GameConfig gameConfig;
    private User user;
    private Database database;
    private RequestQueue _volleyQueue;
    private StartSessionPOSTTask postTask = null;


    /**
     * Constructor for the client interface. It handles instantiating the Model and Controller objects.
     *
     * @param activity The launch activity of your game. It's stored locally and its lifecycle is
     *                 coupled to the client.
     * @param platform The name of the app store from which your game was installed.
     */
    public NoodleNewsBaseClient(Activity activity, String platform, boolean gdpr) {
        super();
        this.activity = activity;
        this.platform = platform;
        this.gdpr = gdpr;
        gameConfig = new GameConfig();
        database = new Database(activity);
        user = database.getUser();
        delegate = null;

        // Called from the constructor, so a subclass override runs before the subclass's own field
        // initializers.
        onNewIntentPrivate(activity.getIntent());
    }


    /*------------------------------------------------------------------------------
     * INTERNAL METHODS
     *------------------------------------------------------------------------------*/

    @Override
    public void startSession(Activity launchActivity, boolean gdpr) {
        setActivity(launchActivity);

        this.gdpr = gdpr;

        // gdpr is stored before this check, so a gdpr change restarts the session even within the
        // two-minute window.
        if(!_sessionStarted || _sessionGDPR != gdpr) {

            // getGameDetails and every later request go through this queue, so startSession must
            // run before any of them. A restarted session keeps the queue and its threads.
            if (_volleyQueue == null) {
                BasicNetwork volleyNetwork = new BasicNetwork(new HurlStack());
                _volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(launchActivity), volleyNetwork);
                _volleyQueue.start();
            }

            // create a Volley-compatible ImageLoader which uses the app's cache directory
            NoodleImageCache imageCache = new NoodleImageCache(launchActivity.getCacheDir().getPath());
            ImageLoader imageLoader = new ImageLoader(_volleyQueue, imageCache);
            // Zero delivers each loaded image right away instead of batching responses.
            imageLoader.setBatchedResponseDelay(0);
            ImageCreative.setImageLoader(imageLoader);

            CacheManager.cleanVideoCache(launchActivity);

            _sessionStarted = true;
            _sessionGDPR = gdpr;

            // Cancels the older timer so it cannot clear _sessionStarted early for the new
            // session.
            if (_sessionTimeout != null && !_sessionTimeout.isDone()) {
                _sessionTimeout.cancel(true);
            }

            // allow a new session to be started after two minutes
            _sessionTimeout = sessionTimeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // After this runs, the next startSession call fetches game details again, even
                    // with the same gdpr.
                    _sessionStarted = false;
                }
            }, 2, TimeUnit.MINUTES);

            // Called last in a session start. Game details are parsed before the session POST is
            // sent, and the session POST depends on them.
            getGameDetails();
        }
    }

    /**
     * Should be called from each creative Activity's onNewIntent() override.<br>
     *
     * @param intent Activity's intent in its onNewIntent.
     */
    public void onNewIntent(Intent intent) {
        this.onNewIntentPrivate(intent);
    }

    /**
     * Call this method to set a new delegate for receiving callbacks
     *
     * @param newDelegate The delegate to receive callbacks
     */
    public void setDelegate(INoodleNewsClientDelegate newDelegate) {
        delegate = newDelegate;
    }

    /**
     * Returns the number of campaigns that have unviewed non-native creatives
     */
    public int availableCampaignCount() {return getAvailableCount(AvailableCountType.CAMPAIGN); }

    /**
     * Checks if there are pending creatives that can be shown
      * @return true if pending creatives exist, false otherwise
     */
    public boolean hasPendingCreative() {
        // A null type excludes native creatives; see getCreative.
        return hasPendingCreative(null, false);
    }

    public boolean hasPendingCreative(Creative.Type type) {
       return hasPendingCreative(type, false);
    }

    public boolean hasPendingCreative(Creative.Type type, boolean forceFullScreen) {
       Creative creative = getCreative(type, forceFullScreen);

       return creative != null ? true : false;
    }

    public boolean hasPendingCreative(boolean forceFullScreen) {
       Creative creative = getCreative(null, forceFullScreen);

       return creative != null ? true : false;
    }

    public boolean hasPushCampaign() {
        // Negative ids count as no push.
        if (pushedCampaignId != null && pushedCampaignId.intValue() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the creative of the pushed campaign
     * @return true if creative was displayed
     */
    public boolean showPushCampaign() {
        Creative creative = null;
        if (pushedCampaignId != null && pushedCampaignId.intValue() >= 0) {

            Campaign campaign = getCampaignById(pushedCampaignId.intValue());
            if (campaign == null) {
                return false;
            }

            List<Creative> creatives = campaign.getAllCreatives();

            // Prefers an unviewed, ready, non-native creative, then falls back to any ready
            // non-native one. Time gaps are not checked.
            for (Creative c : creatives) {
                if (c.type != Creative.Type.NATIVE) {
                    if (!c.hasBeenViewed()) {
                        if (c.isReady()) {
                            creative = c;
                            break;
                        }
                    }
                }
            }

            if (creative == null) {
                // fall back to any ready creative, viewed or not
                for (Creative c : creatives) {
                    if (c.type != Creative.Type.NATIVE) {
                        if (c.isReady()) {
                            creative = c;
                            break;
                        }
                    }
                }
            }
        }

        if (creative != null) {
            showCreative(creative);
            // The push id is cleared only after a creative is shown. If the campaign is missing or
            // nothing is ready, the id stays for a later try.
            pushedCampaignId = null;

            return true;
        }

        return false;
    }

    public void forceShowCreative(Creative.Type type) {
        boolean found = false;

        for (Campaign campaign : campaigns) {
            List<Creative> creatives = campaign.getAllCreatives();

            for (Creative creative : creatives) {
                // This reads as (type matches) || UNKNOWN, so UNKNOWN matches every type including
                // native, and a null type matches nothing. Readiness and the time gaps are not
                // checked here.
                if (type != null && type == creative.type || type == Creative.Type.UNKNOWN) {
                    if (!creative.hasBeenViewed() ||
                            (campaign == campaigns.get(campaigns.size() - 1) && creative == creatives.get(creatives.size() - 1))) {
                        showCreative(creative);
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }
    }

    /**
     * Show any creative that can trigger without the user having tapped a button
     * Only one will show at a time. If time elapsed since previous view < secondsBetweenViews, only
     * persistent creatives may be shown
     */
    public void showCreative() {
        showCreative(null, false);
    }

    /**
     * Show any creative that can trigger without the user having tapped a button.
     * Only one will show at a time. If time elapsed since previous view < secondsBetweenViews, only
     * persistent creatives may be shown
     *
     * @param forceFullScreen Whether or not already viewed persistent creatives may be shown again
     */
    public void showCreative(boolean forceFullScreen) {
        showCreative(null, forceFullScreen);
    }

    /**
     * Check for and return string representation of a NativeCreative
     *
     * @return String
     */
    public String getNativeCreative() {return getNativeCreative(false); }

    /**
     * Check for and return string representation of a NativeCreative
     *
     * @param forceFullScreen Whether or not already viewed persistent creatives may be returned
     * @return String
     */
    public String getNativeCreative(boolean forceFullScreen) {
        NativeCreative nc = (NativeCreative)this.getCreative(Creative.Type.NATIVE, forceFullScreen);

        // Returns null when no native creative qualifies.
        return nc != null ? nc.toString() : null;
    }

    /**
     * Register a hit for a native creative
     *
     * @param creativeId The creative's id to register a hit for
     */
    public void hitNativeCreative(int creativeId) {

        NativeCreative creative;
        for (Campaign c : campaigns) {
            Iterator<NativeCreative> it = c.nativeCreatives.iterator();

            while (it.hasNext()) {
                creative = it.next();
                if (creative.id == creativeId) {
                    database.incrementViewCount(creative);
                    this.user.updateViewTime();
                    this.database.saveUser(this.user);

                    creative.showed(true, activity);
                    // break leaves only the inner loop, so a creative id found in several
                    // campaigns is counted in each one. Hit and dismiss both count a view and
                    // restart the gap; only the flag passed to showed differs.
                    break;
                }
            }
        }
    }

    /**
     * Register a dismissal for a native creative
     *
     * @param creativeId The creative's id to register a dismissal for
     */
    public void dismissedNativeCreative(int creativeId) {

        NativeCreative creative;
        for (Campaign c : campaigns) {
            Iterator<NativeCreative> it = c.nativeCreatives.iterator();

            while (it.hasNext()) {
                creative = it.next();
                if (creative.id == creativeId) {
                    database.incrementViewCount(creative);
                    this.user.updateViewTime();
                    this.database.saveUser(this.user);

                    creative.showed(false, activity);
                    break;
                }
            }
        }
    }

    /**
     * Show the "more games" dialog.
     */
    public void showMoreGames() {
        // show "more games" dialog
        Bundle args = new Bundle();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
               .encodedAuthority("news.publisher.example");

        String url = builder.build().toString();
        Timber.d("OPENING MORE GAMES - " + url);
        args.putString("more_games_url", url);

        args.putString("platform", platform);
        args.putString("gdpr", this.gdpr ? "true" : "false");
        args.putString("bundle_id", activity.getApplicationContext().getPackageName());

        MoreGamesFragment frag = new MoreGamesFragment();
        frag.setArguments(args);

        Timber.d("Callback willShowMoreGames() to " + delegate);
        // The delegate hears willShowMoreGames before the fragment is shown.
        if (delegate != null)
        {
            delegate.willShowMoreGames();
        }

        frag.show(activity.getFragmentManager(), "noodlenews_more_games");
    }


    public Activity getActivity() {
        return activity;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * SUPPORT METHODS
     **/

    public String getSupportIdentifier() {
        Timber.d("getSupportIdentifier() -- user " + (user == null ? "doesn't exist" : "exists"));
        Timber.d("   returning: " + (user == null ? "null" : user.supportIdentifier));

        return user != null ? user.supportIdentifier : null;
    }

    public int getSupportResponseID() {

        // Returns the first id, or -1 when there are none.
        if (supportResponses.size() > 0) {
            Timber.d("getSupportResponseID() -- " + supportResponses.get(0).id);

            return supportResponses.get(0).id;
        }
        Timber.d("getSupportResponseID() -- no responses");

        return -1;
    }

    public String getAllSupportResponseIDs() {
        Timber.d("getAllSupportResponseIDs() -- " + supportResponses.size() + " responses");
        String ids = "";

        // Example: ids 4 and 7 give "4,7"; no responses give "".
        for (int i = 0; i < supportResponses.size(); i++) {
            ids += supportResponses.get(i).id;

            if (i < supportResponses.size() - 1) {
                ids += ",";
            }
        }

        Timber.d("getAllSupportResponseIDs() -- " + ids);

        return ids;
    }

    public String getSupportResponseContent(int supportResponseID) {

        StringBuilder sb = null;

        for (SupportResponse supportResp : supportResponses) {
            if (supportResp.id == supportResponseID) {
                sb = new StringBuilder();

                for (int i = 0; i < supportResp.identifiers.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }

                    sb.append(supportResp.identifiers.get(i));
                }

                break;
            }
        }

        Timber.d("getSupportResponseContent(id=" + supportResponseID + ") -- " + (sb == null ? "null" : sb.toString()));

        // Returns null when no response has the id, and an empty string when the matching response
        // has no identifiers.
        if (sb != null) {
            return sb.toString();
        }

        return null;
    }

    public void acknowledgeSupportResponse(int supportResponseID) {
        for (SupportResponse supportResp : supportResponses) {
            if (supportResp.id == supportResponseID) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // add custom header to alert dialog
                final LayoutInflater inflater = activity.getLayoutInflater();
                final View dialogTitle = inflater.inflate(R.layout.news_support_alert_header, null);
                builder.setCustomTitle(dialogTitle);
                TextView titleText = (TextView) dialogTitle.findViewById(R.id.support_title);
                titleText.setText("Publisher Support");

                builder.setNeutralButton(android.R.string.ok, null);

                builder.setMessage(supportResp.message);

                // The dialog is built on the calling thread but shown on the UI thread. The
                // acknowledgement and removal below do not wait for it to appear.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });

                // notify server that they acknowledged the response
                sendSupportResponseAcknowledgement(supportResp);

                // Removing inside the for-each works only because the loop breaks right after.
                // Continuing the loop would throw ConcurrentModificationException.
                supportResponses.remove(supportResp);

                break;
            }
        }
    }

    /**
     * REQUESTS METHODS
     */
    protected void getGameDetails() {
        // create url for request
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("news.publisher.example")
                .appendEncodedPath("game/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");

        String newsUrl = builder.build().toString();

        Timber.d("Getting game details (" + newsUrl + ")");

        JsonObjectRequest gameDetailsRequest = new JsonObjectRequest(Request.Method.GET,
                newsUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.d("GOT SERVER GAME INFO");
                        Timber.d(response.toString());
                        try {
                            // parse the game info and start the session
                            parseGameDetails(response);
                            parseGameList(response);
                            updateInstalledGames();
                            startSessionPOST();

                        } catch (Exception e) {
                            return;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //TODO report errors somehow?
                    }
                });


        gameDetailsRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        _volleyQueue.add(gameDetailsRequest);
    }

    protected void startSessionPOST() {
        // cancel(true) only stops a task whose doInBackground has not finished. A request the task
        // already queued is still sent.
        if (postTask != null) {
            postTask.cancel(true);
        }

        postTask = new StartSessionPOSTTask();
        postTask.execute();
    }

    /**
     * One task per session POST. startSessionPOST cancels the previous instance before starting a
     * new one.
     */
    private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voidz) {
            // Runs off the main thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and
            // must not be called on the main thread.
            boolean childDirected = NoodleNewsBaseClient.this.gameConfig.childDirected;

            // create url for request
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .encodedAuthority("news.publisher.example")
                    .appendEncodedPath("session/")
                    .appendQueryParameter("bundle_id", activity.getPackageName())
                    .appendQueryParameter("platform", platform)
                    .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                    .appendQueryParameter("version", "1.4.1");


            String newsUrl = builder.build().toString();

             // Post params to be sent to the server
            // use a hash map so we can build a JSONObject!
            HashMap<String, Object> params = new HashMap<String, Object>(6);
            params.put("id", user.uuid);


            // For child-directed games neither the advertising id nor the installed-games list is
            // sent.
            if (!childDirected) {
                user.advertisingInfo = getAdvertisingInfo();
                // An empty id leaves out both advertising fields.
                if (!user.advertisingInfo.getId().isEmpty()) {
                    params.put("advertising_id", user.advertisingInfo.getId());
                    params.put("advertising_limit_tracking", user.advertisingInfo.isLimitAdTrackingEnabled());
                }

                params.put("games", user.games);
            }

            if (user.gcmToken != null) {
                params.put("push_token", user.gcmToken);
            }

            // Language is always sent. Country is added whenever Locale reports one.
            params.put("language", Locale.getDefault().getLanguage());
            String country = Locale.getDefault().getCountry();
            if (country != null) {
                params.put("country", country);
            }

            JSONObject paramJson = new JSONObject(params);

            Timber.d("Sending START SESSION request (" + newsUrl + ")");
            Timber.d(paramJson.toString());

            JsonObjectRequest campaignRequest = new JsonObjectRequest(Request.Method.POST,
                    newsUrl,
                    paramJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Timber.d("GOT SERVER START SESSION RESPONSE");
                            Timber.d(response.toString());
                            try {
                                // parse the campaign info
                                parseCampaigns(response);
                                // parseCampaigns and parseUserIDs catch their own errors. Only a
                                // bad support_responses array or a failure in a later step reaches
                                // sessionResponseParsed(false).
                                parseUserIDs(response);
                                parseSupportResponses(response);
                                updateInstalledGames();
                                sessionResponseParsed(true);

                            } catch (Exception e) {
                                Timber.d("Error parsing START SESSION response: " + e.getMessage());

                                sessionResponseParsed(false);
                                return;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.d("START SESSION response error: " + error.getMessage());
                            if (error.networkResponse != null) {
                                Timber.d("START SESSION network response code: " + error.networkResponse.statusCode);
                                Timber.d("START SESSION network response headers: \n" + error.networkResponse.headers.toString());
                            }

                            parseSessionError(error);
                        }
                    });

            campaignRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(campaignRequest);

            return null;
        }

        /**
         * Saves a successful lookup to the database and always returns what the database holds, so
         * a failed lookup falls back to the last saved value.
         */
        private Database.AdInfoData getAdvertisingInfo() {

            try {
                Database.AdInfoData newInfo = new Database.AdInfoData(AdvertisingIdClient.getAdvertisingIdInfo(activity));
                database.setAdvertisingInfo(newInfo);

            } catch (Exception e) {
                Timber.d("Error getting advertising info for client: " + e.getMessage());
            }

            return database.getAdvertisingInfo();
        }
    }

    protected void parseSessionError(VolleyError error) {

    }

    protected void sessionResponseParsed(boolean success) {

    }

    // parse the jsonobject response from the server with game details
    private void parseGameDetails(JSONObject response) throws JSONException {

        // Missing fields default to no game gap and not child-directed.
        gameConfig.secondsBetweenViews = response.optInt("seconds_between_views", 0);
        gameConfig.childDirected = response.optBoolean("child_directed", false);
    }

    // parse the jsonobject response from the server with campaign info
    private void parseCampaigns(JSONObject response) {
        try {
            // If "campaigns" is missing, the exception comes before clear, so the old list is
            // kept. A bad entry midway leaves only the campaigns parsed before it.
            JSONArray campaignJSONArray = response.getJSONArray("campaigns");
            // recreate the campaigns list from scratch
            campaigns.clear();

            for (int i = 0; i < campaignJSONArray.length(); i++) {
                JSONObject campaignJSON = campaignJSONArray.getJSONObject(i);

                Campaign campaign = new Campaign(campaignJSON);

                for (Creative c : campaign.getAllCreatives()) {
                    // Campaigns are rebuilt on every session, so view counts are reloaded from the
                    // database to carry them over.
                    c.viewCount = database.getViewCount(c);
                }

                campaigns.add(campaign);
                Timber.d("Added campaign to list.");
            }
        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void parseGameList(JSONObject response) {
        try {
            JSONObject gameListJSONObj = response.getJSONObject("games");
            LinkedHashSet<String> games = new LinkedHashSet<String>(gameListJSONObj.length());

            for (int i = 0; i < gameListJSONObj.length(); i++) {
                // Only the keys of the "games" object are kept; values are ignored. The set drops
                // duplicates and keeps the order read, and an empty object saves an empty set.
                games.add(gameListJSONObj.names().getString(i));
            }

            database.saveGameList(games, user);

        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    private void parseUserIDs(JSONObject response) {
        try {
            // If "id" is missing, neither uuid nor supportIdentifier changes and nothing is saved.
            user.uuid = response.getString("id");
            user.supportIdentifier = response.optString("support_id", "");

            database.saveUser(user);

        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    private void parseSupportResponses(JSONObject response) throws JSONException {

        supportResponses.clear();

        // The list is already cleared, so a missing "support_responses" leaves it empty and the
        // exception reaches the caller.
        JSONArray supportJSONArray = response.getJSONArray("support_responses");
        for (int i = 0; i < supportJSONArray.length(); i++) {
            JSONObject supportJSON = supportJSONArray.getJSONObject(i);

            int id = supportJSON.getInt("id");
            String message = supportJSON.getString("message");

            JSONArray idsJSON = supportJSON.getJSONArray("identifiers");
            List<String> ids = new LinkedList<String>();
            for (int idIndex = 0; idIndex < idsJSON.length(); idIndex++) {
                ids.add(idsJSON.getString(idIndex));
            }

            SupportResponse supportResponse = new SupportResponse(id, message, ids);
            supportResponses.add(supportResponse);
        }
    }

    private void updateInstalledGames() {
        // Replaces the in-memory user with the stored one, so fields set on the old object but
        // never saved are dropped.
        user = database.getUser();
    }

    private void sendSupportResponseAcknowledgement(SupportResponse resp) {
        // create url for request
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("news.publisher.example")
                .appendEncodedPath("ack_content/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");

        String newsUrl = builder.build().toString();

        // post params to be sent to the server
        try {
            List<Integer> supportResponseIDs = new LinkedList<Integer>();
            supportResponseIDs.add(resp.id);

            // The body is {"id": uuid, "support_ids": [id]}, with one id per call. Responses and
            // errors are ignored, and the caller removes the entry locally either way.
            JSONObject params = new JSONObject();
            params.put("id", user.uuid);
            params.put("support_ids", new JSONArray(supportResponseIDs));

            JsonObjectRequest campaignRequest = new JsonObjectRequest(Request.Method.POST,
                    newsUrl,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // nothing to do
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // nothing to do
                        }
                    });

            campaignRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(campaignRequest);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
        }
    }


    /**
     * CONTROLLER METHODS
     **/

    protected void onNewIntentPrivate(Intent intent) {
        // set by GCMListenerService's notification when the player taps it
        String campaignId = intent != null ? intent.getStringExtra("notification_campaign_id") : null;
        if (campaignId != null) {
            pushedCampaignId = Integer.valueOf(campaignId);
        }
    }

    // get creative by type
    private void showCreative(Creative.Type type, boolean forceFullScreen) {
        Creative creative = getCreative(type, forceFullScreen);

        showCreative(creative);
    }


    // try to find a creative that can be shown
    private Creative getCreative(Creative.Type type, boolean forceFullScreen) {
        Timber.d("Checking for creative " + (type != null ? type.name() : ""));

        Creative c = null;

        // check for the minimum elapsed time between views
        boolean minTimeNotElapsed = user.lastViewSecondsSinceEpoch + this.gameConfig.secondsBetweenViews > System.currentTimeMillis() / 1000;

        Timber.d("Last creative view timestamp: " + user.lastViewSecondsSinceEpoch);
        Timber.d("     seconds since last view: " + (System.currentTimeMillis() / 1000 - user.lastViewSecondsSinceEpoch));
        Timber.d("  game seconds between views: " + this.gameConfig.secondsBetweenViews);

        // go through the campaigns in reverse order
        List<Campaign> campaignsReversed = new LinkedList<Campaign>(campaigns);
        Collections.reverse(campaignsReversed);
        for (Campaign campaign : campaignsReversed) {

            // check whether the time between views has elapsed for the game and the campaign
            boolean triggerElapsed = !minTimeNotElapsed
                    && (user.lastViewSecondsSinceEpoch + campaign.secondsBetweenViews) <= System.currentTimeMillis() / 1000;

            // log the time elapsed for the campaign
            Timber.d(" campaign seconds btwn views: " + campaign.secondsBetweenViews);

            // check if the specific creative is in the campaign
            List<Creative> creatives = new LinkedList<Creative>();
            if (type == null) {
                // return any creative
                creatives = campaign.getAllCreatives();
            } else {
                switch (type) {
                    case TEXT:
                        creatives.addAll(campaign.textCreatives);
                        break;
                    case IMAGE:
                        creatives.addAll(campaign.imageCreatives);
                        break;
                    case VIDEO:
                        creatives.addAll(campaign.videoCreatives);
                        break;
                    case NATIVE:
                        creatives.addAll(campaign.nativeCreatives);
                        break;
                    case UNKNOWN:
                    default:
                        creatives = campaign.getAllCreatives();
                        break;
                }
            }

            Timber.d("Sifting through creatives " + creatives);

            // try to find a creative that can be shown
            for (Creative creative : creatives) {
                // With a null or non-NATIVE type, native creatives are never returned, even for
                // UNKNOWN.
                if (type != Creative.Type.NATIVE && creative.type == Creative.Type.NATIVE) {
                    // native creatives are only considered when explicitly requested
                    continue;
                }

                Timber.d("Creative " + creative.id + " ready? " + (creative.isReady() ? "YES" : "NO") + " / viewed? " + (creative.hasBeenViewed() ? "YES" : "NO"));


                // A creative qualifies when it is ready, when either both time gaps have passed or
                // it is persistent, and when it is unviewed or (with forceFullScreen) persistent.
                // A persistent one is taken only while nothing has been chosen yet, and any later
                // non-persistent match replaces the choice. So non-persistent creatives win, and
                // among them the last one visited wins, which comes from the earliest campaign in
                // the stored list.
                if ((triggerElapsed || creative.isPersistent()) &&
                        creative.isReady() &&
                        (!creative.hasBeenViewed() || (forceFullScreen && creative.isPersistent())) &&
                        (c == null || !creative.isPersistent())) {
                    c = creative;

                }
            }
        }

        if (c == null) {
            if (campaignsReversed.size() == 0) {
                Timber.d("GetCreative returning null -- NO CAMPAIGNS AVAILABLE");
            } else {
                if (forceFullScreen) {
                    Timber.d("GetCreative returning null -- NO UNVIEWED OR PERSISTENT CREATIVES AVAILABLE");
                } else {
                    Timber.d("GetCreative returning null -- NO UNVIEWED CREATIVES and/or MINIMUM TIME BETWEEN VIEWS HAS NOT ELAPSED");
                }
            }
        }

        return c;
    }


    @Override
    /* Callback which will be executed when the "more games" dialog is dismissed.
 * Must call back to the news delegate
 */
    public void moreGamesDismissed() {
        Timber.d("Callback didDismissMoreGames() to " + delegate);
        if (delegate != null)
        {
            delegate.didDismissMoreGames();
        }
    }


    @Override
    /*
     * Return absolute path to the cache directory for video storage.
     */
    public String getVideoCacheDirectoryPath() {
        Uri cacheUri = CacheManager.getVideoCacheDirectoryUri(activity);
        // Returns null when the cache directory cannot be resolved.
        return cacheUri != null ? cacheUri.getPath() : null;
    }


    @Override
    /* Finds the Campaign with the specified id. May return null if the campaign is not found. */
    public Campaign getCampaignById(int campaignId) {
        for (Campaign c : campaigns) {
            if (c.id == campaignId) {
                return c;
            }
        }

        return null;
    }


    @Override
    /*
     * Sends the completed view to the server, notifies the delegate and counts the view.
     */
    public void viewCompleted(com.obvilor.noodlenews.promotion.View view) {
        // create url for request
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("news.publisher.example")
                .appendEncodedPath("campaign_view/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");

        String newsUrl = builder.build().toString();

        // post params to be sent to the server
        try {
            JSONObject params = view.getJSON();
            params.put("id", user.uuid);

            JsonObjectRequest campaignRequest = new JsonObjectRequest(Request.Method.POST,
                    newsUrl,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // nothing to do
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // nothing to do
                        }
                    });

            campaignRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(campaignRequest);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for completed view");
        } finally {
            Timber.d("Callback didDismissCreative(" + view.creative + "," + (view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)) + ") to " + delegate);
            if (delegate != null)
            {
                delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
            }

            database.incrementViewCount(view.creative);
        }
    }


    @Override
    /* Notifies the delegate that the creative was dismissed without a completed view. */
    public void viewAborted(com.obvilor.noodlenews.promotion.View view) {
        // Unlike viewCompleted, nothing is sent to the server and no view is counted.
        Timber.d("Callback didDismissCreative(" + view.creative + "," + (view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)) + ") to " + delegate);

        if (delegate != null)
        {
            delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
        }
    }


    @Override
    /*
     * Starts an activity to display the given creative.
     */
    public void showCreative(Creative creative) {
        if (creative != null) {
            creative.show(activity);
            // Showing restarts the view gap that getCreative measures from
            // lastViewSecondsSinceEpoch. A null creative is ignored with no callback.
            user.updateViewTime();
            database.saveUser(user);

            Timber.d("Callback willShowCreative() to " + delegate);
            if (delegate != null)
            {
                Timber.d("Callback willShowCreative(" + creative + "," + (creative.type.equals(Creative.Type.VIDEO )) + ") to " + delegate);
                // The second argument is true only for video creatives.
                delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
            }
        }
    }


    // Returns the number of available creatives (campaigns or creatives depending on countType)
    private int getAvailableCount(AvailableCountType countType) {
        int count = 0;

        for (Campaign campaign : campaigns) {
            List<Creative> allCreatives = campaign.getAllCreatives();

            for (Creative creative : allCreatives) {
                // CAMPAIGN counts a campaign once if it has any unviewed non-native creative,
                // while CREATIVE counts each one. Readiness and time gaps are ignored. Example:
                // campaigns with 2 and 1 unviewed images give 2 campaigns or 3 creatives.
                if (!creative.hasBeenViewed() && creative.type != Creative.Type.NATIVE) {
                    ++count;

                    if (countType == AvailableCountType.CAMPAIGN) {
                        break;
                    }
                }
            }
        }

        return count;
    }


    /*
     * Resets all creative viewCounts and the last view time that would be saved
     * across sessions.
     */
    public void resetCreativeViews() {
        Timber.d("Resetting views...");
        for (Campaign campaign : campaigns) {
            for (Creative creative : campaign.getAllCreatives()) {
                Timber.d("Creative " + creative.id + " was viewed " + creative.viewCount + " times");
                database.eraseViewCount(creative);
            }
        }

        // Zero makes the game gap count as elapsed on the next check.
        user.lastViewSecondsSinceEpoch = 0;
        database.saveUser(user);
    }
}
