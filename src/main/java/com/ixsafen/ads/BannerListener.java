/*
 * Relays Flurry banner callbacks to the Unity manager through FlurryAdsBase.UnitySendMessage,
 * passing the banner's ad space as the only parameter, and sizes the shared PopupWindow that holds
 * the banner. Rendering sizes and shows the popup, then resizes it again 250 ms later; a fetch or
 * render error hides the popup before it is reported.
 */
package com.ixsafen.ads;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

public class BannerListener implements FlurryAdBannerListener
{
	private FlurryAdsBase _flurryBase;
	/**
	 * True for fetchAndDisplayBannerAd and false for fetchBannerAd, which leaves display to a
	 * later displayBannerAd call.
	 */
	private boolean _shouldDisplayWhenLoaded;
	
	public BannerListener( FlurryAdsBase flurryBase, boolean shouldDisplayWhenLoaded )
	{
		_flurryBase = flurryBase;
		_shouldDisplayWhenLoaded = shouldDisplayWhenLoaded;
	}
	

	@Override
	public void onFetched(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "banner onFetched" );
		_flurryBase.UnitySendMessage( "onFetched", banner.getAdSpace() );

		if( _shouldDisplayWhenLoaded )
		{
			Log.e( FlurryAdsBase.TAG, "AdView set to be dispalyed immediately so calling displayAd now." );
			banner.displayAd();
		}
	}

	
	@Override
	public void onRendered(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "onRendered" );

		// get the ViewGroup that Flurry added to our layout and make sure we have a reference to it
		ViewGroup vg = _flurryBase.getViewGroupForBanner();
		
		// get the View that is the child of the ViewGroup. This will be the AdView
		View adView = vg.getChildAt( 0 );
		// getChildAt returns null when the group has no children, so there is nothing to measure
		// or show.
		if( adView == null )
		{
			Log.e( FlurryAdsBase.TAG, "AdView is null! Flurry did not set an AdView in the layout! Aborting." );
			return;
		}
		
		int width = adView.getWidth();
		int height = adView.getHeight();

		// some fallback dimensions where necessary
		if( width == 0 )
		{
			Log.i( FlurryAdsBase.TAG, "width reported as zero. resorting to full screen width" );
			// MATCH_PARENT is -1, which PopupWindow takes as full width; for example, a reported 0
			// x 90 becomes -1 x 90.
			width = LayoutParams.MATCH_PARENT;
		}
		if( height == 0 )
		{
			Log.i( FlurryAdsBase.TAG, "height reported as zero. resorting to hard-coded height" );
			// A fixed 200-pixel height is used when nothing has been laid out yet, so with both
			// sizes zero the popup opens at full width by 200.
			height = 200;
		}
		
		// create or update our PopupWindow
		_flurryBase.showPopUpWindow( width, height );
		
		// set up a Handler on a delay of 250 ms to get the AdView size and reassign it to the PopupWindow
		// since the size on rendered is odd...
		Handler handler = new Handler();
		// After 250 ms the child view is measured again and the popup takes its real size; if the
		// child is gone by then, the first size stays.
		handler.postDelayed( new Runnable()
		{
			public void run()
			{
				ViewGroup vg = _flurryBase.getViewGroupForBanner();
				View adView = vg.getChildAt( 0 );
				if( adView != null )
				{
					Log.i( FlurryAdsBase.TAG, "adView reporting size: " + adView.getWidth() + " x " + adView.getHeight() );
					// setPopupWindowSize updates the window in place only if it is still showing;
					// otherwise it just stores the size.
					_flurryBase.setPopupWindowSize( adView.getWidth(), adView.getHeight() );
				}
			}
		}, 250 );
	}
	

	@Override
	public void onShowFullscreen(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "onShowFullscreen" );
	}

	
	@Override
	public void onCloseFullscreen(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "onCloseFullscreen" );
	}

	
	@Override
	public void onAppExit(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "banner onAppExit" );
		_flurryBase.UnitySendMessage( "onAppExit", banner.getAdSpace() );
	}

	
	@Override
	public void onClicked(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "banner onClicked" );
		_flurryBase.UnitySendMessage( "onClicked", banner.getAdSpace() );
	}

	
	@Override
	public void onVideoCompleted(FlurryAdBanner banner)
	{
		Log.i( FlurryAdsBase.TAG, "banner onVideoComplete" );
		_flurryBase.UnitySendMessage( "onVideoCompleted", banner.getAdSpace() );
	}

	
	@Override
	public void onError(FlurryAdBanner banner, FlurryAdErrorType errorType, int errorCode)
	{
		Log.i( FlurryAdsBase.TAG, "banner onError with code: " + String.valueOf( errorCode ) + " and error " + _flurryBase.errorMessageForCode( errorCode ) );
		
		// The popup is dismissed but kept, and a later fetch replaces it through
		// createPopupWindow.
		_flurryBase.hidePopUpWindow();
		
		// Error types other than RENDER and FETCH are only logged and never reach Unity.
		if( errorType == FlurryAdErrorType.RENDER )
			_flurryBase.UnitySendMessage( "onRenderError", banner.getAdSpace() );
		else if( errorType == FlurryAdErrorType.FETCH )
			_flurryBase.UnitySendMessage( "onFetchError", banner.getAdSpace() );
	}
}
