// Stand-in for the Flurry ad SDK's banner (an ad service, not rebuilt): a fetch makes the ad
// ready at once (an empty ad space fails with FETCH, 4) and the ad is a plain coloured view
// showing the ad space's name. Callbacks arrive on the main thread.
package com.flurry.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FlurryAdBanner
{
	private final Context _context;
	private final ViewGroup _viewGroup;
	private final String _adSpace;
	private final Handler _handler = new Handler( Looper.getMainLooper() );
	private FlurryAdBannerListener _listener;
	private TextView _adView;
	private boolean _ready;

	public FlurryAdBanner( Context context, ViewGroup viewGroup, String adSpace )
	{
		_context = context;
		_viewGroup = viewGroup;
		_adSpace = adSpace;
	}

	public void setListener( FlurryAdBannerListener listener )
	{
		_listener = listener;
	}

	public String getAdSpace()
	{
		return _adSpace;
	}

	public boolean isReady()
	{
		return _ready;
	}

	public void fetchAd()
	{
		_handler.post( new Runnable() {
			public void run() {
				if( _adSpace == null || _adSpace.length() == 0 )
				{
					_listener.onError( FlurryAdBanner.this, FlurryAdErrorType.FETCH, 4 );
					return;
				}
				_ready = true;
				_listener.onFetched( FlurryAdBanner.this );
			}
		});
	}

	public void displayAd()
	{
		if( !_ready )
		{
			_listener.onError( this, FlurryAdErrorType.RENDER, 17 );
			return;
		}
		removeAdView();
		_adView = new TextView( _context );
		_adView.setText( _adSpace );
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
