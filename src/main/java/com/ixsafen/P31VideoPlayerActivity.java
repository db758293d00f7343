package com.ixsafen;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full screen movie player behind playMovie. Extras: path (file or URL), showControls, color
 * (background), scalingMode (0 keeps the movie's own size, anything else fits it to the screen)
 * and closeOnTouch. It closes when the movie ends.
 */
public class P31VideoPlayerActivity extends Activity
{
	private boolean _closeOnTouch;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();
		_closeOnTouch = extras.getBoolean( "closeOnTouch" );

		FrameLayout layout = new FrameLayout( this );
		layout.setBackgroundColor( extras.getInt( "color" ) );

		VideoView videoView = new VideoView( this );
		int size = extras.getInt( "scalingMode" ) == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
		layout.addView( videoView, new FrameLayout.LayoutParams( size, size, Gravity.CENTER ) );
		setContentView( layout );

		if( extras.getBoolean( "showControls" ) )
		{
			MediaController controller = new MediaController( this );
			controller.setAnchorView( videoView );
			videoView.setMediaController( controller );
		}

		videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion( MediaPlayer mp )
			{
				finish();
			}
		} );
		videoView.setVideoPath( extras.getString( "path" ) );
		videoView.start();
	}


	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( _closeOnTouch && event.getAction() == MotionEvent.ACTION_UP )
		{
			finish();
			return true;
		}
		return super.onTouchEvent( event );
	}
}
