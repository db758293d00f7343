/*
 * Tests the plug-in's remaining features against a Robolectric host activity: notification
 * delivery, runtime permissions, local notifications, dialogs and toasts, web views, composers and
 * share intents, system UI flags, the movie player, text-to-speech and the review prompt. Most
 * plug-in calls post their work, so each call is followed by idle before results are checked.
 * Started activities are taken from the host's queue, and what reached the game is read through
 * sent under the message's name. The controller is kept so that tests can drive the activity's
 * lifecycle.
 */
package com.ixsafen;

import static com.unity3d.player.UnityHost.idle;
import static com.unity3d.player.UnityHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EtceteraPluginTest
{
	private ActivityController<EtceteraUnityPlayerActivity> host;
	private EtceteraUnityPlayerActivity activity;
	private EtceteraPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		// Keeping the controller lets a test deliver new intents to the host and pause it.
		host = UnityHost.start( EtceteraPluginBase.class );
		activity = host.get();
		plugin = EtceteraPlugin.instance();
		idle();
	}

	private Intent nextStarted()
	{
		// Removes the started activity from the queue, so each call returns the next one, or null
		// when nothing more was started.
		return shadowOf( activity ).getNextStartedActivity();
	}

	private File writeFile( String name ) throws Exception
	{
		File file = new File( activity.getCacheDir(), name );
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			// Three bytes are enough; only the file's path matters to the tests that attach or
			// share it.
			out.write( new byte[] { 1, 2, 3 } );
		}
		return file;
	}

	@Test
	public void foregroundStateDecidesWhetherNotificationDataReachesTheGame()
	{
		// The plug-in's fragment is attached to the host under its TAG.
		assertNotNull( activity.getFragmentManager().findFragmentByTag( EtceteraPluginBase.TAG ) );

		// A new intent with notificationData, delivered while the host is in front, is handed to
		// the game by checkForNotifications.
		host.newIntent( new Intent().putExtra( "notificationData", "level=3" ) );
		plugin.checkForNotifications();
		assertEquals( Arrays.asList( "level=3" ), sent( "notificationReceived" ) );

		// Once the host is paused, checking again sends nothing, so the list still holds one
		// message.
		host.pause();
		plugin.checkForNotifications();
		assertEquals( 1, sent( "notificationReceived" ).size() );
	}

	@Test
	public void runtimePermissions()
	{
		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS };
		// Camera starts out not granted; granting it through the shadow application changes the
		// check's answer.
		assertFalse( plugin.checkSelfPermission( Manifest.permission.CAMERA ) );
		shadowOf( activity.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
		assertTrue( plugin.checkSelfPermission( Manifest.permission.CAMERA ) );

		plugin.requestPermissions( permissions, 5 );
		// The request goes out with the given code and the permission list unchanged.
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 5, request.requestCode );
		assertArrayEquals( permissions, request.requestedPermissions );

		assertFalse( plugin.shouldShowRequestPermissionRationale( Manifest.permission.READ_CONTACTS ) );
		shadowOf( activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.READ_CONTACTS, true );
		assertTrue( plugin.shouldShowRequestPermissionRationale( Manifest.permission.READ_CONTACTS ) );

		// The result is forwarded to the game as one JSON string, with each grant code turned into
		// a boolean in the same order.
		activity.onRequestPermissionsResult( 5, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } );
		assertEquals( Arrays.asList( "{\"requestCode\":5,\"permissions\":[\"android.permission.CAMERA\",\"android.permission.READ_CONTACTS\"],\"grantResults\":[true,false]}" ), sent( "onRequestPermissionsResult" ) );
	}

	private static String notificationJson( int requestCode, int cancels )
	{
		// The JSON uses unquoted keys and single quotes; extraData is "bonus=" plus the request
		// code, and cancelsNotificationId names another notification to remove when this one
		// fires.
		return "{secondsFromNow:60, requestCode:" + requestCode + ", title:'Come back', subtitle:'Your coins wait', tickerText:'Coins!', extraData:'bonus=" + requestCode + "',"
				+ " isGroupSummary:false, groupKey:'coins', smallIcon:'no_such_icon', largeIcon:'', color:0, cancelsNotificationId:" + cancels + ","
				+ " useExactTiming:true, soundUri:'', vibrate:true, sound:true}";
	}

	private Notification fire( String json )
	{
		ShadowAlarmManager alarms = shadowOf( (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE ) );
		// The returned request code is also the id that the notification is posted under, which
		// the lookup below relies on.
		int requestCode = plugin.scheduleNotification( json );
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// secondsFromNow is 60, so the alarm must be at least 59 seconds ahead, which leaves a
		// second for the time spent scheduling.
		assertTrue( alarm.triggerAtTime >= System.currentTimeMillis() + 59000 );
		// Firing the alarm by hand and idling lets the notification be posted at once.
		alarms.fireAlarm( alarm );
		idle();
		return shadowOf( (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotification( requestCode );
	}

	@Test
	public void localNotificationsArePostedOpenedAndCancelled() throws Exception
	{
		NotificationManager nm = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
		// JSON that lacks the other fields is rejected with -1.
		assertEquals( -1, plugin.scheduleNotification( "{requestCode:3, title:'missing the rest'}" ) );

		Notification notification = fire( notificationJson( 9, 0 ) );
		assertEquals( "Come back", shadowOf( notification ).getContentTitle() );
		assertEquals( "Your coins wait", shadowOf( notification ).getContentText() );
		assertEquals( "coins", notification.getGroup() );
		// an unknown icon name falls back to the app's icon
		assertEquals( activity.getApplicationInfo().icon, notification.getSmallIcon().getResId() );
		// A tap opens the host activity with extraData as notificationData, which is the extra the
		// first test sends to the game.
		Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( EtceteraUnityPlayerActivity.class.getName(), tap.getComponent().getClassName() );
		assertEquals( "bonus=9", tap.getStringExtra( "notificationData" ) );

		// a notification that cancels another one
		fire( notificationJson( 10, 9 ) );
		// Firing notification 10, which cancels 9, removes 9; cancelling 10 then leaves none.
		assertNull( shadowOf( nm ).getNotification( 9 ) );
		plugin.cancelNotification( 10 );
		assertEquals( 0, shadowOf( nm ).size() );

		fire( notificationJson( 11, 0 ) );
		plugin.scheduleNotification( notificationJson( 12, 0 ) );
		// The cancel clears both the posted 11 and the still scheduled 12, so no alarm is left
		// either.
		plugin.cancelAllNotifications();
		assertEquals( 0, shadowOf( nm ).size() );
		assertNull( shadowOf( (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE ) ).peekNextScheduledAlarm() );
	}

	@Test
	public void alertsAndPromptsReportTheAnswer()
	{
		plugin.setAlertDialogTheme( android.R.style.Theme_DeviceDefault_Dialog_Alert );
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The theme set beforehand is used for the dialog's context.
		assertEquals( android.R.style.Theme_DeviceDefault_Dialog_Alert, ( (android.view.ContextThemeWrapper) alert.getContext() ).getThemeResId() );
		alert.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		// The clicked button's title is sent, and cancelling the dialog instead sends
		// alertCancelled.
		assertEquals( Arrays.asList( "No" ), sent( "alertButtonClicked" ) );
		assertEquals( 1, sent( "alertCancelled" ).size() );

		plugin.showAlertPrompt( "Name", "Your name?", "name", "Bob", "OK", "Cancel" );
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText) shadowOf( prompt ).getView() ).setText( "Alice" );
		// The positive button sends the edited text, not the default "Bob"; the negative one sends
		// promptCancelled.
		prompt.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		plugin.showAlertPrompt( "Name", "Your name?", "name", "Bob", "OK", "Cancel" );
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		idle();
		assertEquals( Arrays.asList( "Alice" ), sent( "promptFinishedWithText" ) );
		assertEquals( 1, sent( "promptCancelled" ).size() );

		plugin.showAlertPromptWithTwoFields( "Login", "", "user", "a", "password", "", "OK", "Cancel" );
		idle();
		AlertDialog twoFields = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText) ( (LinearLayout) shadowOf( twoFields ).getView() ).getChildAt( 1 ) ).setText( "b" );
		// The two fields' texts are joined with "|||": the first keeps its default "a" and the
		// second was set to "b"; cancelling has its own message.
		twoFields.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		plugin.showAlertPromptWithTwoFields( "Login", "", "user", "a", "password", "", "OK", "Cancel" );
		idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals( Arrays.asList( "Alice", "a|||b" ), sent( "promptFinishedWithText" ) );
		assertEquals( 1, sent( "twoFieldPromptCancelled" ).size() );
	}

	@Test
	public void toastAndProgressDialog()
	{
		plugin.showToast( "Saved", true );
		plugin.showProgressDialog( "Wait", "Loading" );
		idle();
		assertEquals( "Saved", ShadowToast.getTextOfLatestToast() );
		// Passing true gives a short toast.
		assertEquals( Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration() );
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog stays up until hideProgressDialog dismisses it.
		assertTrue( dialog instanceof ProgressDialog && dialog.isShowing() );

		plugin.hideProgressDialog();
		idle();
		assertFalse( dialog.isShowing() );
	}

	@Test
	public void webViewScreenOpensTheUrlWithItsFlags()
	{
		plugin.showWebView( "https://www.example.com/" );
		idle();
		// The first intent is taken before the second call, so the later nextStarted returns the
		// custom one.
		Intent plain = nextStarted();
		plugin.showCustomWebView( "https://www.example.com/help", true, true );
		idle();
		assertEquals( WebViewActivity.class.getName(), plain.getComponent().getClassName() );
		assertEquals( "https://www.example.com/", plain.getStringExtra( "url" ) );

		// The custom screen, opened with both flags true, loads its url with JavaScript on and no
		// title, and ignores the back button.
		WebViewActivity screen = Robolectric.buildActivity( WebViewActivity.class, nextStarted() ).setup().get();
		WebView webView = (WebView) ( (ViewGroup) screen.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( "https://www.example.com/help", shadowOf( webView ).getLastLoadedUrl() );
		assertTrue( webView.getSettings().getJavaScriptEnabled() );
		assertTrue( screen.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		screen.onBackPressed();
		assertFalse( screen.isFinishing() );

		// The plain screen uses its url as its title and closes on back.
		WebViewActivity closable = Robolectric.buildActivity( WebViewActivity.class, plain ).setup().get();
		assertEquals( "https://www.example.com/", closable.getTitle().toString() );
		closable.onBackPressed();
		assertTrue( closable.isFinishing() );
	}

	@Test
	@Config( qualifiers = "hdpi" )
	public void inlineWebViewShowsLoadsTalksAndCloses() throws Exception
	{
		// frames are scaled by the density, 1.5 here
		double density = 1.5;
		plugin.inlineWebViewShow( "https://www.example.com/a", 10, 20, 100, 50 );
		idle();
		FrameLayout content = (FrameLayout) activity.findViewById( android.R.id.content );
		// The inline view is the last child of the content frame and holds the web view as its
		// first child.
		RelativeLayout layout = (RelativeLayout) content.getChildAt( content.getChildCount() - 1 );
		WebView webView = (WebView) layout.getChildAt( 0 );
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// At 1.5, a width of 100 becomes 150 and a top of 20 becomes 30.
		assertEquals( 100 * density, frame.width, 0 );
		assertEquals( 20 * density, frame.topMargin, 0 );
		assertEquals( "https://www.example.com/a", shadowOf( webView ).getLastLoadedUrl() );

		// A finished page load reports its url to the game.
		shadowOf( webView ).getWebViewClient().onPageFinished( webView, "https://www.example.com/a" );
		// The page sees the bridge as UnityBridge; the test holds it as an Object and calls it by
		// reflection, and both sendMessage and call produce the same game message.
		Object bridge = shadowOf( webView ).getJavascriptInterface( "UnityBridge" );
		bridge.getClass().getMethod( "sendMessage", String.class ).invoke( bridge, "hello" );
		bridge.getClass().getMethod( "call", String.class ).invoke( bridge, "world" );
		assertEquals( Arrays.asList( "https://www.example.com/a" ), sent( "webViewDidLoadURL" ) );
		assertEquals( Arrays.asList( "hello", "world" ), sent( "inlineWebViewJSCallback" ) );

		plugin.inlineWebViewSetUrl( "https://www.example.com/b" );
		plugin.inlineWebViewSetFrame( 0, 0, 200, 80 );
		idle();
		assertEquals( "https://www.example.com/b", shadowOf( webView ).getLastLoadedUrl() );
		assertEquals( "https://www.example.com/b", plugin.inlineWebViewGetUrl() );
		// The new height of 80 becomes 120 at this density.
		assertEquals( 80 * density, webView.getLayoutParams().height, 0 );

		// Closing detaches the layout and clears the url, so inlineWebViewGetUrl returns null.
		plugin.inlineWebViewClose();
		idle();
		assertNull( layout.getParent() );
		assertNull( plugin.inlineWebViewGetUrl() );
	}

	@Test
	public void composersAndShareIntentsCarryWhatWasGiven() throws Exception
	{
		File attachment = writeFile( "report.txt" );
		// With the HTML flag set, the type is text/html and the body text keeps only "Hi", without
		// the tags; the attachment travels as a content URI under the provider's photos path.
		plugin.showEmailComposer( "player@example.com", "Hello", "<b>Hi</b>", true, attachment.getPath() );
		idle();
		Intent html = nextStarted().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "text/html", html.getType() );
		assertArrayEquals( new String[] { "player@example.com" }, html.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
		assertEquals( "Hi", html.getCharSequenceExtra( Intent.EXTRA_TEXT ).toString() );
		Uri stream = html.getParcelableExtra( Intent.EXTRA_STREAM );
		assertEquals( "content://com.obvilor.bitcoin.provider/photos/report.txt", stream.toString() );
		// A missing attachment leaves EXTRA_STREAM out, and plain mail uses the type "plain/text".
		plugin.showEmailComposer( "player@example.com", "Plain", "Hi", false, "/no/such/file" );
		idle();
		Intent plain = nextStarted().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "plain/text", plain.getType() );
		assertEquals( "Plain", plain.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertFalse( plain.hasExtra( Intent.EXTRA_STREAM ) );

		// Without telephony, SMS is reported as unavailable and showSMSComposer starts nothing.
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, false );
		assertFalse( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "smsto:5551234567", "Play with me" );
		idle();
		assertNull( nextStarted() );
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		// With telephony, the composer is a SENDTO intent on the given smsto URI with the message
		// as EXTRA_TEXT.
		plugin.showSMSComposer( "smsto:5551234567", "Play with me" );
		idle();
		Intent sms = nextStarted();
		assertEquals( Intent.ACTION_SENDTO, sms.getAction() );
		assertEquals( Uri.parse( "smsto:5551234567" ), sms.getData() );
		assertEquals( "Play with me", sms.getStringExtra( Intent.EXTRA_TEXT ) );

		// Share calls start a chooser: its EXTRA_TITLE is the last title argument, and its
		// EXTRA_INTENT carries the text and the same content URI that the email attachment got.
		plugin.shareWithNativeShareIntent( "Join me", "Invite", "Share via", attachment.getPath() );
		idle();
		Intent text = nextStarted();
		assertEquals( "Share via", text.getStringExtra( Intent.EXTRA_TITLE ) );
		Intent shared = text.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "Join me", shared.getStringExtra( Intent.EXTRA_TEXT ) );
		assertEquals( stream, shared.getParcelableExtra( Intent.EXTRA_STREAM ) );
		plugin.shareImageWithNativeShareIntent( attachment.getPath(), "Share image" );
		idle();
		Intent image = nextStarted().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "image/*", image.getType() );
		assertEquals( stream, image.getParcelableExtra( Intent.EXTRA_STREAM ) );
		plugin.shareFileWithNativeShareIntent( attachment.getPath(), "Share file", "text/plain" );
		idle();
		Intent file = nextStarted().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "text/plain", file.getType() );
		assertEquals( stream, file.getParcelableExtra( Intent.EXTRA_STREAM ) );
	}

	@Test
	public void systemUiFlagsAndDensity()
	{
		View decor = activity.getWindow().getDecorView();
		// Low profile sets exactly that one flag.
		plugin.setSystemUiVisibilityToLowProfile( true );
		idle();
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() );

		// Mode 1 adds immersive sticky, and mode 0 leaves only the three layout flags.
		plugin.enableImmersiveMode( 1 );
		idle();
		assertTrue( ( decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ) != 0 );
		plugin.enableImmersiveMode( 0 );
		idle();
		assertEquals( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility() );

		// The reported density is the display density cut to an int.
		assertEquals( (int) activity.getResources().getDisplayMetrics().density, plugin.getScreenDensity() );
	}

	@Test
	public void playMovieOpensThePlayerWithTheOptions()
	{
		plugin.playMovie( "/sdcard/intro.mp4", Color.BLUE, true, 1, true );
		idle();
		Intent intent = nextStarted();
		assertEquals( P31VideoPlayerActivity.class.getName(), intent.getComponent().getClassName() );

		P31VideoPlayerActivity player = Robolectric.buildActivity( P31VideoPlayerActivity.class, intent ).setup().get();
		FrameLayout layout = (FrameLayout) ( (ViewGroup) player.findViewById( android.R.id.content ) ).getChildAt( 0 );
		// The video view plays the given path and fills its parent's width.
		VideoView video = (VideoView) layout.getChildAt( 0 );
		assertEquals( "/sdcard/intro.mp4", shadowOf( video ).getVideoPath() );
		assertEquals( ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width );
		assertFalse( player.isFinishing() );
		// With these options, a touch-up finishes the player.
		player.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 0, 0, 0 ) );
		assertTrue( player.isFinishing() );
	}

	@Test
	public void textToSpeechSpeaksAndReportsUtterances()
	{
		plugin.initTTS();
		idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The init callback is fired by hand with SUCCESS, and the game is told "1".
		shadowOf( tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
		assertEquals( Arrays.asList( "1" ), sent( "ttsInitialized" ) );

		plugin.speak( "hello", TextToSpeech.QUEUE_FLUSH );
		plugin.playSilence( 200, TextToSpeech.QUEUE_ADD );
		plugin.speak( "world", TextToSpeech.QUEUE_ADD );
		plugin.setPitch( 1.2f );
		plugin.setSpeechRate( 0.8f );
		idle();
		// Only the spoken text is listed, because the silence adds none; the queue mode is the
		// last one used.
		assertEquals( Arrays.asList( "hello", "world" ), shadowOf( tts ).getSpokenTextList() );
		assertEquals( TextToSpeech.QUEUE_ADD, shadowOf( tts ).getQueueMode() );
		// the engine completes each spoken utterance; the silence was id 1
		assertEquals( Arrays.asList( "0", "2" ), sent( "ttsUtteranceCompleted" ) );

		// stop stops the engine, and teardownTTS later shuts it down.
		plugin.stop();
		idle();
		assertTrue( shadowOf( tts ).isStopped() );
		plugin.teardownTTS();
		idle();
		assertTrue( shadowOf( tts ).isShutdown() );
	}

	private Dialog reviewDialogButtonClick( int button )
	{
		// The review prompt is a dialog whose content's first child is a row of buttons; this
		// clicks one by index and idles so that its message reaches the game.
		Dialog dialog = ShadowDialog.getLatestDialog();
		LinearLayout buttons = (LinearLayout) ( (ViewGroup) dialog.findViewById( android.R.id.content ) ).getChildAt( 0 );
		buttons.getChildAt( button ).performClick();
		idle();
		return dialog;
	}

	@Test
	public void askForReviewCountsCallsAndHonoursTheButtons()
	{
		plugin.askForReviewSetButtonTitles( "Later", "Never", "Rate" );
		// the second call, with no hours to wait, shows the prompt; the third is within the hour
		assertFalse( plugin.askForReview( 2, 0, 1, "Enjoying it?", "Rate us" ) );
		assertTrue( plugin.askForReview( 2, 0, 1, "Enjoying it?", "Rate us" ) );
		idle();
		// Button 3 dismisses the dialog and asks to be reminded later; the next call within the
		// hour returns false.
		Dialog dialog = reviewDialogButtonClick( 3 );
		assertFalse( dialog.isShowing() );
		assertEquals( 1, sent( "askForReviewRemindMeLater" ).size() );
		assertFalse( plugin.askForReview( 2, 0, 1, "Enjoying it?", "Rate us" ) );

		plugin.askForReviewNow( "Enjoying it?", "Rate us" );
		idle();
		// Button 4 asks never to be asked again, after which even a call with all zeros returns
		// false.
		reviewDialogButtonClick( 4 );
		assertEquals( 1, sent( "askForReviewDontAskAgain" ).size() );
		assertFalse( plugin.askForReview( 0, 0, 0, "Enjoying it?", "Rate us" ) );

		// The reset clears that state, so a call with a count of 1 shows the prompt at once.
		plugin.resetAskForReview();
		assertTrue( plugin.askForReview( 1, 0, 0, "Enjoying it?", "Rate us" ) );
		idle();
		// Button 2 opens the store's details page for the app's package.
		reviewDialogButtonClick( 2 );
		assertEquals( 1, sent( "askForReviewWillOpenMarket" ).size() );
		assertEquals( Uri.parse( "market://details?id=com.obvilor.bitcoin" ), nextStarted().getData() );

		plugin.isAmazonAppStore = true;
		plugin.openReviewPageInPlayStore();
		idle();
		assertEquals( Uri.parse( "amzn://apps/android?p=com.obvilor.bitcoin" ), nextStarted().getData() );
	}
}
