/*
 * Tests the plug-in's media features under Robolectric: photo and video capture, album picks,
 * image file edits, contacts loading and inline camera capture. Requests that need a system screen
 * go through a proxy activity. The helpers find the proxy that the plug-in started, check the
 * action it asked the system for and answer it with a result. The test then checks the messages
 * that the plug-in sent to the game.
 */
package com.ixsafen;

import static com.unity3d.player.UnityHost.idle;
import static com.unity3d.player.UnityHost.idleUntil;
import static com.unity3d.player.UnityHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import example.newsserver.NewsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EtceteraMediaTest
{
	private UnityPlayerActivity activity;
	private EtceteraPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		// The host starts with the plug-in base and camera helper classes, and instance() returns
		// the plug-in the tests drive; idle lets the work posted during start-up finish before
		// each test.
		activity = UnityHost.start( EtceteraPluginBase.class, CameraHelper.class ).get();
		plugin = EtceteraPlugin.instance();
		idle();
	}

	/** starts the proxy screen the plug-in asked for and returns what it asked the system for */
	private Activity startProxy( String expectedAction )
	{
		// The plug-in starts the proxy from posted work, so idle must run first or there is no
		// started activity to read.
		idle();
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( EtceteraProxyActivity.class.getName(), intent.getComponent().getClassName() );
		Activity proxy = Robolectric.buildActivity( EtceteraProxyActivity.class, intent ).setup().get();
		assertEquals( expectedAction, shadowOf( proxy ).peekNextStartedActivityForResult().intent.getAction() );
		return proxy;
	}

	private Intent systemRequest( Activity proxy )
	{
		// Peeks without removing the request, so answer can still take it later.
		return shadowOf( proxy ).peekNextStartedActivityForResult().intent;
	}

	private static void answer( Activity proxy, int resultCode, Intent data )
	{
		// Takes the proxy's pending request and answers it with the given result; the proxy must
		// be finishing afterwards, and idle lets the result travel on to the game.
		shadowOf( proxy ).receiveResult( shadowOf( proxy ).getNextStartedActivityForResult().intent, resultCode, data );
		assertTrue( proxy.isFinishing() );
		idle();
	}

	private File writeImage( File file, int width, int height ) throws Exception
	{
		file.getParentFile().mkdirs();
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			// The bitmap is blank; only its size matters to the tests.
			Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.JPEG, 90, out );
		}
		return file;
	}

	@Test
	public void cameraPhotoComesBackRotatedOrCancelled() throws Exception
	{
		plugin.promptToTakePhoto( "snap.jpg", false, true );
		Activity proxy = startProxy( MediaStore.ACTION_IMAGE_CAPTURE );
		Uri output = systemRequest( proxy ).getParcelableExtra( MediaStore.EXTRA_OUTPUT );
		// The camera is told to write through a content URI for the cache file of the requested
		// name, which the test then writes itself as if it were the camera.
		assertEquals( "content://com.obvilor.bitcoin.provider/cache/snap.jpg", output.toString() );

		// the camera writes a 40x20 photo taken on its side
		File photo = writeImage( new File( activity.getCacheDir(), "snap.jpg" ), 40, 20 );
		ExifInterface exif = new ExifInterface( photo.getPath() );
		exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( ExifInterface.ORIENTATION_ROTATE_90 ) );
		exif.saveAttributes();
		answer( proxy, Activity.RESULT_OK, null );
		assertEquals( Arrays.asList( photo.getPath() ), sent( "photoChooserSucceeded" ) );
		// With the 90-degree orientation tag, the 40x20 file is reported as 20 wide and 40 high.
		assertEquals( "20,40", plugin.getImageSizeAtPath( photo.getPath() ) );

		// sharing the photo shares a copy of it and leaves the photo as it was
		byte[] taken = Files.readAllBytes( photo.toPath() );
		plugin.shareImageWithNativeShareIntent( photo.getPath(), "Share" );
		idle();
		// The share starts a chooser whose EXTRA_INTENT carries the stream URI; reading through it
		// gives back the bytes of the shared copy.
		Uri stream = shadowOf( activity ).getNextStartedActivity().<Intent>getParcelableExtra( Intent.EXTRA_INTENT ).getParcelableExtra( Intent.EXTRA_STREAM );
		try( InputStream in = activity.getContentResolver().openInputStream( stream ) )
		{
			assertArrayEquals( taken, in.readAllBytes() );
		}
		assertArrayEquals( taken, Files.readAllBytes( photo.toPath() ) );

		plugin.promptToTakePhoto( "snap.jpg", true, false );
		// A cancelled capture is reported under its own message.
		answer( startProxy( MediaStore.ACTION_IMAGE_CAPTURE ), Activity.RESULT_CANCELED, null );
		assertEquals( 1, sent( "photoChooserCancelled" ).size() );
	}

	@Test
	public void videoRecordingGoesToTheCacheDir() throws Exception
	{
		plugin.promptToTakeVideo( "clip.mp4" );
		Activity proxy = startProxy( MediaStore.ACTION_VIDEO_CAPTURE );
		// The requested .mp4 name is recorded as clip.3gp in the cache directory, and the success
		// message carries that path.
		assertEquals( "content://com.obvilor.bitcoin.provider/cache/clip.3gp", systemRequest( proxy ).getParcelableExtra( MediaStore.EXTRA_OUTPUT ).toString() );
		answer( proxy, Activity.RESULT_OK, null );
		assertEquals( Arrays.asList( new File( activity.getCacheDir(), "clip.3gp" ).getPath() ), sent( "videoRecordingSucceeded" ) );

		// A name with no extension is accepted as well; this capture is cancelled.
		plugin.promptToTakeVideo( "clip" );
		answer( startProxy( MediaStore.ACTION_VIDEO_CAPTURE ), Activity.RESULT_CANCELED, null );
		assertEquals( 1, sent( "videoRecordingCancelled" ).size() );
	}

	@Test
	public void albumPicksAreCopiedIntoTheCacheDir() throws Exception
	{
		// A local file picked from the album is copied byte for byte into the cache directory
		// under the requested name.
		File picked = writeImage( new File( activity.getFilesDir(), "gallery/beach.jpg" ), 8, 8 );
		File copy = new File( activity.getCacheDir(), "pick.jpg" );
		plugin.promptForPictureFromAlbum( "pick.jpg" );
		answer( startProxy( Intent.ACTION_PICK ), Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picked ) ) );
		assertEquals( Arrays.asList( copy.getPath() ), sent( "albumChooserSucceeded" ) );
		assertArrayEquals( Files.readAllBytes( picked.toPath() ), Files.readAllBytes( copy.toPath() ) );

		// a remote pick is fetched to disk first
		NewsServer.start();
		// The server's port is read from the news.server.port system property after start; the
		// image served at this path is expected to measure 64x32.
		Uri remote = Uri.parse( "http://127.0.0.1:" + System.getProperty( "news.server.port" ) + "/media/promo.png" );
		plugin.promptForPictureFromAlbum( "remote.png" );
		answer( startProxy( Intent.ACTION_PICK ), Activity.RESULT_OK, new Intent().setData( remote ) );
		// Fetching the remote pick runs off the main thread, so the test waits until a second
		// success message arrives; that message carries the saved file's path.
		assertTrue( idleUntil( () -> sent( "albumChooserSucceeded" ).size() == 2 ) );
		assertEquals( "64,32", plugin.getImageSizeAtPath( sent( "albumChooserSucceeded" ).get( 1 ) ) );

		plugin.promptForPictureFromAlbum( "none.jpg" );
		answer( startProxy( Intent.ACTION_PICK ), Activity.RESULT_CANCELED, null );
		assertEquals( 1, sent( "albumChooserCancelled" ).size() );
	}

	@Test
	public void imageFilesAreResizedScaledMeasuredAndSaved() throws Exception
	{
		String path = writeImage( new File( activity.getCacheDir(), "art.jpg" ), 100, 80 ).getPath();
		// Resizing to 50x50 ignores the 100x80 shape; scaling by 0.5 then halves each side, giving
		// 25x25.
		assertTrue( plugin.resizeImageAtPath( path, 50, 50 ) );
		assertEquals( "50,50", plugin.getImageSizeAtPath( path ) );
		plugin.scaleImageAtPath( path, 0.5f );
		assertEquals( "25,25", plugin.getImageSizeAtPath( path ) );
		// A missing file makes resize return false, and its size reads "0,0".
		assertFalse( plugin.resizeImageAtPath( "/no/such.png", 5, 5 ) );
		// a file that is no image is left as it was
		File notAnImage = new File( activity.getCacheDir(), "notes.png" );
		Files.write( notAnImage.toPath(), "not an image".getBytes() );
		assertFalse( plugin.resizeImageAtPath( notAnImage.getPath(), 5, 5 ) );
		assertEquals( "not an image", new String( Files.readAllBytes( notAnImage.toPath() ) ) );
		assertEquals( "0,0", plugin.getImageSizeAtPath( "/no/such.png" ) );

		// Saving to the gallery inserts one row into the external images table; with an empty
		// second argument the test expects the relative path "Pictures/cache".
		assertTrue( plugin.saveImageToGallery( path, "" ) );
		ShadowContentResolver.InsertStatement insert = shadowOf( activity.getContentResolver() ).getInsertStatements().get( 0 );
		assertEquals( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri() );
		assertEquals( "Pictures/cache", insert.getContentValues().getAsString( MediaStore.Images.Media.RELATIVE_PATH ) );
	}

	/** the device's contacts, as the contacts provider serves them */
	public static class ContactsProvider extends ContentProvider
	{
		/**
		 * Each row is id, name, email and phone; a null means that person has none, so Bob has no
		 * email and Cid no phone.
		 */
		private static final String[][] PEOPLE = { { "1", "Ann", "ann@example.com", "555-0001" }, { "2", "Bob", null, "555-0002" }, { "3", "Cid", "cid@example.com", null } };

		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] args, String sortOrder )
		{
			// The cursor's columns are whatever projection the caller asked for; each row fills
			// them in that order.
			MatrixCursor cursor = new MatrixCursor( projection );
			for( String[] person : PEOPLE )
			{
				// The "/contacts" path lists each person's id and name. Other paths look up one
				// person by the id in args[0] and return the email column for paths ending in
				// "emails" and the phone column otherwise, with no row when that value is null.
				if( uri.getPath().equals( "/contacts" ) )
					cursor.addRow( new Object[] { person[0], person[1] } );
				else if( person[0].equals( args[0] ) && person[uri.getPath().endsWith( "emails" ) ? 2 : 3] != null )
					cursor.addRow( new Object[] { person[uri.getPath().endsWith( "emails" ) ? 2 : 3] } );
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType( Uri uri ) { return null; }
		@Override public Uri insert( Uri uri, ContentValues values ) { return null; }
		@Override public int delete( Uri uri, String selection, String[] args ) { return 0; }
		@Override public int update( Uri uri, ContentValues values, String selection, String[] args ) { return 0; }
	}

	@Test
	public void contactsAreLoadedInOrderWithTheirDetails() throws Exception
	{
		// Registers the provider under the contacts authority so the plug-in's queries reach it.
		Robolectric.setupContentProvider( ContactsProvider.class, "com.android.contacts" );
		// The expected result holds Bob and Cid only, so this call starts after the first contact;
		// each entry pairs the name with its email and phone lists, which are empty where the
		// provider had null.
		plugin.loadContacts( 1, 5 );
		assertTrue( idleUntil( () -> sent( "contactsLoaded" ).size() == 1 ) );
		assertEquals( "[{\"name\":\"Bob\",\"emails\":[],\"phoneNumbers\":[\"555-0002\"]},{\"name\":\"Cid\",\"emails\":[\"cid@example.com\"],\"phoneNumbers\":[]}]", sent( "contactsLoaded" ).get( 0 ) );
	}

	@Test
	public void inlineCameraCaptureRecordsIntoTheFrame() throws Exception
	{
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 keeps the default info and camera 1 faces front; only camera 1 gets a
		// low-quality profile, 640x480.
		ShadowCamera.addCameraInfo( 0, new Camera.CameraInfo() );
		ShadowCamera.addCameraInfo( 1, front );
		ShadowCamcorderProfile.addProfile( 1, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile( 30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1 ) );

		// Started with true, the capture is expected below to open camera 1, the front one, inside
		// a 320x240 frame at 10,20.
		plugin.startCameraCapture( true, 10, 20, 320, 240, CamcorderProfile.QUALITY_LOW );
		idle();
		FrameLayout content = (FrameLayout) activity.findViewById( android.R.id.content );
		int children = content.getChildCount();
		// The capture view is the last child added to the content frame, and its first child is
		// the preview.
		TextureView preview = (TextureView) ( (RelativeLayout) content.getChildAt( children - 1 ) ).getChildAt( 0 );
		// The surface is announced by hand with the preview's size; after that the test finds
		// camera 1 opened.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable( null, 320, 240 );
		idle();
		assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		// The frame is applied as given, without scaling: width 320 and top margin 20.
		assertEquals( 320, frame.width );
		assertEquals( 20, frame.topMargin );

		// The new frame takes effect on the next start; starting while capture runs reuses the
		// same preview, so the content frame keeps its child count.
		plugin.cameraCaptureSetFrame( 0, 0, 500, 300 );
		plugin.startCameraCapture( false, 0, 0, 10, 10, CamcorderProfile.QUALITY_LOW );
		idle();
		assertEquals( 500, preview.getLayoutParams().width );
		// the 640x480 video keeps its shape in the 500x300 view
		float[] transform = new float[9];
		preview.getTransform( null ).getValues( transform );
		// 640/500 gives 1.28 across and 480/300 gives 1.6 down.
		assertEquals( 1.28f, transform[Matrix.MSCALE_X], 0.001f );
		assertEquals( 1.6f, transform[Matrix.MSCALE_Y], 0.001f );
		assertEquals( children, content.getChildCount() );

		// Stopping removes the capture view and reports the recorded file, camera_capture.mp4 in
		// the cache directory.
		plugin.stopCameraCapture();
		idle();
		assertEquals( children - 1, content.getChildCount() );
		assertEquals( Arrays.asList( new File( activity.getCacheDir(), "camera_capture.mp4" ).getPath() ), sent( "videoRecordingSucceeded" ) );
	}
}
