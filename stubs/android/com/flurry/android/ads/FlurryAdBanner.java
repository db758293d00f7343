// Stand-in for the Flurry ad SDK's banner (an ad service, not rebuilt): it fetches as FlurryAd
// does, and the ad is a plain coloured view showing the ad space's name.
package com.flurry.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FlurryAdBanner extends FlurryAd
{
	private final ViewGroup _viewGroup;
	private FlurryAdBannerListener _listener;
	private TextView _adView;

	public FlurryAdBanner( Context context, ViewGroup viewGroup, String adSpace )
	{
		super( context, adSpace );
		_viewGroup = viewGroup;
	}

	public void setListener( FlurryAdBannerListener listener )
	{
		_listener = listener;
	}

	void onFetched()
	{
		_listener.onFetched( this );
	}

	void onError( FlurryAdErrorType errorType, int errorCode )
	{
		_listener.onError( this, errorType, errorCode );
	}

	public void displayAd()
	{
		if( !_ready )
		{
			_listener.onError( this, FlurryAdErrorType.RENDER, 17 );
			return;
		}
		removeAdView();
		// The stub's banner is only a coloured text view naming the ad space, while the Flurry SDK
		// renders the ad creative it fetched.
		_adView = new TextView( _context );
		_adView.setText( getAdSpace() );
		_adView.setGravity( Gravity.CENTER );
		_adView.setBackgroundColor( Color.rgb( 0, 90, 160 ) );
		_adView.setTextColor( Color.WHITE );
		_adView.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				_listener.onClicked( FlurryAdBanner.this );
			}
		});
		int height = (int)( 50 * _context.getResources().getDisplayMetrics().density );
		_viewGroup.addView( _adView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height ) );
		_listener.onRendered( this );
	}

	public void destroy()
	{
		removeAdView();
		_ready = false;
	}

	private void removeAdView()
	{
		if( _adView != null )
			_viewGroup.removeView( _adView );
		_adView = null;
	}
}
