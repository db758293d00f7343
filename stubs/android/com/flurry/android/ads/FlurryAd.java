// Stand-in for the Flurry ad SDK (an ad service, not rebuilt): what its banner and interstitial
// share. A fetch makes the ad ready at once on the main thread; an empty ad space fails with
// FETCH, 4.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

abstract class FlurryAd
{
	protected final Context _context;
	private final String _adSpace;
	private final Handler _handler = new Handler( Looper.getMainLooper() );
	protected boolean _ready;

	FlurryAd( Context context, String adSpace )
	{
		_context = context;
		_adSpace = adSpace;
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
					onError( FlurryAdErrorType.FETCH, 4 );
					return;
				}
				_ready = true;
				onFetched();
			}
		});
	}

	abstract void onFetched();

	abstract void onError( FlurryAdErrorType errorType, int errorCode );
}
