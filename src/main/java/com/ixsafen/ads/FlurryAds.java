package com.ixsafen.ads;

import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds at most one banner and at most one interstitial per ad space.
 */
public class FlurryAds extends FlurryAdsBase
{
	// Ad caches
	private FlurryAdBanner _adBanner;
	// Written on the UI thread and read on the caller's thread, hence the concurrent map.
	private Map<String,FlurryAdInterstitial> _interstitialCache = new ConcurrentHashMap<String,FlurryAdInterstitial>();

	
	/**
	 * getAdvertisingIdInfo blocks and must not run on the main thread, so it runs through
	 * AsyncTask.execute. The result is only logged and never stored.
	 */
	public FlurryAds()
	{
		/**
		 * Checks whether the Google Play Services library is present by fetching the advertising id
		 */
		AsyncTask.execute( new Runnable() {
			public void run() {
				try
				{
					// only succeeds if the Play Services SDK is there
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( getActivity() );
					// Prints "yes" only when both the info and its id are non-null.
					Log.i( FlurryAdsBase.TAG, "--------- check for Play SDK by fetching the AdvertisingId. Did we find it? " + ( ( adInfo != null ? adInfo.getId() : null ) != null ? "yes" : "no" ) );
				}
				catch( Exception e )
				{
					Log.i( FlurryAdsBase.TAG, "could not get advertising ID" );
				}
			}
		});
	}
	
	
	//*******************************************************************
	// Interstitials
	//*******************************************************************

	/**
	 * Fetches an interstitial. Interstitials will be cached until they are displayed. If you want to fetch more than one
	 * be sure to pass in an adSpace that is unique. If interstitials currently exist for the passed in adSpace they will
	 * be overwritten
	 * @param adSpace - The adSpace of your interstitial from the Flurry dashboard
	 */
	public void fetchInterstitial( final String adSpace )
	{
		runSafelyOnUiThread( new Runnable() {
			public void run() {

				// A fresh instance is made on every call. Putting it under an existing ad space
				// replaces the older one, which is destroyed.
				FlurryAdInterstitial interstitial = new FlurryAdInterstitial( getActivity(), adSpace );
				interstitial.setListener( new InterstitialListener( FlurryAds.this ) );
				interstitial.fetchAd();

				// cache the interstitial
				FlurryAdInterstitial older = _interstitialCache.put( adSpace, interstitial );
				if( older != null )
					older.destroy();
			}
		});
	}

	
	/**
	 * convenience method to display the current interstitial
	 */
	public void displayInterstitial( String adSpace )
	{
		// An empty cache is only logged. Unity gets no message.
		if( _interstitialCache.size() == 0 )
		{
			Log.i( TAG, "there is no interstitial loaded. Did you call fetchInterstitial first?" );
		}
		else
		{
			// no adSpace specified so just grab the first interstitial we find
			if( adSpace == null || adSpace.length() == 0 )
			{
				Log.i( TAG, "no adSpace specified so using default space" );
				// With a null or empty adSpace, the first entry in HashMap iteration is used.
				// HashMap order is undefined, so with several cached spaces the choice is
				// unpredictable.
				Map.Entry<String,FlurryAdInterstitial> entry = _interstitialCache.entrySet().iterator().next();
				adSpace = entry.getKey();
			}
			
			// make sure the interstitial exists
			if( !_interstitialCache.containsKey( adSpace ) )
			{
				Log.i( TAG, "no interstitial present for adSpace: " + adSpace );
			}
			else
			{
				final FlurryAdInterstitial intersitial = _interstitialCache.get( adSpace );
				// A not-ready interstitial stays cached for a later call. A ready one is removed
				// before it is posted for display, so each fetch is shown at most once.
				if( !intersitial.isReady() )
				{
					Log.i( TAG, "interstitial is not ready yet" );
				}
				else
				{
					// remove the interstitial from the cache
					_interstitialCache.remove( adSpace );
					
					Log.i( TAG, "clearing out interstitial and displaying it for adSpace: " + adSpace );
					runSafelyOnUiThread( new Runnable() {
						public void run() {
							Log.i( TAG, "displayAd with adSpace: " + intersitial.getAdSpace() );
							intersitial.displayAd();
						}
					});
				}
			}
		}
	}

	
	/**
	 * checks if an interstitial is ready to be shown. Requires that fetchInterstitial be called first
	 */
	public boolean isInterstitialAvailable( String adSpace )
	{
		// Stays false for an empty cache, an unknown ad space, or an ad that is not loaded yet.
		boolean isReady = false;
		
		if( _interstitialCache.size() == 0 )
		{
			Log.i( TAG, "there is no interstitial loaded. Did you call fetchInterstitial first?" );
		}
		else
		{
			// no adSpace specified so just grab the first interstitial we find
			if( adSpace == null || adSpace.length() == 0 )
			{
				Log.i( TAG, "no adSpace specified so using default space" );
				// Same unordered pick of the first cached ad space as in displayInterstitial.
				Map.Entry<String,FlurryAdInterstitial> entry = _interstitialCache.entrySet().iterator().next();
				adSpace = entry.getKey();
			}
			
			// make sure the interstitial exists
			if( !_interstitialCache.containsKey( adSpace ) )
			{
				Log.i( TAG, "no interstitial present for adSpace: " + adSpace + ". You must first fetch the interstitial." );
			}
			else
			{
				// get the interstitial for the adSpace and check on its status
				final FlurryAdInterstitial intersitial = _interstitialCache.get( adSpace );
				isReady = intersitial.isReady();
			}
		}

		return isReady;
	}
	

	
	//*******************************************************************
	// Banner Ads
	//*******************************************************************

