// Stand-in for the Flurry ad SDK's interstitial (an ad service, not rebuilt): it fetches as
// FlurryAd does; displaying shows a plain full-screen dialog with the ad space's name and a Close
// button.
package com.flurry.android.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlurryAdInterstitial extends FlurryAd
{
	private FlurryAdInterstitialListener _listener;

	public FlurryAdInterstitial( Context context, String adSpace )
	{
		super( context, adSpace );
	}

	public void setListener( FlurryAdInterstitialListener listener )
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

	public void destroy()
	{
		_ready = false;
	}

	public void displayAd()
	{
		if( !_ready )
		{
			_listener.onError( this, FlurryAdErrorType.RENDER, 17 );
			return;
		}
		_ready = false;

		// The stub's interstitial is only a local full-screen dialog naming the ad space, with a
		// Close button, while the Flurry SDK shows the fetched ad creative.
		final Dialog dialog = new Dialog( _context, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		LinearLayout layout = new LinearLayout( _context );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setBackgroundColor( Color.rgb( 0, 90, 160 ) );

		Button close = new Button( _context );
		close.setText( "Close" );
		close.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				dialog.dismiss();
			}
		});
		layout.addView( close, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

		TextView ad = new TextView( _context );
		ad.setText( getAdSpace() );
		ad.setTextColor( Color.WHITE );
		ad.setGravity( Gravity.CENTER );
		ad.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				_listener.onClicked( FlurryAdInterstitial.this );
			}
		});
		layout.addView( ad, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 ) );

		dialog.setContentView( layout );
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss( DialogInterface d ) {
				_listener.onClose( FlurryAdInterstitial.this );
			}
		});
		dialog.show();
		_listener.onDisplay( this );
		_listener.onRendered( this );
	}
}
