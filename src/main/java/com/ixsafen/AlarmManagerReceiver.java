/*
 * Turns an alarm broadcast's extras into a posted notification. It may first cancel an earlier
 * notification, then builds a tap intent back to the activity named in contextClassName, applies
 * the optional icon, color, group, sound and vibration extras, and posts under requestCode. A
 * broadcast without extras posts nothing.
 */
package com.ixsafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Receives the alarm set by EtceteraPlugin.scheduleNotification and posts its notification under
 * the id requestCode. Tapping it starts contextClassName with the extra notificationData, which
 * checkForNotifications reads.
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Bundle extras = intent.getExtras();
		if( extras == null )
			return;

		NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		// A missing requestCode reads as 0, so all such notifications share id 0 and replace one
		// another; the same code also keys the PendingIntent.
		int requestCode = extras.getInt( "requestCode" );

		// Cancelling first lets one alarm take the place of an earlier notification shown under
		// another id.
		if( extras.containsKey( "cancelsNotificationId" ) )
			nm.cancel( extras.getInt( "cancelsNotificationId" ) );

		// the tap opens the activity that scheduled the notification with its extra data
		Intent tapIntent = new Intent();
		tapIntent.setClassName( context, extras.getString( "contextClassName" ) );
		tapIntent.putExtra( "notificationData", extras.getString( "extraData" ) );
		tapIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// FLAG_UPDATE_CURRENT keeps one PendingIntent per requestCode but refreshes its extras, so
		// a later alarm with the same code carries its own notificationData.
		PendingIntent contentIntent = PendingIntent.getActivity( context, requestCode, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( context )
				.setContentTitle( extras.getString( "title" ) )
				.setContentText( extras.getString( "subtitle" ) )
				.setTicker( extras.getString( "tickerText" ) )
				.setSmallIcon( getDrawableId( context, extras.getString( "smallIcon" ) ) )
				.setContentIntent( contentIntent )
				.setAutoCancel( true );

		if( extras.containsKey( "largeIcon" ) )
			builder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), getDrawableId( context, extras.getString( "largeIcon" ) ) ) );

		if( extras.containsKey( "color" ) )
			builder.setColor( extras.getInt( "color" ) );

		if( extras.containsKey( "groupKey" ) )
			builder.setGroup( extras.getString( "groupKey" ) ).setGroupSummary( extras.getBoolean( "isGroupSummary" ) );

		// Only exactly 1 turns sound on, and the same holds for vibrate below; an absent key reads
		// as 0.
		if( extras.getInt( "sound" ) == 1 )
		{
			String soundUri = extras.getString( "soundUri" );
			// An empty or missing soundUri falls back to the default notification sound.
			builder.setSound( soundUri != null && soundUri.length() > 0 ? Uri.parse( soundUri ) : RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) );
		}

		if( extras.getInt( "vibrate" ) == 1 )
			builder.setDefaults( Notification.DEFAULT_VIBRATE );

		Log.i( EtceteraPluginBase.TAG, "posting notification with id: " + requestCode );
		nm.notify( requestCode, builder.build() );
	}


	/**
	 * A drawable resource of the app by name, or the app's icon when there is none of that name.
	 */
	private int getDrawableId( Context context, String name )
	{
		int id = name == null ? 0 : context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
		// getIdentifier gives 0 for an unknown name, so smallIcon "bonus" with no such drawable
		// yields the app's icon; a null name skips the lookup.
		return id != 0 ? id : context.getApplicationInfo().icon;
	}
}