	/**
	 * Tells Flurry to fetch a banner, optionally displaying it as soon as it is loaded.
	 * @param adSpace - The adSpace of your banner from the Flurry dashboard
	 * @param placement - 0 for bottom, 1 for top
	 * @param shouldDisplayWhenLoaded - whether the banner is displayed as soon as it is fetched
	 */
	private void INTERNAL_fetchBannerAd( final String adSpace, final int placement, final boolean shouldDisplayWhenLoaded )
	{
		// Only one banner exists at a time, so a refetch destroys the previous one first.
		runSafelyOnUiThread( new Runnable() {
			public void run() {

				// destroy the Flurry banner if it already exists
				if( _adBanner != null )
					_adBanner.destroy();

				// setup the popup window and make sure the viewGroup is set up
				setGravity( placement );
				// Gravity and popup must exist before the fetch, because BannerListener.onRendered
				// calls showPopUpWindow, which reads _bannerGravity and _popupWindow. A placement
				// other than 0 or 1 gives NO_GRAVITY.
				createPopupWindow();
				// The banner is built into the same view group that serves as the popup's content
				// view.
				_adBanner = new FlurryAdBanner( getActivity(), getViewGroupForBanner(), adSpace );
				_adBanner.setListener( new BannerListener( FlurryAds.this, shouldDisplayWhenLoaded ) );

				// finally, fetch the ad
				_adBanner.fetchAd();
			}
		});
	}


	/**
	 * Tells Flurry to fetch a banner and cache it. Note that the banner ad is not immediately displayed. Call displayBannerAd
	 * to have it shown.
	 * @param adSpace - The adSpace of your banner from the Flurry dashboard
	 * @param placement - 0 for bottom, 1 for top
	 */
	public void fetchBannerAd( String adSpace, int placement )
	{
		INTERNAL_fetchBannerAd( adSpace, placement, false );
	}


	/**
	 * Tells Flurry to fetch a banner and cache it. This sets a flag that will force the Banner to be displayed immediately
	 * when ready.
	 * @param adSpace - The adSpace of your banner from the Flurry dashboard
	 * @param placement - 0 for bottom, 1 for top
	 */
	public void fetchAndDisplayBannerAd( String adSpace, int placement )
	{
		INTERNAL_fetchBannerAd( adSpace, placement, true );
	}
	

	/**
	 * If a banner has successfully been cached via fetchBannerAd, this method will display it.
	 */
	public void displayBannerAd()
	{
		// isReady is checked on the caller's thread. A missing banner is only logged and Unity
		// gets no message.
		if( _adBanner == null || !_adBanner.isReady() )
		{
			Log.e( TAG, "No Banner ad is loaded. Did you call fetchBannerAd first?" );
			return;
		}

		// finally, display the ad, unless destroyBannerAd ran in the meantime
		runSafelyOnUiThread( new Runnable() {
			public void run() {
				if( _adBanner != null )
					_adBanner.displayAd();
			}
		});
	}


	/**
	 * Hides and destroys the current banner, if any.
	 */
	public void destroyBannerAd()
	{
		runSafelyOnUiThread( new Runnable() {
			public void run() {

				// The null guard makes repeat calls do nothing. Clearing the field makes
				// displayBannerAd report that no banner is loaded.
				if( _adBanner != null )
				{
					hidePopUpWindow();
					_adBanner.destroy();
					_adBanner = null;
				}

			}
		});
	}

}
