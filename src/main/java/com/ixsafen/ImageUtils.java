/*
 * Saves a bitmap as a JPEG in the shared pictures collection. It creates the media store row
 * first, then streams the compressed pixels into it.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;

public class ImageUtils
{
	/**
	 * Inserts the image into the media store in the given album and writes its pixels as JPEG.
	 * Returns the new Uri, or null on failure.
	 */
	public static Uri insertImageIntoGallery( ContentResolver cr, Bitmap source, String albumName, String description )
	{
		// The title is image_ followed by the time in milliseconds, and the display name adds
		// .jpg.
		String title = "image_" + System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put( MediaStore.Images.Media.TITLE, title );
		values.put( MediaStore.Images.Media.DISPLAY_NAME, title + ".jpg" );
		values.put( MediaStore.Images.Media.DESCRIPTION, description );
		values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
		values.put( MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() );
		// From Android Q on, the album is given as a relative path under Pictures; before that,
		// the full file path goes into DATA.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			values.put( MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + albumName );
		else
			values.put( MediaStore.Images.Media.DATA, new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), albumName + "/" + title + ".jpg" ).getAbsolutePath() );

		Uri url = null;
		try
		{
			url = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			OutputStream out = cr.openOutputStream( url );
			try
			{
				source.compress( Bitmap.CompressFormat.JPEG, 90, out );
			}
			finally
			{
				out.close();
			}
		}
		catch( Exception e )
		{
			Log.e( EtceteraPluginBase.TAG, "failed to insert image into the gallery: " + e.getMessage() );
			// A row that was inserted but not filled is deleted, so the gallery keeps no empty
			// entry.
			if( url != null )
				cr.delete( url, null, null );
			url = null;
		}

		return url;
	}
}
