package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Invisible screen that starts the system camera, video recorder or photo picker for a result
 * (extra type: camera, video or album) and hands the result to EtceteraPlugin.
 */
public class EtceteraProxyActivity extends Activity
{
	private static final int REQUEST_CODE = 31;
	private String _type;
	private File _file;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();
		_type = extras.getString( "type" );

		Intent intent;
		if( "camera".equals( _type ) )
		{
			// in the cache dir, like the video: sharing the photo then copies it into photos/
			_file = new File( getCacheDir(), extras.getString( "filename" ) + ".jpg" );
			intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, getProviderUri( _file ) );
			intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		}
		else if( "video".equals( _type ) )
		{
			_file = new File( extras.getString( "path" ) );
			intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, getProviderUri( _file ) );
			intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		}
		else
		{
			intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
			intent.setType( "image/*" );
		}

		startActivityForResult( intent, REQUEST_CODE );
	}


	private Uri getProviderUri( File file )
	{
		return FileProvider.getUriForFile( this, getPackageName() + ".provider", file );
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		boolean ok = resultCode == RESULT_OK;
		EtceteraPlugin plugin = EtceteraPlugin.instance();

		if( "camera".equals( _type ) )
		{
			if( ok && getIntent().getBooleanExtra( "insertIntoMediaStore", false ) )
			{
				// announce the photo to the gallery
				EtceteraPlugin.P31MediaScanner client = plugin.new P31MediaScanner( _file );
				MediaScannerConnection scanner = new MediaScannerConnection( getApplicationContext(), client );
				client.setScanner( scanner );
				scanner.connect();
			}
			plugin.cameraPhotoTaken( ok ? _file.getAbsolutePath() : null );
		}
		else if( "video".equals( _type ) )
		{
			plugin.videoTaken( ok ? _file.getAbsolutePath() : null );
		}
		else if( !ok || data == null || data.getData() == null )
		{
			plugin.photoAlbumItemChosen( null );
		}
		else
		{
			albumItemChosen( plugin, data.getData() );
		}

		finish();
	}


	/**
	 * A local file goes straight on; a content image without a file and a remote image are first
	 * written to a file in the cache dir.
	 */
	private void albumItemChosen( EtceteraPlugin plugin, Uri uri )
	{
		Log.i( EtceteraPluginBase.TAG, "picked image: " + uri );
		File destination = new File( getCacheDir(), "picked_image_download" );
		String scheme = uri.getScheme();

		if( "http".equals( scheme ) || "https".equals( scheme ) )
		{
			plugin.photoAlbumChoseRemoteImage( uri.toString(), destination );
			return;
		}

		String path = "file".equals( scheme ) ? uri.getPath() : getDataColumn( uri );
		if( path != null && new File( path ).exists() )
			plugin.photoAlbumItemChosen( path );
		else
			plugin.photoAlbumChosePicassaImage( uri, destination );
	}


	private String getDataColumn( Uri uri )
	{
		try
		{
			Cursor cursor = getContentResolver().query( uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
			if( cursor == null )
				return null;
			try
			{
				return cursor.moveToFirst() ? cursor.getString( 0 ) : null;
			}
			finally
			{
				cursor.close();
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}
}
