/*
 * Robolectric tests that drive the ads wrapper through its interstitial and banner flows. Each
 * test calls FlurryAds methods and then runs queued work with idle. It then checks the messages
 * that sent returns for each name, together with the dialogs, views and window parameters left
 * behind.
 */
package com.ixsafen.ads;

import static com.unity3d.player.UnityHost.idle;
import static com.unity3d.player.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.unity3d.player.UnityHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryAdsTest
{
	private FlurryAds ads;

	@Before
	public void setUp() throws Exception
	{
		// The host is started with FlurryAdsBase before FlurryAds.instance() is taken, so every
		// call below goes through that started host.
		UnityHost.start( FlurryAdsBase.class );
		ads = FlurryAds.instance();
	}

	@Test
	public void interstitialsAreFetchedShownOnceAndClosed()
	{
		assertFalse( ads.isInterstitialAvailable( "space" ) );
		ads.fetchInterstitial( "space" );
		// The fetch result is seen only after idle runs the queued work, so sent and
		// isInterstitialAvailable are checked after it.
		idle();
		assertEquals( Arrays.asList( "space" ), sent( "onFetched" ) );
		assertTrue( ads.isInterstitialAvailable( "space" ) );
		// Availability is kept per ad space: only "space" was fetched, so any other name reports
		// false.
		assertFalse( ads.isInterstitialAvailable( "unknown" ) );

		// an empty ad space picks the cached one
		ads.displayInterstitial( "" );
		idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue( shown.isShowing() );
		// A second display while the first dialog is up opens no new dialog, since the latest
		// dialog is still the same object.
		ads.displayInterstitial( "space" );
		idle();
		assertEquals( shown, ShadowDialog.getLatestDialog() );

		// Clicking both children of the content layout leads to one onClicked and one onClose for
		// "space", and the dialog closes.
		LinearLayout layout = (LinearLayout) ( (ViewGroup) shown.findViewById( android.R.id.content ) ).getChildAt( 0 );
		layout.getChildAt( 1 ).performClick();
		layout.getChildAt( 0 ).performClick();
		idle();
		assertFalse( shown.isShowing() );
		assertEquals( Arrays.asList( "space" ), sent( "onClicked" ) );
		assertEquals( Arrays.asList( "space" ), sent( "onClose" ) );

		// An empty space with nothing to fall back on fails, and onFetchError carries the empty
		// string.
		ads.fetchInterstitial( "" );
		idle();
		assertEquals( Arrays.asList( "" ), sent( "onFetchError" ) );
	}

	@Test
	public void bannersShowInAPopupAndGoAway() throws Exception
	{
		// A display before any fetch sends no onFetched.
		ads.displayBannerAd();
		assertEquals( 0, sent( "onFetched" ).size() );

		// the banner window takes the game window's immersive mode
		View decor = ads.getActivity().getWindow().getDecorView();
		decor.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		ads.fetchBannerAd( "banner", 0 );
		idle();
		ViewGroup group = ads.getViewGroupForBanner();
		assertEquals( Arrays.asList( "banner" ), sent( "onFetched" ) );
		// After the fetch the banner group holds no child until displayBannerAd is called.
		assertEquals( 0, group.getChildCount() );
		assertEquals( decor.getSystemUiVisibility(), group.getSystemUiVisibility() );

		ads.displayBannerAd();
		idle();
		// The extra 300 ms on the main looper lets delayed work finish before the popup window is
		// read.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 300 ) );
		View adView = group.getChildAt( 0 );
		WindowManager.LayoutParams popup = (WindowManager.LayoutParams) group.getRootView().getLayoutParams();
		assertTrue( group.isAttachedToWindow() );
		// Position 0 puts the popup at the bottom centre, and its height follows the ad view's
		// height.
		assertEquals( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, popup.gravity );
		assertEquals( adView.getHeight(), popup.height );
		adView.performClick();
		assertEquals( Arrays.asList( "banner" ), sent( "onClicked" ) );

		ads.fetchAndDisplayBannerAd( "top", 1 );
		idle();
		assertTrue( group.isAttachedToWindow() );
		// Position 1 moves the same group's popup to the top centre.
		assertEquals( Gravity.TOP | Gravity.CENTER_HORIZONTAL, ( (WindowManager.LayoutParams) group.getRootView().getLayoutParams() ).gravity );

		// the game's thread asks to display a banner that the UI thread destroys first
		Thread unity = new Thread( () -> { ads.destroyBannerAd(); ads.displayBannerAd(); ads.destroyBannerAd(); } );
		unity.start();
		unity.join();
		idle();
		assertFalse( group.isAttachedToWindow() );
		assertEquals( 0, group.getChildCount() );
		// None of the queued commands may log an exception, even though the banner is destroyed
		// before it is displayed.
		assertTrue( ShadowLog.getLogsForTag( FlurryAdsBase.TAG ).stream().noneMatch( log -> log.msg.startsWith( "Exception running command" ) ) );

		// An empty banner id ends in onFetchError with "" and leaves the group detached.
		ads.fetchAndDisplayBannerAd( "", 0 );
		idle();
		assertFalse( group.isAttachedToWindow() );
		assertEquals( Arrays.asList( "" ), sent( "onFetchError" ) );
	}
}
