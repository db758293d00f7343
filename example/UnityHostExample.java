import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixsafen.EtceteraPlugin;
import com.ixsafen.EtceteraUnityPlayerActivity;
import com.ixsafen.ads.FlurryAds;
import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.NoodleNewsBaseClient;
import com.obvilor.noodlenews.promotion.Creative;

import example.newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example: plays the Unity host's part under Robolectric. It starts the game's activity,
 * creates each plug-in as the game's scripts do, makes a few calls on each, and prints what the
 * game and the news delegate receive. Of the system's part it delivers a new intent and a
 * permission answer to the game's activity. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void runTheGame() throws Exception
	{
		NewsServer.start();
		ActivityController<EtceteraUnityPlayerActivity> game = Robolectric.buildActivity( EtceteraUnityPlayerActivity.class ).setup();
		EtceteraUnityPlayerActivity activity = game.get();

		// Etcetera bridge
		EtceteraPlugin etcetera = EtceteraPlugin.instance();
		idle( 1 );
		System.out.println( "screen density: " + etcetera.getScreenDensity() );
		// the player taps a notification while the game runs
		game.newIntent( new Intent().putExtra( "notificationData", "daily_bonus" ) );
		etcetera.checkForNotifications();
		// the player answers the system's permission dialog
		String[] permissions = { "android.permission.CAMERA" };
		etcetera.requestPermissions( permissions, 1 );
		activity.onRequestPermissionsResult( 1, permissions, new int[] { PackageManager.PERMISSION_GRANTED } );

		// ad bridge
		FlurryAds ads = FlurryAds.instance();
		ads.fetchInterstitial( "level_end" );
		idle( 1 );
		System.out.println( "interstitial ready: " + ads.isInterstitialAvailable( "level_end" ) );
		ads.displayInterstitial( "level_end" );
		idle( 1 );

		// news client
		final NoodleNewsBaseClient news = new NoodleNewsBaseClient( activity, "google", false );
		news.setDelegate( new INoodleNewsClientDelegate() {
			public void willShowMoreGames() { System.out.println( "delegate: willShowMoreGames" ); }
			public void didDismissMoreGames() { System.out.println( "delegate: didDismissMoreGames" ); }
			public void willShowCreative( Creative creative, boolean isVideo ) { System.out.println( "delegate: willShowCreative " + creative + " video=" + isVideo ); }
			public void didDismissCreative( Creative creative, boolean positive ) { System.out.println( "delegate: didDismissCreative " + creative + " positive=" + positive ); }
		} );
		news.startSession( activity, false );
		for( int i = 0; i < 200 && !news.hasPendingCreative( Creative.Type.IMAGE ); i++ )
			idle( 25 );
		System.out.println( "support id: " + news.getSupportIdentifier() + ", support responses: " + news.getAllSupportResponseIDs() );
		System.out.println( "campaigns with something to show: " + news.availableCampaignCount() + ", native: " + news.getNativeCreative() );
		news.showCreative();
		news.showMoreGames();
		idle( 1 );
	}

	private static void idle( long millis ) throws InterruptedException
	{
		shadowOf( Looper.getMainLooper() ).idle();
		Thread.sleep( millis );
	}
}
