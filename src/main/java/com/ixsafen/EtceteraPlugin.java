package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Unity and Android: Unity calls the public methods, and results go back through
 * UnitySendMessage as a callback name plus a string payload. The class also serves as the TTS init
 * and utterance listener and as the camera preview's SurfaceTextureListener.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, TextureView.SurfaceTextureListener
{
	public boolean isAmazonAppStore = false;

	// theme value used for alert dialogs. only works on Honeycomb or above
	@SuppressLint("InlinedApi") private int _alertTheme = AlertDialog.THEME_TRADITIONAL;

	/**
	 * Static so the static lifecycle hooks can set it without an instance. receivedNotification
	 * forwards data to Unity only while this is true.
	 */
	private static boolean _isAppInForeground;
	private TextToSpeech _tts;
	/**
	 * Goes up by one for every speak or playSilence call and is never reset, not even by
	 * teardownTTS. Each queued item therefore gets a distinct id, which onUtteranceCompleted sends
	 * back.
	 */
	private int _utteranceId = 0;
	/**
	 * Set by onNewIntent and never cleared. Once set, checkForNotifications reads this intent
	 * instead of the launch intent, so later checks see the same extras again.
	 */
	private Intent _lastIntent;

	// image/camera stuff
	private boolean _applyExifOrientation;
	private int _desiredWidth = 512;
	private int _desiredHeight = 512;
	/**
	 * Shared by the photo, video and album flows, and the most recent prompt wins. If a second
	 * flow starts before the first delivers its result, the first result is copied under the
	 * second flow's name.
	 */
	private String _desiredFileName = "image.jpg";

	// passed in API settings
	private String _askForReviewRemindMeLater = "Remind me later";
	private String _askForReviewDontAskAgain = "Don't ask again";
	private String _askForReviewRateIt = "Yes, rate it!";

	/**
	 * All four keys live in the "RTA" preferences file. resetAskForReview clears that whole file
	 * at once.
	 */
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
    private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
    /**
     * Holds System.currentTimeMillis() from the first askForReview call. 0 means not set yet.
     */
    private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
    private final String LAST_TIME_ASKED = "RTALastTimeAsked";
    // request codes of the alarms that scheduleNotification set, for cancelAllNotifications
    private final String SCHEDULED_NOTIFICATIONS_PREFS = "EtceteraNotifications";
    
    private WebView _webView;
    /**
     * Holds either the inline web view or the camera preview, never both. startCameraCapture
     * refuses to start while this is set, and inlineWebViewShow closes whatever it holds first.
     */
    private RelativeLayout _webViewLayout;

	/**
	 * Only the most recent progress dialog is kept here, so hideProgressDialog dismisses only that
	 * one.
	 */
	private ProgressDialog _dialog;

	EtceteraFragment _fragment;

	/**
	 * Attaches a headless EtceteraFragment under TAG when an activity exists. Every failure is
	 * swallowed so construction never throws. With no activity, the fragment is created but never
	 * attached.
	 */
	public EtceteraPlugin()
	{
		// setup the EtceteraFragment
		try
		{
			_fragment = new EtceteraFragment();
			Activity activity = getActivity();
			if( activity != null )
			{
				FragmentManager fm = activity.getFragmentManager();
				fm.beginTransaction().add( _fragment, TAG ).commit();
			}
		}
		catch( Exception e )
		{}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Activity lifecycle

	public static void onStart()
	{
		_isAppInForeground = true;
	}


	public static void onResume()
	{
		_isAppInForeground = true;
	}


	public static void onStop()
	{
		_isAppInForeground = false;
	}


	/**
	 * Pausing also clears the foreground flag, so a notification that arrives while another window
	 * covers the app is not forwarded.
	 */
	public static void onPause()
	{
		_isAppInForeground = false;

		// let the camera helper know we are pausing
		CameraHelper.instance().onPause();
	}


	/**
	 * Keeps the newest intent on the shared instance so its extras win over the launch intent.
	 */
	public static void onNewIntent( Intent intent )
	{
		Log.i( TAG, "got new intent: " + intent );

		// store off the intent so checkForNotifications can use it
		instance()._lastIntent = intent;
	}


	/**
	 * Sends {"requestCode":n,"permissions":[...],"grantResults":[...]}, with grant results turned
	 * into booleans in the same order as the permissions. For example, a grant result of 0
	 * (PERMISSION_GRANTED) becomes true. If a JSONException occurs, whatever was built so far is
	 * still sent.
	 */
	public static void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// build the json
		JSONObject json = new JSONObject();
		try
		{
			json.put( "requestCode", requestCode );

			JSONArray permissionsJson = new JSONArray();
			for( String perm : permissions )
				permissionsJson.put( perm );

			JSONArray grantResultsJson = new JSONArray();
			// Any result other than PERMISSION_GRANTED, including denial, becomes false.
			for( int grantResult : grantResults )
				grantResultsJson.put( grantResult == PackageManager.PERMISSION_GRANTED );

			json.put( "permissions", permissionsJson );
			json.put( "grantResults", grantResultsJson );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		// send to C#
		EtceteraPlugin.instance().UnitySendMessage( "onRequestPermissionsResult", json.toString() );
	}

	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Text-To-Speech

	private TextToSpeech tts()
	{
		// Created lazily, so every TTS method initialises the engine on first use. onInit reports
		// the outcome to Unity asynchronously.
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener( this );
		}
		return _tts;
	}


	/**
	 * Each call uses up one id: the first returns "0", the next "1", and so on. The key
	 * "utteranceId" is the value TextToSpeech expects for the utterance id parameter.
	 */
	private HashMap<String, String> getTtsUtteranceIdHashMap()
	{
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put( "utteranceId", Integer.toString( _utteranceId ) );
		_utteranceId++;

		return hash;
	}

	// endregion


	private boolean isAppInForeground( Context context )
	{
		// Any exception, including an empty task list, yields false.
		if( context == null )
			return false;

		boolean foreground = false;

		// compare the package of the top running task with ours
		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
			ActivityManager.RunningTaskInfo info = am.getRunningTasks( 1 ).get( 0 );
			String topPackageName = info.topActivity.getPackageName();
			foreground = context.getPackageName().equals( topPackageName );
		}
		catch( Exception e )
		{}

		return foreground;
	}


	@SuppressLint("NewApi")
	private AlertDialog.Builder getAlertBuilder()
	{
		// The pre-Honeycomb builder has no theme constructor, so _alertTheme is ignored there.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			return new AlertDialog.Builder( getActivity() );
		else
			return new AlertDialog.Builder( getActivity(), _alertTheme );
	}


	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
		// Density is truncated to an int: 1.5 gives 1, 2.625 gives 2, and 0.75 gives 0, so the
		// inline web view scales its frames by the unrounded density instead.
		return (int) metrics.density;
	}


	/**
	 * Enabling hides both bars in sticky immersive mode.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setImmersiveModeFlags( boolean enable )
	{
		int flags;
		if( enable )
		{
			Log.i( TAG, "enabling immersive mode" );
			flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		else
		{
			// The layout flags are kept when disabling, so the bars reappear but the content still
			// lays out behind them and does not jump.
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		getActivity().getWindow().getDecorView().setSystemUiVisibility( flags );
	}


	// Sets system ui visibility to local/low profile (only works on Honeycomb or above)
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibilityToLowProfile( final boolean setLowProfile )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint("InlinedApi") public void run()
			{
				try
				{
					// On OS versions without this method, getMethod throws NoSuchMethodException.
					// The catch below logs it and leaves the UI unchanged.
					Method method = View.class.getMethod( "setSystemUiVisibility", int.class );
					if( method != null )
					{
						View decorView = getActivity().getWindow().getDecorView();

						if( setLowProfile )
							decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
						else
							decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
					}
				}
				catch( Exception e )
				{
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		} );
	}


	/**
	 * The extra keys "path", "showControls", "color", "scalingMode" and "closeOnTouch" must match
	 * what P31VideoPlayerActivity reads.
	 */
	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );
				bundle.putInt( "color", bgColor );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );

				Intent activityIntent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				activityIntent.putExtras( bundle );

				getActivity().startActivity( activityIntent );
			}
		} );
	}


	/**
	 * Returns true only when the data was forwarded. When it returns false, the data is dropped
	 * and nothing is kept for later.
	 */
	public boolean receivedNotification( String notificationData )
	{
		boolean messageSent = false;

		// some validation that our Activity hasn't gone away. If it has, bail out so we avoid any crashes
		if( isActivityAlive() && _isAppInForeground )
		{
			Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", notificationData );
			messageSent = true;
		}

		return messageSent;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region notifications

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public int scheduleNotification( String paramsJson )
	{
		// Every key read below is required. A missing key throws a JSONException, nothing is
		// scheduled, and -1 is returned. requestCode serves as both the PendingIntent request code
		// and the id that cancelNotification later cancels.
		int requestCode;
		try
		{
			JSONObject json = new JSONObject( paramsJson );
			final long secondsFromNow = json.getLong( "secondsFromNow" );
			requestCode = json.getInt( "requestCode" );
			String title = json.getString( "title" );
			final String subtitle = json.getString( "subtitle" );
			String tickerText = json.getString( "tickerText" );
			String extraData = json.getString( "extraData" );
			Boolean isGroupSummary = json.getBoolean( "isGroupSummary" );
			String groupKey = json.getString( "groupKey" );
			String smallIconStr = json.getString( "smallIcon" );
			String largeIconStr = json.getString( "largeIcon" );
			int color = json.getInt( "color" );
			int cancelsNotificationId = json.getInt( "cancelsNotificationId" );
			Boolean useExactTiming = json.getBoolean( "useExactTiming" );
			String soundUri = json.getString( "soundUri" );

			Activity activity = getActivity();
			Intent intent = new Intent( activity, AlarmManagerReceiver.class );
			intent.putExtra( "title", title );
			intent.putExtra( "subtitle", subtitle );
			intent.putExtra( "tickerText", tickerText );
			intent.putExtra( "extraData", extraData );
			intent.putExtra( "isGroupSummary", isGroupSummary );
			intent.putExtra( "requestCode", requestCode );
			intent.putExtra( "soundUri", soundUri );

			if( smallIconStr != null && smallIconStr != "" && smallIconStr.length() > 0 )
			{
				Log.i( TAG, "using smallIcon value: " + smallIconStr );
				intent.putExtra( "smallIcon", smallIconStr );
			}

			if( largeIconStr != null && largeIconStr != "" && largeIconStr.length() > 0 )
			{
				Log.i( TAG, "using largeIcon value: " + largeIconStr );
				intent.putExtra( "largeIcon", largeIconStr );
			}

			// A color of 0 means no color, so a fully transparent color cannot be requested.
			if( color != 0 )
				intent.putExtra( "color", color );

			// An id of 0 or below means no notification is cancelled.
			if( cancelsNotificationId > 0 )
				intent.putExtra( "cancelsNotificationId", cancelsNotificationId );

			if( groupKey != null && groupKey != "" && groupKey.length() > 0 )
				intent.putExtra( "groupKey", groupKey );

			// fire off the context class name so we can fire up that activity if the user taps the icon
			intent.putExtra( "contextClassName", getActivity().getClass().getName() );

			// vibrate and sound flags
			Log.i( TAG, "requested vibrate: " + json.getBoolean( "vibrate" ) );
			if( json.getBoolean( "vibrate" ) )
				intent.putExtra( "vibrate", 1 );

			Log.i( TAG, "requested sound: " + json.getBoolean( "sound" ) );
			if( json.getBoolean( "sound" ) )
				intent.putExtra( "sound", 1 );

			// PendingIntents match on component and request code, not extras. Scheduling again
			// with the same requestCode therefore updates the extras and replaces the earlier
			// alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService( Activity.ALARM_SERVICE );
			// kept so that cancelAllNotifications can find this alarm by its request code
			activity.getSharedPreferences( SCHEDULED_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE ).edit().putInt( String.valueOf( requestCode ), requestCode ).apply();
			// setExact exists only from API 19. On those versions plain set() may be deferred by
			// the system.
			if( useExactTiming && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				Log.i( TAG, "using exact timing for notification. Note that this is not suggested by Google for use due to the extra battery power it requires." );
				// RTC uses wall-clock time and does not wake the device, so the alarm fires at the
				// next wake-up after the due time. For example, secondsFromNow 90 gives now +
				// 90000 ms.
				alarmManager.setExact( AlarmManager.RTC, secondsFromNow * 1000 + System.currentTimeMillis(), pendingIntent );
			}
			else
			{
				alarmManager.set( AlarmManager.RTC, secondsFromNow * 1000 + System.currentTimeMillis(), pendingIntent );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			requestCode = -1;
		}

		return requestCode;
	}


	/**
	 * The two stages have separate try blocks so a failure in one still lets the other run.
	 */
	public void cancelNotification( int requestCode )
	{
		// Cancel the alarm if it hasn't fired yet
		try
		{
			// Extras don't take part in PendingIntent matching, so this bare intent with the same
			// component and requestCode finds the alarm created by scheduleNotification.
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Activity.ALARM_SERVICE );
			alarmManager.cancel( pendingIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}

		// Cancel the notification if it has already fired
		try
		{
			NotificationManager nm = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			nm.cancel( requestCode );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
	}


	/**
	 * Each stage has its own try block so a failure in one still lets the other run.
	 */
	public void cancelAllNotifications()
	{
		try
		{
			// Cancel all notifications that have already been received
			NotificationManager nm = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			nm.cancelAll();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}

		try
		{
			// Cancel all notifications that haven't been received yet
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Activity.ALARM_SERVICE );
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			// Alarms match on their request code, so each one that scheduleNotification kept is
			// cancelled.
			SharedPreferences prefs = getActivity().getSharedPreferences( SCHEDULED_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE );
			for( String requestCode : prefs.getAll().keySet() )
			{
				PendingIntent pi = PendingIntent.getBroadcast( getActivity(), Integer.parseInt( requestCode ), intent, 0 );
				alarmManager.cancel( pi );
			}
			prefs.edit().clear().apply();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
	}


	/**
	 * Any intent with extras triggers a call. If the extras lack "notificationData", null is
	 * passed to receivedNotification.
	 */
	public void checkForNotifications()
	{
		Bundle extras = null;

		// use the stored intent if we have one
		if( _lastIntent != null )
			extras = _lastIntent.getExtras();
		else
			extras = getActivity().getIntent().getExtras();

		// Extras from a normal launch also pass this check.
		if( extras != null )
		{
			// A notification was fired off so bundle up its data and send it to Unity
			String notificationData = extras.getString( "notificationData" );
			receivedNotification( notificationData );
		}
	}

	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Android 6.0 (API 23)+ permissions

	public void requestPermissions( String[] permissions, int requestCode )
	{
		ActivityCompat.requestPermissions( getActivity(), permissions, requestCode );
	}


	public boolean shouldShowRequestPermissionRationale( String permission )
	{
		return ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), permission );
	}


	public boolean checkSelfPermission( String permission )
	{
		return ContextCompat.checkSelfPermission( getActivity(), permission ) == PackageManager.PERMISSION_GRANTED;
	}

	// endregion


	/**
	 * sets the theme of any alert dialogs displayed. Only works on Honeycomb (API level 11) and above.
	 * The value is a native Android value for the theme.
	 */
	public void setAlertDialogTheme( int theme )
	{
		_alertTheme = theme;
	}


	public void showToast( final String text, final boolean shortDuration )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Toast.makeText( getActivity(), text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
			}
		} );
	}


	/**
	 * Unity receives the tapped button's title. Two buttons with the same title cannot be told
	 * apart. Back or an outside tap sends "alertCancelled" with an empty payload.
	 */
	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				getAlertBuilder()
						.setTitle( title )
						.setMessage( message )
						.setCancelable( true )
						.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								UnitySendMessage( "alertButtonClicked", positiveButton );
							}
						} )
						.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								UnitySendMessage( "alertButtonClicked", negativeButton );
							}
						} )
						.setOnCancelListener( new Dialog.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								UnitySendMessage( "alertCancelled", "" );
							}
						} )
						.show();
			}
		} );
	}


	/**
	 * negativeButton must not be null; an empty string omits that button. The final
	 * setCancelable(false) overrides the earlier true, so back cannot close the prompt and
	 * "promptCancelled" comes only from the negative button.
	 */
	public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// create a view to house our EditText
				final EditText input = new EditText( getActivity() );
				input.setHint( promptHint );
				input.setText( promptText );

				AlertDialog.Builder builder = getAlertBuilder()
						.setTitle( title )
						.setMessage( message )
						.setCancelable( true )
						.setView( input )
						.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								UnitySendMessage( "promptFinishedWithText", input.getText().toString() );
							}
						} )
						.setOnCancelListener( new Dialog.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								UnitySendMessage( "promptCancelled", "" );
							}
						} );

				// handle an optional negative button
				if( negativeButton.length() > 0 )
				{
					builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							UnitySendMessage( "promptCancelled", "" );
						}
					} );
				}

				// show the prompt
				builder.setCancelable( false ).show();
			}
		} );
	}


	/**
	 * Both fields go to Unity in one string joined by "|||". For example, "bob" and "pw" give
	 * "bob|||pw", so a field containing "|||" makes the split ambiguous.
	 */
	public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// create a view to house our EditText
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation( LinearLayout.VERTICAL );
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

				final EditText textOne;
				final EditText textTwo;
				textOne = new EditText( getActivity() );
				textTwo = new EditText( getActivity() );
				textOne.setHint( promptHintOne );
				textOne.setText( promptTextOne );
				textTwo.setHint( promptHintTwo );
				textTwo.setText( promptTextTwo );

				layout.addView( textOne );
				layout.addView( textTwo );

				getAlertBuilder()
						.setTitle( title )
						.setMessage( message )
						.setView( layout )
						.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								// Uses the same callback name as the single-field prompt, so the
								// Unity side has to know which prompt is open.
								UnitySendMessage( "promptFinishedWithText", textOne.getText().toString() + "|||" + textTwo.getText().toString() );
							}
						} )
						.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								UnitySendMessage( "twoFieldPromptCancelled", "" );
							}
						} )
						.setOnCancelListener( new Dialog.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								UnitySendMessage( "twoFieldPromptCancelled", "" );
							}
						} )
						.setCancelable( true )
						.show();
			}
		} );
	}


	public void showProgressDialog( final String title, final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// A second call replaces the stored reference, and the earlier dialog can then no
				// longer be dismissed through hideProgressDialog.
				_dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		} );
	}


	public void hideProgressDialog()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		} );
	}


	public void showWebView( final String url )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.putExtra( "url", url );
				getActivity().startActivity( intent );
			}
		} );
	}


	public void showCustomWebView( final String url, final boolean disableTitle, final boolean disableBackButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.putExtra( "url", url );
				intent.putExtra( "disableBackButton", disableBackButton );
				intent.putExtra( "disableTitle", disableTitle );
				getActivity().startActivity( intent );
			}
		} );
	}


	/**
	 * When isHTML is set, the text is passed through Html.fromHtml and sent as styled text, not as
	 * raw markup.
	 */
	public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				if( isHTML )
				{
					emailIntent.setType( "text/html" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );
				}
				else
				{
					emailIntent.setType( "plain/text" );
					emailIntent.putExtra( Intent.EXTRA_TEXT, text );
				}

				if( toAddress != null && toAddress.length() > 5 )
					emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { toAddress } );

				emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );

				// add the attachment if we have one
				if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
				{
					File file = new File( attachmentFilePath );
					if( !file.exists() )
					{
						Log.i( TAG, "No file could be found at path: " + attachmentFilePath + ". Bailing out on attaching the image." );
					}
					else
					{
						// On API 22 and up this points to a copy in the app's photos directory,
						// not to the original file.
						Uri fileUri = getSafeFileUri( file );
						emailIntent.putExtra( Intent.EXTRA_STREAM, fileUri );
						Log.i( TAG, "added attachment to intent" );
					}
				}

				Log.i( TAG, "starting Activity with Intent chooser" );
				getActivity().startActivity( Intent.createChooser( emailIntent, "Send mail..." ) );
			}
		} );
	}


	public boolean isSMSComposerAvailable()
	{
		// Devices without the telephony feature report false, and showSMSComposer then returns
		// without doing anything.
		return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
	}


	public void showSMSComposer( final String recipientDataUri, final String text )
	{
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG, "SMS is not available on this device" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public void run()
			{
				try
				{
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
					{
						Intent intent;
						// A recipient URI of 10 characters or fewer is treated as absent; for
						// example, "smsto:1234" is exactly 10 and is ignored.
						if( recipientDataUri != null && recipientDataUri.length() > 10 )
						{
							intent = new Intent( Intent.ACTION_SENDTO );
							intent.setData( Uri.parse( recipientDataUri ) );

							Log.w( TAG, "On KitKat and above there is no explicit way to both fill the message body and set the phone number for an SMS." );
							Log.w( TAG, "The plugin will send the data via the Intent but there is no guarantee that it will be used by the users' SMS app." );
						}
						else
						{
							intent = new Intent( Intent.ACTION_SEND );
							// setType clears the data, so only the intent without a recipient gets a type
							intent.setType( "text/plain" );
						}
						intent.putExtra( Intent.EXTRA_TEXT, text );

						// target the default SMS app explicitly if there is one
						String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage( getActivity() );
						// getDefaultSmsPackage returns null when no default SMS app is set. The
						// intent then resolves normally.
						if( defaultSmsApp != null )
							intent.setPackage( defaultSmsApp );

						getActivity().startActivity( intent );
					}
					else
					{
						Intent intent = new Intent( Intent.ACTION_VIEW );
						intent.setType( "vnd.android-dir/mms-sms" );
						intent.putExtra( "sms_body", text );
						if( recipientDataUri != null && recipientDataUri.length() > 10 )
							intent.setData( Uri.parse( recipientDataUri ) );

						getActivity().startActivity( intent );
					}
				}
				catch( android.content.ActivityNotFoundException e )
				{
					// When no activity takes the intent, a second attempt is made that passes the
					// recipient as an "address" extra.
					Log.e( TAG, "no SMS activity found: " + e.getMessage() );

					Log.i( TAG, "Falling back to simple send via ACTION_VIEW" );
					sendSMSSecondaryMethod( recipientDataUri, text );
				}
				catch( Exception e )
				{
					Log.e( TAG, "SMS send failure: " + e.getMessage() );
				}
			}
		} );
	}


	void sendSMSSecondaryMethod( String recipientDataUri, String text )
	{
		try
		{
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setType( "vnd.android-dir/mms-sms" );
			intent.putExtra( "sms_body", text );
			// Removes "smsto:" and every ';'. For example, "smsto:123;456" becomes "123456".
			if( recipientDataUri != null && recipientDataUri.length() > 10 )
				intent.putExtra( "address", recipientDataUri.replaceAll( "smsto:", "" ).replaceAll( ";", "" ) );

			getActivity().startActivity( intent );
		}
		catch( android.content.ActivityNotFoundException e )
		{
			Log.e( TAG, "fallback failed. No SMS activity found: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.e( TAG, "fallback failed. SMS send failure: " + e.getMessage() );
		}
	}


	Uri getSafeFileUri( File filePath )
	{
		Uri fileUri;
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP )
		{
			Log.i( TAG, "we are on API 22+ so resorting to a FileProvider" );

			// copy the file to the photos/ dir and then use a FileProvider to get a safe Uri
			try
			{
				File privatePhotoDir = new File( getActivity().getFilesDir(), "photos" );
				File copiedPhotoName = new File( privatePhotoDir, filePath.getName() );

				Log.i( TAG, "creating a new file in the photos dir for use with the FileProvider" );
				copyFile( filePath, copiedPhotoName );
				Log.i( TAG, "file copied. Getting a Uri from FileProvider." );

				// The authority is the package name plus ".provider", so it has to match the
				// provider declared in the app's manifest.
				fileUri = FileProvider.getUriForFile( getActivity(), getActivity().getPackageName() + ".provider", copiedPhotoName );
			}
			catch( Exception e )
			{
				Log.e( TAG, "error copying file: " + e.getMessage() );

				// fall back to a plain file Uri
				fileUri = Uri.fromFile( filePath );
			}
		}
		else
		{
			fileUri = Uri.fromFile( filePath );
		}

		return fileUri;
	}


	/**
	 * Existence is checked on the calling thread before the share is posted, and a missing file
	 * only logs.
	 */
	public void shareImageWithNativeShareIntent( String path, final String chooserText )
	{
		final File file = new File( path );
		if( !file.exists() )
		{
			Log.i( TAG, "No file could be found at path: " + path + ". Bailing out on image share" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND share Intent" );
				Intent shareIntent = new Intent( Intent.ACTION_SEND );

				Uri fileUri = getSafeFileUri( file );
				Log.i( TAG, "using file uri : " + fileUri );

				shareIntent.setType( "image/*" );
				shareIntent.putExtra( Intent.EXTRA_STREAM, fileUri );
				shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

				Log.i( TAG, "starting Activity with Intent chooser" );
				shareIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
				getActivity().startActivity( Intent.createChooser( shareIntent, chooserText ) );
			}
		} );
	}


	/**
	 * A null pathToImage skips the image. A path that does not exist only logs, and the share goes
	 * out as text.
	 */
	public void shareWithNativeShareIntent( final String text, final String subject, final String chooserText, final String pathToImage )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, text );
				shareIntent.putExtra( Intent.EXTRA_SUBJECT, subject );

				// add the image if we have one
				if( pathToImage != null )
				{
					File file = new File( pathToImage );
					if( file.exists() )
					{
						Uri fileUri = getSafeFileUri( file );
						Log.i( TAG, "using file uri : " + fileUri );

						shareIntent.setType( "image/*" );
						shareIntent.putExtra( Intent.EXTRA_STREAM, fileUri );
					}
					else
					{
						Log.i( TAG, "found a path to an image but it wasnt valid. Ensure the path points to an actual file." );
					}
				}

				Log.i( TAG, "starting Activity with Intent chooser" );
				getActivity().startActivity( Intent.createChooser( shareIntent, chooserText ) );
			}
		} );
	}


	/**
	 * mimeType is used exactly as given; nothing here checks it against the file.
	 */
	public void shareFileWithNativeShareIntent( String path, final String chooserText, final String mimeType )
	{
		final File file = new File( path );
		if( !file.exists() )
		{
			Log.i( TAG, "No file could be found at path: " + path + ". Bailing out on file share" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND share Intent" );
				Intent shareIntent = new Intent( Intent.ACTION_SEND );

				Uri fileUri = getSafeFileUri( file );
				Log.i( TAG, "using file uri : " + fileUri );

				shareIntent.setType( mimeType );
				shareIntent.putExtra( Intent.EXTRA_STREAM, fileUri );
				shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

				Log.i( TAG, "starting Activity with Intent chooser" );
				shareIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
				getActivity().startActivity( Intent.createChooser( shareIntent, chooserText ) );
			}
		} );
	}


	/**
	 * enables immersive mode. Only available on Android SDK 19 or higher.
	 *
	 * @param shouldEnable - sending 1 enables. any other number disables
	 */
	public void enableImmersiveMode( final int shouldEnable )
	{
		// bail out for anything below KitKat
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			Log.i( TAG, "bailing out. immersive mode is only supported on SDK 19 or above (KitKat)" );
			return;
		}

		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint("NewApi") public void run()
			{
				final Window window = getActivity().getWindow();
				final View decorView = window.getDecorView();
				// Clearing first means a disable call also stops the listener below from putting
				// immersive mode back.
				decorView.setOnSystemUiVisibilityChangeListener( null );

				if( shouldEnable == 1 )
				{
					// Sticky flags can be cleared by the system. The listener re-applies them on
					// every visibility change.
					setImmersiveModeFlags( true );

					// reapply the flag every time the UI visibility changes
					decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange( int visibility )
						{
							Log.i( TAG, "onSystemUiVisibilityChange. new visibility: " + visibility );
							setImmersiveModeFlags( true );
						}
					} );
				}
				else
				{
					setImmersiveModeFlags( false );
				}
			}
		} );
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region images

	public void promptToTakePhoto( String fileName, final boolean insertIntoMediaStore, final boolean applyExifOrientation )
	{
		// ignore sizing parameters but save off the filename and exif orientation flag
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = fileName;
		_applyExifOrientation = applyExifOrientation;
		final String name = fileName;

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "camera" );
				// Only the part before the last '.' is passed on; for example, "image.jpg" becomes
				// "image". fileName must contain a '.', otherwise substring throws inside the
				// runnable.
				intent.putExtra( "filename", name.substring( 0, name.lastIndexOf( '.' ) ) );
				intent.putExtra( "insertIntoMediaStore", insertIntoMediaStore );
				getActivity().startActivity( intent );
			}
		} );
	}

	public void promptToTakeVideo(String fileName)
	{
		// Normalises to a .3gp name: "clip.mp4" becomes "clip.3gp" and "clip" becomes "clip.3gp".
		// The replacement cuts the last three characters, so it assumes a three-letter extension.
		if (!fileName.endsWith("3gp")) {
			if (fileName.contains(".")) {
				fileName = fileName.substring(0, fileName.length() - 3) + "3gp";
			} else {
				fileName += ".3gp";
			}
		}
		_desiredFileName = fileName;

		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "video" );
				// Recording goes to the cache dir under _desiredFileName, and the outcome arrives
				// through videoTaken.
				intent.putExtra( "path", getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName);
				getActivity().startActivity( intent );
			}
		} );
	}


	/**
	 * The picked image comes back through photoAlbumItemChosen, which copies it into the cache dir
	 * under _desiredFileName.
	 */
	public void promptForPictureFromAlbum( String fileName )
	{
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = fileName;

		// start up the photo album picker
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "album" );
				getActivity().startActivity( intent );
			}
		} );
	}


	/**
	 * Creates dst and its parent directories when dst is missing. An existing dst is overwritten,
	 * because FileOutputStream truncates it. Closing each channel also closes its stream.
	 */
	public static void copyFile( File src, File dst ) throws IOException
	{
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		if( !dst.exists() )
		{
			dst.getParentFile().mkdirs();
			dst.createNewFile();
		}

		try
		{
			inChannel = new FileInputStream( src ).getChannel();
			outChannel = new FileOutputStream( dst ).getChannel();
			// The whole source is copied in a single transferFrom call, starting at offset 0.
			outChannel.transferFrom( inChannel, 0, inChannel.size() );
		}
		finally
		{
			if( inChannel != null )
				inChannel.close();
			if( outChannel != null )
				outChannel.close();
		}
	}


	/**
	 * Copies only the orientation and the four GPS tags; every other EXIF tag of the destination
	 * is left as it was.
	 */
	private void copyExifData( String sourcePath, String destinationPath )
	{
		try
		{
			ExifInterface oldExif = new ExifInterface( sourcePath );
			ExifInterface newExif = new ExifInterface( destinationPath );

			// bail out if we couldnt create either file
			if( oldExif != null && newExif != null )
			{
				// copy over the orientation
				String orientation = oldExif.getAttribute( ExifInterface.TAG_ORIENTATION );
				if( orientation != null )
					newExif.setAttribute( ExifInterface.TAG_ORIENTATION, orientation );

				// copy over the GPS
				String geoLat = oldExif.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
				if( geoLat != null )
					newExif.setAttribute( ExifInterface.TAG_GPS_LATITUDE, geoLat );

				String geoLatRef = oldExif.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
				if( geoLatRef != null )
					newExif.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, geoLatRef );

				String geoLong = oldExif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
				if( geoLong != null )
					newExif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, geoLong );

				String geoLongRef = oldExif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
				if( geoLongRef != null )
					newExif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, geoLongRef );

				Log.i( TAG, "Exif data copied to new file" );

				// save the new Exif data
				newExif.saveAttributes();
			}
			else
			{
				Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over" );
			}
		}
		catch( IOException e )
		{
			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}


	/**
	 * Every IOException is rethrown as a FileNotFoundException with no message, so callers see all
	 * copy failures as a missing file.
	 */
	private void copyFileAtPath( String source, String destination ) throws FileNotFoundException
	{
		File src = new File( source );
		File dest = new File( destination );

		try
		{
			copyFile( src, dest );
		}
		catch( IOException e )
		{
			Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
			throw new FileNotFoundException();
		}
	}


	/**
	 * Scales to exactly width x height, with no aspect-ratio correction, and always writes PNG. A
	 * ".jpg" path therefore ends up holding PNG bytes.
	 */
	public boolean resizeImageAtPath( String path, int width, int height )
	{
		FileOutputStream out = null;
		Bitmap bmp = null;

		// create a Bitmap from the file
		try
		{
			FileInputStream fs = new FileInputStream( path );
			bmp = BitmapFactory.decodeFileDescriptor( fs.getFD() );
			fs.close();
			// Opening this stream truncates the file at path, so it is opened only once the
			// original pixels are in bmp.
			if( bmp != null )
				out = new FileOutputStream( path );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Image does not exist at path: " + path );
			return false;
		}
		finally
		{
			if( bmp == null )
			{
				Log.e( TAG, "could not create Bitmap from file" );
				return false;
			}
		}

		// create the resized Bitmap and write it over the old file
		Log.i( TAG, "resizing image at path: " + path );
		Log.i( TAG, "desired image size: " + width + " x " + height );

		// For example, a 1000x800 image resized to 500x500 is squeezed horizontally more than
		// vertically.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap( bmp, width, height, true );
		resizedBitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		try
		{
			out.close();
		}
		catch( IOException e )
		{
			Log.e( TAG, "error saving image to disk: " + e.getMessage() );
			return false;
		}
		System.gc();

		return true;
	}


	/**
	 * Scales both sides by the same factor: scale 0.5 turns 1000x800 into 500x400. The result is
	 * always written back as JPEG at quality 70, whatever the original format. A missing file only
	 * logs.
	 */
	public void scaleImageAtPath( String path, float scale )
	{
		Bitmap bitmap = BitmapFactory.decodeFile( path );
		if( bitmap == null )
		{
			Log.e( TAG, "could not find image at path: " + path );
		}
		else
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix matrix = new Matrix();
			// A uniform scale on both axes keeps the aspect ratio.
			matrix.postScale( scale, scale );

			Bitmap scaledImage = Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, true );
			FileOutputStream out;
			try
			{
				out = new FileOutputStream( path );

				scaledImage.compress( Bitmap.CompressFormat.JPEG, 70, out );
				out.close();
			}
			catch( IOException e )
			{
				Log.i( TAG, "error saving image to disk: " + e.getMessage() );
			}

			System.gc();
		}
	}


	public String getImageSizeAtPath( String path )
	{
		String sizeString = "0,0";

		Bitmap bitmap = BitmapFactory.decodeFile( path );
		if( bitmap == null )
		{
			Log.e( TAG, "could not find image at path: " + path );
		}
		else
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// The format is "width,height", for example "640,480". "0,0" means the file could not
			// be decoded.
			sizeString = Integer.toString( width ) + "," + Integer.toString( height );

			System.gc();
		}

		return sizeString;
	}


	@SuppressLint("DefaultLocale") public boolean saveImageToGallery( String path, String prompt )
	{
		boolean didInsertIntoMediaStore = false;
		try
		{
			// grab the album name for the image destination
			File file = new File( path );
			// The album name is the lowercased parent folder name; for example,
			// ".../Screenshots/a.png" gives "screenshots".
			String albumName = file.getParentFile().getName().toLowerCase();

			Bitmap image = BitmapFactory.decodeFile( path );
			Uri uri = ImageUtils.insertImageIntoGallery( getActivity().getContentResolver(), image, albumName, null );

			if( uri != null )
				didInsertIntoMediaStore = true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}

		return didInsertIntoMediaStore;
	}


	/**
	 * A null path means cancel. Otherwise the file is copied into the cache dir under
	 * _desiredFileName, overwriting the previous result.
	 */
	public void photoAlbumItemChosen( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "albumChooserCancelled", "" );
			return;
		}

		Log.i( TAG, "photoAlbumItemChosen with path: " + path );

		// path is valid. copy the file into the cache and tell Unity
		String destPath = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
		boolean wroteFile = false;
		try
		{
			copyFileAtPath( path, destPath );
			wroteFile = true;
		}
		catch( FileNotFoundException e )
		{
			Log.i( TAG, "file could not be found: " + path );
			// A copy failure reports the same callback as a user cancel, so Unity cannot tell them
			// apart.
			UnitySendMessage( "albumChooserCancelled", "" );

		}

		if( wroteFile )
			UnitySendMessage( "albumChooserSucceeded", destPath );
	}


	/**
	 * The bitmap fetch runs on a new thread. On success, photoAlbumItemChosen is posted to the UI
	 * thread; on failure, it is called with null on this worker thread.
	 */
	public void photoAlbumChosePicassaImage( final Uri uri, final File destination )
	{
		// fire up a Thread and do the fetch and write to disk of the Picassa bitmap
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					File dir;

					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
						dir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					else
						dir = getActivity().getCacheDir();

					// create the directory and the destination file
					if( !dir.exists() )
						dir.mkdirs();
					final OutputStream fos = new FileOutputStream( destination );
					try
					{
						// fetch the bitmap
						Bitmap bitmap = MediaStore.Images.Media.getBitmap( getActivity().getContentResolver(), uri );
						// Re-encoded as JPEG at quality 90, so destination holds a JPEG whatever the
						// source format was.
						bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fos );
					}
					finally
					{
						fos.close();
					}
					Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + destination.getAbsolutePath() );

					System.gc();

					// tell Unity to handle the path to the image
					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							photoAlbumItemChosen( destination.getAbsolutePath() );
						}
					} );
				}
				catch( Exception e )
				{
					// bail out
					Log.i( TAG, "error fetching picassa bitmap: " + e );
					// This cancel report comes from the worker thread, not the UI thread.
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}


	/**
	 * Raw bytes are copied 1 KB at a time, with no decoding. Like the Picassa path, success is
	 * posted to the UI thread and failure reports null from the worker thread.
	 */
	public void photoAlbumChoseRemoteImage( final String urlString, final File destination )
	{
		// fire up a Thread and do the fetch and write to disk of the remote bitmap
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					File dir;

					if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
						dir = new File( Environment.getExternalStorageDirectory(), ".OCFL311" );
					else
						dir = getActivity().getCacheDir();

					// create the directory and the destination file
					if( !dir.exists() )
						dir.mkdirs();

					InputStream in = new URL( urlString ).openStream();
					OutputStream out = new FileOutputStream( destination );
					try
					{
						byte[] buffer = new byte[1024];
						int numRead;
						// read returns -1 at end of stream; a 0-byte read simply loops again.
						while( ( numRead = in.read( buffer, 0, buffer.length ) ) >= 0 )
						{
							out.write( buffer, 0, numRead );
						}
						// tell Unity to handle the path to the image
						runSafelyOnUiThread( new Runnable()
						{
							public void run()
							{
								photoAlbumItemChosen( destination.getAbsolutePath() );
							}
						} );
					}
					finally
					{
						out.close();
						in.close();
					}
				}
				catch( Exception e )
				{
					// bail out
					Log.i( TAG, "error remote picassa bitmap: " + e );
					photoAlbumItemChosen( null );
				}
			}
		} ).start();
	}


	/**
	 * The EXIF rotation is applied in place before Unity is told, so Unity always reads the
	 * rotated file.
	 */
	public void cameraPhotoTaken( String path )
	{
		if( path == null )
		{
			UnitySendMessage( "photoChooserCancelled", "" );
		}
		else
		{
			// grab the image and apply the exif orientation if necessary
			if( _applyExifOrientation )
			{
				Log.i( TAG, "applyExifOrientation set to true so handling now" );
				// This runs synchronously on the calling thread before the success message.
				applyExifOrientation( path );
			}

			UnitySendMessage( "photoChooserSucceeded", path );
		}
	}


	/**
	 * Rewrites the file at path as JPEG at quality 100 with the pixels rotated or flipped.
	 * Bitmap.compress writes no EXIF block, so the orientation tag is gone afterwards and readers
	 * will not rotate the image a second time. GPS and all other tags are lost too.
	 */
	void applyExifOrientation( final String path )
	{
		try
		{
			// get the Exif orientation and bail out if its normal
			ExifInterface exif = new ExifInterface( path );
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );

			// no need to rotate
			if( orientation == ExifInterface.ORIENTATION_NORMAL )
				return;

			Matrix matrix = new Matrix();
			switch( orientation )
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate( 90 );
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate( 180 );
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					// -90 degrees is the same turn as 270.
					matrix.setRotate( -90 );
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.setScale( -1, 1 );
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					// A 180-degree rotation followed by a horizontal mirror amounts to a vertical
					// flip.
					matrix.setRotate( 180 );
					matrix.postScale( -1, 1 );
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.setRotate( 90 );
					matrix.postScale( -1, 1 );
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate( -90 );
					matrix.postScale( -1, 1 );
					break;
				default:
					return;
			}

			try
			{
				// Both bitmaps are built before the file is opened. An OutOfMemoryError here
				// therefore leaves the original file intact.
				Bitmap bmpOriginal = BitmapFactory.decodeFile( path );
				Bitmap bmpRotated = Bitmap.createBitmap( bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true );
				Log.i( TAG, "image size: " + bmpOriginal.getWidth() + " x " + bmpOriginal.getHeight() );

				File file = new File( path );
				FileOutputStream outputStream = new FileOutputStream( file );
				// Opening the stream truncates the file, so the write must follow the successful
				// decode above.
				bmpRotated.compress( Bitmap.CompressFormat.JPEG, 100, outputStream );
				outputStream.flush();
				outputStream.close();

				// cleanup
				bmpOriginal.recycle();
				bmpRotated.recycle();
			}
			catch( OutOfMemoryError e )
			{
				e.printStackTrace();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * A null path means the user cancelled the recording.
	 */
	public void videoTaken(String path)
	{
		if ( path == null )
			UnitySendMessage( "videoRecordingCancelled", "" );

		else
			UnitySendMessage( "videoRecordingSucceeded", path );
	}
	

	// endregion


	/**
	 * initializes a Text-To-Speech engine. The engine is also initialized if you call any other TTS method.
	 * The result is sent to Unity via ttsInitialized.
	 */
	public void initTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				tts();
			}
		} );
	}


	/**
	 * stops and shuts down the Text-To-Speech engine.
	 */
	public void teardownTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// After teardown, the next TTS call creates a fresh engine, and Unity gets another
				// ttsInitialized.
				if( _tts != null )
				{
					_tts.stop();
					_tts.shutdown();
					_tts = null;
				}
			}
		} );
	}


	/**
	 * queues an utterance to be spoken by the Text-To-Speech engine.
	 */
	public void speak( final String text, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// queueMode is passed straight to TextToSpeech: QUEUE_FLUSH (0) replaces the queue
				// and QUEUE_ADD (1) appends. Only speak reports failure to Unity; the other TTS
				// methods just log.
				HashMap<String, String> ttsHash = getTtsUtteranceIdHashMap();
				if( tts().speak( text, queueMode, ttsHash ) == TextToSpeech.ERROR )
					UnitySendMessage( "ttsFailedToSpeak", "" );
			}
		} );
	}


	/**
	 * stops the current spoken utterance and clears the queue
	 */
	public void stop()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( tts().stop() == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to stop" );
			}
		} );
	}


	/**
	 * inserts a silence to occur between utterances
	 */
	public void playSilence( final long durationInMs, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> ttsHash = getTtsUtteranceIdHashMap();
				if( tts().playSilence( durationInMs, queueMode, ttsHash ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to play silence" );
			}
		} );
	}


	/**
	 * sets the pitch of the voice. Must be >0, with 1.0 being the default. Lower pitches make the voice appear deeper.
	 */
	public void setPitch( final float pitch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( tts().setPitch( pitch ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set pitch" );
			}
		} );
	}


	/**
	 * sets the speech rate for a voice. Must be >0, with 1.0 being the default. Less than one is slower and greater than 1 is faster.
	 */
	public void setSpeechRate( final float speechRate )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( tts().setSpeechRate( speechRate ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set speech rate" );
			}
		} );
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region IOnInitListener
	public void onInit( int status )
	{
		// Unity gets "1" for SUCCESS and "0" for any other status.
		if( status == TextToSpeech.SUCCESS )
			UnitySendMessage( "ttsInitialized", "1" );
		else
			UnitySendMessage( "ttsInitialized", "0" );
	}

	// endregion


	// region OnUtteranceCompletedListener

	@Override
	public void onUtteranceCompleted( String utteranceId )
	{
		// sends the reference back to Unity
		UnitySendMessage( "ttsUtteranceCompleted", utteranceId );
	}
	
	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Ask For Review (RTA)

	/**
	 * sets the buttons titles for the dialog
	 */
	public void askForReviewSetButtonTitles( String remindMeLater, String dontAskAgain, String rateIt )
	{
		_askForReviewRemindMeLater = remindMeLater;
		_askForReviewDontAskAgain = dontAskAgain;
		_askForReviewRateIt = rateIt;
	}


	/**
	 * Shows a prompt allowing the user to rate your app. The 3 options to exit out of the rating are:
	 * - rate it: sets the dont ask again pref and opens the store review page
	 * - dont ask again: sets a pref so this dialog wont show up again
	 * - remind me later: just dismisses the dialog
	 *
	 * @param launchesUntilPrompt	How many times the app has to be launched before prompting
	 * @param hoursUntilFirstPrompt	Hours (from the app's first launch) to wait before prompting
	 * @param hoursUntilPrompt	Hours to wait before re-prompting
	 * @param title dialog title
	 * @param message dialog message
	 * @return true if the dialog was displayed
	 */
	public boolean askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursUntilPrompt, String title, String message )
	{
	    // The counter grows on every call, so it counts calls, not app launches. For example,
	    // launchesUntilPrompt 3 with hoursUntilFirstPrompt 24 first prompts on the third call that
	    // comes at least 24 h after the first call. Once don't-ask-again is set, nothing is
	    // updated any more.
	    boolean didDisplay = false;
	    final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
	    
	    // bail out if the user has already selected to not be asked again
        if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
            return didDisplay;
        
        final SharedPreferences.Editor edit = prefs.edit();
        
        // Increment launch counter
        long launchCount = prefs.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
        // This and the other writes are kept in the editor and committed together at the end of
        // the method.
        edit.putLong( LAUNCH_COUNT_KEY, launchCount );
        
        // Get date of first launch
        Long firstLaunchDate = prefs.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
        // A stored 0 means not set, so the first call records the current time.
        if( firstLaunchDate == 0 )
        {
            Log.i( TAG, "first launch date not set in prefs. setting it now" );
            firstLaunchDate = System.currentTimeMillis();
            edit.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
        }
        
        // see if we have met the launch count requirements
        if( launchCount >= launchesUntilPrompt )
        {
            Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
            // The 60L makes the product a long: 1000 hours is 3,600,000,000 ms, which would
            // overflow an int.
            if( System.currentTimeMillis() >= firstLaunchDate + ( hoursUntilFirstPrompt * 60L * 60 * 1000 ) )
            {
                Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
                
                // see if we have ever asked before
                Long lastTimeAsked = prefs.getLong( LAST_TIME_ASKED, 0 );
                
                // shown for the first time or wait hoursUntilPrompt since the last prompt
                if( lastTimeAsked == 0 || System.currentTimeMillis() >= lastTimeAsked + ( hoursUntilPrompt * 60L * 60 * 1000 ) )
                {
                    Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
                    
                    // first thing to do: write that the user has been prompted
                    edit.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );
                    
                    // render our modal
                    askForReviewNow( title, message );
                    didDisplay = true;
                    
                }
            }
        }
        
        // write out the pref updates since we might have done one or more and this is very minimal overhead
        edit.commit();
        return didDisplay;
	}


	/**
	 * shows the RTA review prompt right away with an explicit title and message unless the user
	 * chose to not be asked again.
	 */
    public void askForReviewNow( final String title, final String message )
    {
        // fetch our preferences
        final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
        
        // bail out if the user has already selected to not be asked again
        if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
            return;
        
        // we are inside an Activity. fire up the query dialog
        runSafelyOnUiThread( new Runnable()
        {
            // The dialog cannot be cancelled, so it closes only through one of its three buttons.
            // "Rate it" sends no callback of its own; openReviewPageInPlayStore sends
            // "askForReviewWillOpenMarket".
            public void run()
            {
                final Dialog dialog = new Dialog( getActivity() );
                
                dialog.setTitle( title );
                dialog.setCancelable( false );
                dialog.setCanceledOnTouchOutside( false );
                
                LinearLayout ll = new LinearLayout( getActivity() );
                ll.setPadding( 5, 0, 5, 0); 
                ll.setOrientation( LinearLayout.VERTICAL );
                
                // create some layout variables
                TextView tv = new TextView( getActivity() );
                tv.setIncludeFontPadding( true );
                tv.setText( message );
                // Padding, text width and spacer are raw pixels, not scaled by density.
                tv.setWidth( 500 );
                ll.addView( tv );
                
                // blank view for spacing
                View spaceView = new View( getActivity() );
                spaceView.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
                ll.addView( spaceView );
                
                Button btnRateIt = new Button( getActivity() );
                btnRateIt.setText( _askForReviewRateIt );
                btnRateIt.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // send along the dont ask again flag
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean( DONT_SHOW_AGAIN_KEY, true );
                        edit.commit();
                        
                        // open the store page for review
                        openReviewPageInPlayStore();
                        
                        dialog.dismiss();
                    }
                } );
                ll.addView( btnRateIt );
                
                Button btnRemindLater = new Button( getActivity() );
                btnRemindLater.setText( _askForReviewRemindMeLater );
                // hitting this button allows the user to continue to gameplay and we will remind them only if
                // enough time has elapsed since the last time asked. This is the "Remind me later".
                btnRemindLater.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        UnitySendMessage( "askForReviewRemindMeLater", "" );
                        dialog.dismiss();
                    }
                } );
                ll.addView( btnRemindLater );
                
                // button to not allow ever popuping the dialog again
                Button btnDontAskAgain = new Button( getActivity() );
                btnDontAskAgain.setText( _askForReviewDontAskAgain );
                btnDontAskAgain.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // fire off a "Dont ask again" callback
                        UnitySendMessage( "askForReviewDontAskAgain", "" );
                        
                        // send along the dont ask again flag
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean( DONT_SHOW_AGAIN_KEY, true );
                        edit.commit();
                        
                        dialog.dismiss();
                    }
                } );
                ll.addView( btnDontAskAgain );
                
                dialog.setContentView( ll );
                dialog.show();
                
                // size the dialog to 80% of the display width
                float displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                // Applied after show() so it overrides the window's default size. For example, a
                // 1080 px wide display gives an 864 px dialog.
                float dialogWidth = displayWidth * 0.8f;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom( dialog.getWindow().getAttributes() );
                lp.width = (int)dialogWidth;
                dialog.getWindow().setAttributes( lp );
            }
        } );
    }


	/**
	 * call this method if the app does something to imply the dialog should show up again
	 * Things like a game score high enough to warrant a review or maybe their first virtual currency purchase etc
	 */
	public void resetAskForReview()
	{
		// Clears the whole "RTA" file: launch count, first-launch date, last-asked time and the
		// don't-ask-again flag. The next askForReview call then behaves like the very first one.
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		final SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}


	/**
	 * send them right to the store review page. No questions asked. Normally you should
	 * call askForReview but this could be used for a specific rate my app button (as opposed to getting their reaction).
	 */
	public void openReviewPageInPlayStore()
	{
		UnitySendMessage( "askForReviewWillOpenMarket", "" );

		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );

				final String appPackageName = getActivity().getPackageName();
				// Which store is targeted depends only on isAmazonAppStore; the package name is
				// the same in both links.
				if( isAmazonAppStore )
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "amzn://apps/android?p=" + appPackageName ) ) );
				else
					getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) ) );
			}
		} );
	}

	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Contacts

	public void loadContacts( final int startingIndex, final int totalToRetrieve )
	{
		// Contacts are read and sent to Unity from a background thread. A JSONException is only
		// logged, and Unity then gets no callback.
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					String jsonString = ContactFetcher.readContacts( getActivity(), startingIndex, totalToRetrieve ).toString();
					UnitySendMessage( "contactsLoaded", jsonString );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
		} ).start();
	}

	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Camera capture
	
	public void startCameraCapture( final boolean useFrontFacingCamera, final int x, final int y, final int width, final int height, int camcorderProfile )
	{
		// bail out if we already have the camera texview present
		if( _webViewLayout != null )
		{
			Log.i( TAG, "NOT starting camera capture. There is already one in progress." );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// TextureView renders only in a hardware-accelerated window, hence the flag set
				// just below.
				final Activity activity = getActivity();
				
				// turn on hardware acceleration for the window
				activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
				
				// the camera frame is given in real pixels so no density multiplier is applied
				final int realPixelMultiplier = 1;
				
				// frame setup
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( width * realPixelMultiplier, height * realPixelMultiplier );
				lp.leftMargin = x * realPixelMultiplier;
				lp.topMargin = y * realPixelMultiplier;

				TextureView textureView = new TextureView( getActivity() );
				textureView.setSurfaceTextureListener( EtceteraPlugin.this );
				textureView.setLayoutParams( lp );
				
				// These statics must be set before the view is attached, because
				// onSurfaceTextureAvailable reads them to start recording.
				CameraHelper.camcorderProfile = camcorderProfile;
				CameraHelper.previewTextureView = textureView;
				CameraHelper.instance()._useFrontFacingCamera = useFrontFacingCamera;
				
				// wrap the view in a layout we create and add it on top of the content
				_webViewLayout = new RelativeLayout( getActivity() );
				_webViewLayout.addView( textureView, lp );
				activity.addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				
				Log.i( TAG, "TextureView is created and in the view hierarchy" );
				
				// Saved so cameraCaptureDidStart can re-apply this frame once the video size is
				// known.
				camX = x;
				camY = y;
				camWidth = width;
				camHeight = height;
			}
		} );
	}
	
	/**
	 * Re-applies the frame saved by startCameraCapture. Nothing changes until
	 * CameraHelper.videoFrameWidth and videoFrameHeight are both non-zero.
	 */
	public void cameraCaptureDidStart()
	{
		Log.i( TAG, "cameraCaptureDidStart. Updating the camera capture texture view" );
		
		try
		{
			cameraCaptureUpdateTextureViewSize( camX, camY, camWidth, camHeight );
		}
		catch( Exception e )
		{
			Log.e( TAG, "error updating texture view: " + e.getMessage() );
			Log.i( TAG, String.format( "attempted to use size: %d,%d %d,%d", camX, camY, camWidth, camHeight ) );
		}
	}
	
	/**
	 * The preview view is removed before recording stops. A null path from stopRecording is
	 * reported to Unity as a cancel.
	 */
	public void stopCameraCapture()
	{
		if( _webViewLayout != null )
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					// get rid of all views then remove from the stage
					_webViewLayout.removeAllViews();
					
					// addContentView places the layout in the window's content FrameLayout, which
					// is why this cast holds.
					FrameLayout frame = (FrameLayout)_webViewLayout.getParent();
					if( frame != null )
						frame.removeView( _webViewLayout );
					
					_webViewLayout.removeAllViews();
					_webViewLayout = null;
					CameraHelper.previewTextureView = null;
					
					// stop recording with the CameraHelper
					String videoPath = CameraHelper.instance().stopRecording();
					
					// Uses the same callbacks as videoTaken, so Unity handles both capture paths
					// alike.
					if( videoPath == null )
						UnitySendMessage( "videoRecordingCancelled", "" );
					else 
						UnitySendMessage( "videoRecordingSucceeded", videoPath );
				}
			} );
		}
	}
	
	/**
	 * Does not update camX..camHeight. A later cameraCaptureDidStart re-applies the frame from
	 * startCameraCapture.
	 */
	public void cameraCaptureSetFrame( final int x, final int y, final int width, final int height )
	{
		if( CameraHelper.previewTextureView != null )
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					// the camera frame is given in real pixels so no density multiplier is applied
					final int realPixelMultiplier = 1;
					
					// grab the frame and update it
					RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) CameraHelper.previewTextureView.getLayoutParams();
					// These in-place edits are replaced by the new LayoutParams built in
					// cameraCaptureUpdateTextureViewSize.
					frame.leftMargin = x * realPixelMultiplier;
					frame.topMargin = y * realPixelMultiplier;
					frame.width = width * realPixelMultiplier;
					frame.height = height * realPixelMultiplier;
					
					cameraCaptureUpdateTextureViewSize( x, y, width, height );
				}
			} );
		}
		
	}
	
	/**
	 * Scales the preview about the view centre so the video frame fits the view. This is skipped
	 * until CameraHelper reports a non-zero video size.
	 */
	private void cameraCaptureUpdateTextureViewSize( final int x, final int y, final int width, final int height )
	{
		if( CameraHelper.previewTextureView == null )
			return;
		
		final int videoFrameWidth = CameraHelper.videoFrameWidth;
		final int videoFrameHeight = CameraHelper.videoFrameHeight;
		if( videoFrameWidth == 0 || videoFrameHeight == 0 )
		{
			Log.i( TAG, "we have no video size to work with yet so we cant update the texture view size" );
			return;
		}
		
		// pick a scale based on how the video frame size compares to the view size
		float scaleX = 1;
		float scaleY = 1;
		if( videoFrameWidth > width && videoFrameHeight > height )
		{
			scaleX = (float)videoFrameWidth / width;
			scaleY = (float)videoFrameHeight / height;
		}
		else if( videoFrameWidth < width && videoFrameHeight < height )
		{
			scaleY = (float)width / videoFrameWidth;
			scaleX = (float)height / videoFrameHeight;
		}
		else if( width > videoFrameWidth )
		{
			// For example, a 400x300 view and a 320x480 video give widthScale 1.25 and heightScale
			// 0.625, so scaleY is 2.0 and scaleX stays 1.
			float widthScale = (float)width / videoFrameWidth;
			float heightScale = (float)height / videoFrameHeight;
			scaleY = widthScale / heightScale;
		}
		else if( height > videoFrameHeight ) 
		{
			float heightScale = (float)height / videoFrameHeight;
			float widthScale = (float)width / videoFrameWidth;
			scaleX = heightScale / widthScale;
		}
		
		// Pivoting on the centre keeps the scaled preview centred in the view, for example at
		// (200,150) for a 400x300 view.
		final float pivotX = width / 2f;
		final float pivotY = height / 2f;
		final Matrix transform = new Matrix();
		transform.setScale( scaleX, scaleY, pivotX, pivotY );
		
		Log.i( TAG, "using scale: " + scaleX + ", " + scaleY );
		
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height );
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		// Only the view updates run on the UI thread; the scale is worked out on the calling
		// thread.
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// update to the new size
				CameraHelper.previewTextureView.setLayoutParams( layoutParams );
				CameraHelper.previewTextureView.setTransform( transform );
			}
		} );
	}
	
	// vars to store the TextureView properties for future updates
	int camX;
	int camY;
	int camWidth;
	int camHeight;

	// endregion


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Inline WebView
	
    public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
    {
        // kill any old web views first
        if( _webViewLayout != null )
        {
            // The close is issued before the new view is built, so the old layout is not left
            // behind.
            inlineWebViewClose();
        }
        
        runSafelyOnUiThread( new Runnable()
        {
            public void run()
            {
                // get the real pixel multiplier and setup the frame
                final float realPixelMultiplier = getActivity().getResources().getDisplayMetrics().density;
                // Frame values are multiplied by the density and rounded. For example, width 300
                // at density 2.625 gives 788 px.
                RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams( Math.round( width * realPixelMultiplier ), Math.round( height * realPixelMultiplier ) );
                frame.leftMargin = Math.round( x * realPixelMultiplier );
                frame.topMargin = Math.round( y * realPixelMultiplier );
                
                _webView = WebViewActivity.createWebView( getActivity() );
                _webView.setWebViewClient( new WebViewClient()
                {
                    // Fires for every page that finishes loading, redirects included.
                    public void onPageFinished( WebView view, String url )
                    {
                        super.onPageFinished( view, url );
                        instance().UnitySendMessage( "webViewDidLoadURL", url );
                    }
                  } );
                
                // add JavaScript interface methods to the WebView
                _webView.addJavascriptInterface( new Object()
                {
                    // On API 17 and up, only methods annotated like this are visible to
                    // JavaScript. Pages call them as UnityBridge.sendMessage(...) or
                    // UnityBridge.call(...), and both forward to the same Unity callback. These
                    // calls run on a WebView background thread, not the UI thread.
                    @JavascriptInterface
                    public void sendMessage( String msg )
                    {
                        Log.i( TAG, "received a message from JS: " + msg );
                        UnitySendMessage( "inlineWebViewJSCallback", msg );
                    }

                    @JavascriptInterface
                    public void call( String msg )
                    {
                        Log.i( TAG, "received a message from JS to the call method: " + msg );
                        UnitySendMessage( "inlineWebViewJSCallback", msg );
                    }

                    @JavascriptInterface
                    public void test()
                    {
                        Log.i( TAG, "received a message from JS to the test method" );
                    }

                  }, "UnityBridge" );

                // wrap the web view in a layout we create and add it on top of the content
                _webViewLayout = new RelativeLayout( getActivity() );
                _webView.setLayoutParams( frame );
                _webViewLayout.addView( _webView, frame );
                getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                
                // The URL is loaded only after the view is in the hierarchy and the client and
                // bridge are attached, so the first onPageFinished is not missed.
                _webView.loadUrl( url );
                Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
            }
        } );
    }
    
    
    /**
     * Does nothing when no layout is shown. When the layout holds the camera preview, this removes
     * the view but leaves CameraHelper untouched.
     */
    public void inlineWebViewClose()
    {
        if( _webViewLayout != null )
        {
            runSafelyOnUiThread( new Runnable()
            {
                public void run()
                {
                    // get rid of all web views then remove from the stage
                    _webViewLayout.removeAllViews();
                    
                    FrameLayout parent = (FrameLayout)_webViewLayout.getParent();
                    if( parent != null )
                        parent.removeView( _webViewLayout );
                    
                    _webViewLayout.removeAllViews();
                    _webViewLayout = null;
                    _webView = null;
                }
            } );
        }
    }


    public void inlineWebViewSetUrl( final String url )
    {
        if( _webView != null )
        {
            runSafelyOnUiThread( new Runnable()
            {
                public void run()
                {
                    Log.i( TAG, "webview url changing to: " + url );
                    _webView.loadUrl( url );
                }
            } );
        }
    }

    
    public String inlineWebViewGetUrl()
    {
    	// null when no inline web view is showing.
    	return _webView == null ? null : _webView.getUrl();
    }
    
    
    public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
    {
        // Uses the same density multiplier as inlineWebViewShow, so both take frames in the same
        // units.
        if( _webView != null )
        {
            runSafelyOnUiThread( new Runnable()
            {
                public void run()
                {
                    // get the real pixel multiplier and get hold of the existing RelativeLayout.LayoutParams
                    final float realPixelMultiplier = getActivity().getResources().getDisplayMetrics().density;
                    RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
                    frame.leftMargin = Math.round( x * realPixelMultiplier );
                    frame.topMargin = Math.round( y * realPixelMultiplier );
                    frame.width = Math.round( width * realPixelMultiplier );
                    frame.height = Math.round( height * realPixelMultiplier );
                    
                    // set the frame
                    _webView.setLayoutParams( frame );
                }
            } );
        }
    }
    
    // endregion
    
    
	// TextureView.SurfaceTextureListener
	@Override
	public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
	{
		// Recording starts as soon as the preview surface exists, with the camera choice stored in
		// startCameraCapture.
		Log.i( TAG, "onSurfaceTextureAvailable. width: " + width + ", height: " + height );
		CameraHelper.instance().startRecording( CameraHelper.previewTextureView, CameraHelper.instance()._useFrontFacingCamera );
	}


	@Override
	public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
	{
		Log.i( TAG, "onSurfaceTextureDestroyed" );
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}


	@Override
	public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureSizeChanged" );
	}


	@Override
	public void onSurfaceTextureUpdated( SurfaceTexture surface )
	{
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// region Media Scanner

	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		/**
		 * Scans exactly one file, always as "image/png" whatever its extension. setScanner and
		 * onMediaScannerConnected may arrive in either order, and the file is scanned once, by
		 * whichever comes second.
		 */
		private MediaScannerConnection _scanner;
		private boolean _scannerConnected;
		private File _file;

		public P31MediaScanner( File file )
		{
			_file = file;
		}


		// instructs the Scanner to actually scan the file if it has connected. If it hasnt
		// it is set to be scanned when it does connect.
		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );
			_scanner = scanner;

			// if the scanner has already connected announce our file to the world
			if( _scannerConnected )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}


		//Scanner - must implement MediaScannerConnection.MediaScannerConnectionClient
		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
			// Set after the check, so a later setScanner call performs the scan.
			_scannerConnected = true;
		}


		//Scanner - must implement MediaScannerConnection.MediaScannerConnectionClient
		public void onScanCompleted( String path, Uri uri )
		{
			Log.i( TAG, "scanner finished for file: " + path );
		}
	}

	// endregion

}
