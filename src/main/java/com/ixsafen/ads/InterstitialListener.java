/*
 * Relays Flurry interstitial callbacks to the Unity manager as UnitySendMessage calls that carry
 * the ad space. They use the same message names as the banner listener, plus onClose, so Unity can
 * tell the ad kinds apart only by ad space. Render and display callbacks are only logged.
 */
package com.ixsafen.ads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class InterstitialListener implements FlurryAdInterstitialListener
{
	/**
	 * Each fetched interstitial gets its own listener, and all of them share one FlurryAds
	 * instance.
	 */
	private FlurryAdsBase _flurryBase;
	
	
	public InterstitialListener( FlurryAdsBase flurryBase )
	{
		_flurryBase = flurryBase;
	}
	
	
	@Override
	public void onFetched(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onFetched" );
		_flurryBase.UnitySendMessage( "onFetched", interstitial.getAdSpace() );
	}

	
	@Override
	public void onRendered(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onRendered" );
	}

	
	@Override
	public void onDisplay(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onDisplay" );
	}

	
	@Override
	public void onClose(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onClose" );
		// Closing is reported without touching the cache, because displayInterstitial removed the
		// entry before showing it.
		_flurryBase.UnitySendMessage( "onClose", interstitial.getAdSpace() );
	}

	
	@Override
	public void onAppExit(FlurryAdInterstitial interstitial)
	{
		_flurryBase.UnitySendMessage( "onAppExit", interstitial.getAdSpace() );
	}

	
	@Override
	public void onClicked(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onClicked" );
		_flurryBase.UnitySendMessage( "onClicked", interstitial.getAdSpace() );
	}

	
	@Override
	public void onVideoCompleted(FlurryAdInterstitial interstitial)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onVideoComplete" );
		_flurryBase.UnitySendMessage( "onVideoCompleted", interstitial.getAdSpace() );
	}

	
	@Override
	public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType, int errorCode)
	{
		Log.i( FlurryAdsBase.TAG, "interstitial onError with code: " + String.valueOf( errorCode ) + " and error " + _flurryBase.errorMessageForCode( errorCode ) );

		// Only RENDER and FETCH errors reach Unity; other types are just logged, and unlike
		// banners, nothing is hidden here.
		if( errorType == FlurryAdErrorType.RENDER )
			_flurryBase.UnitySendMessage( "onRenderError", interstitial.getAdSpace() );
		else if( errorType == FlurryAdErrorType.FETCH )
			_flurryBase.UnitySendMessage( "onFetchError", interstitial.getAdSpace() );
	}
}
