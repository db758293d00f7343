/*
 * Robolectric tests of NoodleNewsBaseClient against an example NewsServer started for each test.
 * The server keeps every request it gets as a string, and the requests helper filters these by
 * route to read the posted bodies. The delegate records each callback as a text entry, and the
 * tests compare the newest entry after each step. startSession waits until the support id and both
 * campaigns have arrived. readySession also waits until every creative is ready. showNext turns
 * the next started intent into a live CreativeActivity.
 */
package com.obvilor.noodlenews;

import static com.unity3d.player.UnityHost.idle;
import static com.unity3d.player.UnityHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.ixsafen.EtceteraUnityPlayerActivity;
import com.obvilor.noodlenews.gcm.GCMListenerService;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.CreativeActivity;
import com.obvilor.noodlenews.promotion.VideoCreative;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import example.newsserver.NewsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoodleNewsClientTest
{
	private NewsServer server;
	private UnityPlayerActivity activity;
	/**
	 * Tests read the last entry to see the newest callback; the list only grows during a test.
	 */
	private final List<String> delegateCalls = new ArrayList<String>();
	private final INoodleNewsClientDelegate delegate = new INoodleNewsClientDelegate() {
		public void willShowMoreGames() { delegateCalls.add( "willShowMoreGames" ); }
		public void didDismissMoreGames() { delegateCalls.add( "didDismissMoreGames" ); }
		// Entries join the id and flag with spaces: creative 12 shown as a non-video gives
		// "willShowCreative 12 false".
		public void willShowCreative( Creative creative, boolean isVideo ) { delegateCalls.add( "willShowCreative " + creative.id + " " + isVideo ); }
		public void didDismissCreative( Creative creative, boolean positive ) { delegateCalls.add( "didDismissCreative " + creative.id + " " + positive ); }
	};

	@Before
	public void setUp() throws Exception
	{
		server = NewsServer.start();
		activity = UnityHost.start().get();
	}

	private NoodleNewsBaseClient startSession( NoodleNewsBaseClient client ) throws Exception
	{
		client.setDelegate( delegate );
		client.startSession( activity, false );
		// idleUntil returns false if the condition never holds, which fails the test here instead
		// of later.
		assertTrue( idleUntil( () -> client.getSupportIdentifier() != null && client.campaigns.size() == 2 ) );
		return client;
	}

	/** a session whose creatives are all loaded */
	private NoodleNewsBaseClient readySession() throws Exception
	{
		NoodleNewsBaseClient client = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		// On top of startSession, every creative of every campaign must report isReady before
		// tests use the session.
		assertTrue( idleUntil( () -> client.campaigns.stream().allMatch( c -> c.getAllCreatives().stream().allMatch( Creative::isReady ) ) ) );
		return client;
	}

	private List<String> requests( String route )
	{
		List<String> found = new ArrayList<String>();
		// The scan holds the list's lock. Each match has its route prefix cut and is trimmed, so
		// "POST /session/ {...}" yields just the JSON body.
		synchronized( server.requests )
		{
			for( String request : server.requests )
				if( request.startsWith( route ) )
					found.add( request.substring( route.length() ).trim() );
		}
		return found;
	}

	private Intent nextStarted()
	{
		// Robolectric removes the intent it returns from the started-activity queue and returns
		// null once that queue is empty, which later asserts rely on.
		return shadowOf( activity ).getNextStartedActivity();
	}

	@Test
	public void sessionKeepsTheUserAcrossClientsAndReportsErrors() throws Exception
	{
		// Earlier session posts are counted first, so later counts are checked relative to this
		// one.
		int sessions = requests( "POST /session/" ).size();
		NoodleNewsBaseClient client = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		List<String> posted = requests( "POST /session/" );
		JSONObject body = new JSONObject( posted.get( posted.size() - 1 ) );
		assertEquals( "en", body.getString( "language" ) );
		assertEquals( "US", body.getString( "country" ) );
		// of the publisher's games only this one is installed; no advertising id is to be had here
		assertEquals( "[\"com.obvilor.bitcoin\"]", body.getJSONArray( "games" ).toString() );
		assertFalse( body.has( "advertising_id" ) );
		String supportId = client.getSupportIdentifier();
		assertTrue( supportId.startsWith( "NN-" ) );

		// the same device keeps its user; a second start within two minutes sends nothing
		client.startSession( activity, false );
		NoodleNewsBaseClient again = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		assertEquals( supportId, again.getSupportIdentifier() );
		posted = requests( "POST /session/" );
		// Only two posts were added: one from the first client and one from the again client. The
		// repeated start on the first client sent nothing.
		assertEquals( sessions + 2, posted.size() );
		// the first session sent the device's own uuid, the second the id the server gave it
		assertFalse( body.getString( "id" ).startsWith( "user-" ) );
		assertTrue( new JSONObject( posted.get( posted.size() - 1 ) ).getString( "id" ).startsWith( "user-" ) );

		// a changed gdpr flag starts a new session on the same request queue
		long dispatchers = Thread.getAllStackTraces().keySet().stream().filter( thread -> thread instanceof NetworkDispatcher ).count();
		again.startSession( activity, true );
		assertTrue( idleUntil( () -> requests( "POST /session/" ).size() == sessions + 3 ) );
		assertEquals( dispatchers, Thread.getAllStackTraces().keySet().stream().filter( thread -> thread instanceof NetworkDispatcher ).count() );

		final List<VolleyError> errors = new ArrayList<VolleyError>();
		// The override collects session errors so the test can read the response. An unknown store
		// gets a 404, yet the support id stays the same. The client ends with no support response
		// (-1) and no pending creative.
		NoodleNewsBaseClient unpublished = new NoodleNewsBaseClient( activity, "unknownstore", false ) {
			@Override
			protected void parseSessionError( VolleyError error ) { errors.add( error ); }
		};
		unpublished.startSession( activity, false );
		assertTrue( idleUntil( () -> errors.size() == 1 ) );
		assertEquals( 404, errors.get( 0 ).networkResponse.statusCode );
		assertEquals( supportId, unpublished.getSupportIdentifier() );
		assertEquals( -1, unpublished.getSupportResponseID() );
		assertFalse( unpublished.hasPendingCreative() );
	}

	@Test
	public void supportResponsesAreShownAndAcknowledged() throws Exception
	{
		NoodleNewsBaseClient client = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		assertEquals( client.getSupportIdentifier(), NoodleNewsClient.getSupportIdentifier() );
		// The server offers responses 4 and 7, and the first is reported as the current id. An id
		// with no response, such as 5, gives null content.
		assertEquals( 4, client.getSupportResponseID() );
		assertEquals( "4,7", client.getAllSupportResponseIDs() );
		assertEquals( "levels_2,levels_3", client.getSupportResponseContent( 7 ) );
		assertNull( client.getSupportResponseContent( 5 ) );

		// Acknowledging 4 shows its message in an alert, drops it from the id list and posts to
		// /ack_content/. A new session then sees only "7".
		client.acknowledgeSupportResponse( 4 );
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "We have restored your 500 coins.", shadowOf( dialog ).getMessage().toString() );
		assertEquals( "Publisher Support", ( (TextView) shadowOf( dialog ).getCustomTitleView().findViewById( R.id.support_title ) ).getText().toString() );
		assertEquals( "7", client.getAllSupportResponseIDs() );
		assertTrue( idleUntil( () -> requests( "POST /ack_content/" ).size() > 0 ) );

		NoodleNewsBaseClient next = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		assertEquals( "7", next.getAllSupportResponseIDs() );
	}

	@Test
	public void moreGamesShowsThePageAndReportsItsDismissal() throws Exception
	{
		NoodleNewsBaseClient client = startSession( new NoodleNewsBaseClient( activity, "google", false ) );
		client.showMoreGames();
		idle();
		assertEquals( Arrays.asList( "willShowMoreGames" ), delegateCalls );
		// The more-games page is a DialogFragment found by its tag. Its WebView URL carries the
		// bundle id and the platform given to the constructor.
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag( "noodlenews_more_games" );
		WebView web = (WebView) fragment.getDialog().findViewById( R.id.web_view );
		assertTrue( shadowOf( web ).getLastLoadedUrl().contains( "/more_games/?bundle_id=com.obvilor.bitcoin&platform=google" ) );
		assertEquals( client.getSupportIdentifier(), ( (TextView) fragment.getDialog().findViewById( R.id.more_games_support_id ) ).getText().toString() );
		assertEquals( "1.0(1)", ( (TextView) fragment.getDialog().findViewById( R.id.more_games_app_version ) ).getText().toString() );

		// The dialog's close button leads to didDismissMoreGames, which follows willShowMoreGames
		// in the recorded calls.
		fragment.getDialog().findViewById( R.id.close_button ).performClick();
		idle();
		assertEquals( Arrays.asList( "willShowMoreGames", "didDismissMoreGames" ), delegateCalls );
	}

	/**
	 * Returns the creative with this id from the first campaign that holds it, or null if no
	 * campaign does.
	 */
	private Creative creative( NoodleNewsBaseClient client, int id )
	{
		for( Campaign campaign : client.campaigns )
			if( campaign.getCreativeById( id ) != null )
				return campaign.getCreativeById( id );
		return null;
	}

	@Test
	public void queriesFollowReadinessViewsAndTimeGaps() throws Exception
	{
		NoodleNewsBaseClient client = readySession();
		// With nothing viewed, both campaigns count and every creative type is pending.
		assertEquals( 2, client.availableCampaignCount() );
		assertTrue( client.hasPendingCreative() );
		for( Creative.Type type : Creative.Type.values() )
			assertTrue( type.name(), client.hasPendingCreative( type ) );

		// campaign 1's creatives viewed: only campaign 2 is left to count
		creative( client, 11 ).viewCount = 1;
		creative( client, 12 ).viewCount = 1;
		// Setting the view counts by hand is enough to change availability. Only campaign 2 is
		// still counted.
		assertEquals( 1, client.availableCampaignCount() );

		// a view now starts campaign 2's hour-long gap, which only its persistent video passes
		client.hitNativeCreative( 13 );
		assertFalse( client.hasPendingCreative( Creative.Type.TEXT ) );
		assertFalse( client.hasPendingCreative( Creative.Type.NATIVE ) );
		assertTrue( client.hasPendingCreative( Creative.Type.VIDEO ) );
		creative( client, 21 ).viewCount = 1;
		// With the video viewed, nothing is pending by default. Passing true still reports the
		// persistent video.
		assertFalse( client.hasPendingCreative() );
		assertTrue( client.hasPendingCreative( true ) );
		assertTrue( client.hasPendingCreative( Creative.Type.VIDEO, true ) );
	}

	private CreativeActivity showNext( String expectedCreative )
	{
		// Idles first so the client can start the activity. Then it checks that the next intent
		// targets CreativeActivity and that the last delegate call names the expected creative.
		// Finally it builds that activity from the intent.
		idle();
		Intent intent = nextStarted();
		assertEquals( CreativeActivity.class.getName(), intent.getComponent().getClassName() );
		assertEquals( "willShowCreative " + expectedCreative, delegateCalls.get( delegateCalls.size() - 1 ) );
		return Robolectric.buildActivity( CreativeActivity.class, intent ).setup().get();
	}

	@Test
	public void creativesAreShownAndTheirViewsReported() throws Exception
	{
		NoodleNewsBaseClient client = readySession();
		int views = requests( "POST /campaign_view/" ).size();
		client.showCreative();
		// The first showCreative picks image creative 12 of campaign 1. Closing it reports a
		// negative dismissal and uses up the image type.
		CreativeActivity image = showNext( "12 false" );
		image.findViewById( com.obvilor.noodlenews.R.id.creative_close ).performClick();
		assertTrue( image.isFinishing() );
		assertEquals( "didDismissCreative 12 false", delegateCalls.get( delegateCalls.size() - 1 ) );
		assertFalse( client.hasPendingCreative( Creative.Type.IMAGE ) );
		// The view report is posted in the background. The first new request, at index views, is
		// the one for creative 12 of campaign 1.
		assertTrue( idleUntil( () -> requests( "POST /campaign_view/" ).size() > views ) );
		JSONObject view = new JSONObject( requests( "POST /campaign_view/" ).get( views ) );
		assertEquals( 12, view.getInt( "creative_id" ) );
		assertEquals( 1, view.getInt( "campaign_id" ) );

		client.showCreative();
		CreativeActivity text = showNext( "11 false" );
		assertEquals( "Try Noodle Run!", ( (TextView) text.findViewById( R.id.creative_text ) ).getText().toString() );
		text.findViewById( R.id.creative_open ).performClick();
		// Pressing open counts as a positive dismissal and starts the creative's link.
		assertEquals( "didDismissCreative 11 true", delegateCalls.get( delegateCalls.size() - 1 ) );
		assertEquals( "https://play.example/noodlerun", shadowOf( text ).getNextStartedActivity().getDataString() );

		// campaign 2 is within its gap: only the persistent video may show
		client.showCreative( true );
		CreativeActivity video = showNext( "21 true" );
		video.findViewById( R.id.creative_close ).performClick();
		assertEquals( "didDismissCreative 21 false", delegateCalls.get( delegateCalls.size() - 1 ) );
		// Closing the video before it completes records no view. Completion followed by finish
		// raises the count to 1.
		assertEquals( 0, creative( client, 21 ).viewCount );
		video = Robolectric.buildActivity( CreativeActivity.class, video.getIntent() ).setup().get();
		shadowOf( (VideoView) video.findViewById( R.id.creative_video ) ).getOnCompletionListener().onCompletion( null );
		video.finish();
		assertEquals( 1, creative( client, 21 ).viewCount );
		// Without the persistent flag nothing is started, so the next intent is null. With the
		// flag the viewed video still shows.
		client.showCreative();
		idle();
		assertNull( nextStarted() );
		client.showCreative( true );
		showNext( "21 true" );

		// forceShowCreative shows text creative 22 despite the gap. resetCreativeViews then makes
		// the image pending and both campaigns available again.
		client.forceShowCreative( Creative.Type.TEXT );
		showNext( "22 false" );
		client.resetCreativeViews();
		assertTrue( client.hasPendingCreative( Creative.Type.IMAGE ) );
		assertEquals( 2, client.availableCampaignCount() );

		// a video forced on screen before its file is there plays from its url
		VideoCreative unloaded = (VideoCreative) creative( client, 21 );
		// Once the video file is deleted, the forced video's path is its videoUrl.
		assertTrue( unloaded.getFile().delete() );
		client.forceShowCreative( Creative.Type.VIDEO );
		video = showNext( "21 true" );
		assertEquals( unloaded.videoUrl, shadowOf( (VideoView) video.findViewById( R.id.creative_video ) ).getVideoPath() );
	}

	@Test
	public void nativeCreativesAreHandedToTheGame() throws Exception
	{
		NoodleNewsBaseClient client = readySession();
		// getNativeCreative returns a JSON string describing native creative 13.
		JSONObject json = new JSONObject( client.getNativeCreative() );
		assertEquals( 13, json.getInt( "id" ) );
		assertEquals( "Noodle Run", json.getString( "title" ) );

		// A hit opens the creative's link and uses it up, so no native creative is returned after
		// it.
		client.hitNativeCreative( 13 );
		assertEquals( "https://play.example/noodlerun", nextStarted().getDataString() );
		assertNull( client.getNativeCreative() );

		client.resetCreativeViews();
		assertNotNull( client.getNativeCreative() );
		// Dismissing also uses up the creative, but starts no activity.
		client.dismissedNativeCreative( 13 );
		assertNull( nextStarted() );
		assertNull( client.getNativeCreative() );
	}

	@Test
	public void pushCampaignIsShownFromTheNotificationsTap() throws Exception
	{
		// a second push before the first is tapped: the tap opens the second's campaign
		GCMListenerService gcm = Robolectric.buildService( GCMListenerService.class ).create().get();
		Bundle message = new Bundle();
		message.putString( "campaign_id", "1" );
		gcm.onMessageReceived( "sender", message );
		message.putString( "title", "New game" );
		message.putString( "body", "Noodle Run is out" );
		message.putString( "campaign_id", "2" );
		gcm.onMessageReceived( "sender", message );
		// Notification 0 carries the second message's title. Its tap intent targets
		// EtceteraUnityPlayerActivity with the second campaign id.
		Notification notification = shadowOf( (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotification( 0 );
		assertEquals( "New game", shadowOf( notification ).getContentTitle() );
		Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( EtceteraUnityPlayerActivity.class.getName(), tap.getComponent().getClassName() );
		assertEquals( "2", tap.getStringExtra( "notification_campaign_id" ) );

		// The field is replaced with an activity built from the tap intent, so readySession starts
		// its client on that activity.
		activity = Robolectric.buildActivity( EtceteraUnityPlayerActivity.class, tap ).setup().get();
		NoodleNewsBaseClient client = readySession();
		assertTrue( client.hasPushCampaign() );
		// Showing the push campaign opens campaign 2's video 21 and consumes the push, so a second
		// call returns false.
		assertTrue( client.showPushCampaign() );
		showNext( "21 true" );
		assertFalse( client.hasPushCampaign() );
		assertFalse( client.showPushCampaign() );

		// A new intent that carries a campaign id extra gives the client a push campaign again.
		client.onNewIntent( new Intent().putExtra( "notification_campaign_id", "1" ) );
		assertTrue( client.hasPushCampaign() );
	}
}
