/*
 * Turns each incoming push message into one system notification: onMessageReceived pulls title,
 * body and campaign id from the message bundle and passes them to sendNotification. That method
 * builds a tap intent that relaunches the app with the campaign id as an extra. The small icon is
 * read from a meta-data entry on this service's own manifest declaration. The notification is
 * skipped when that entry is negative or the service's info cannot be found.
 */
package com.obvilor.noodlenews.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {
    @SuppressWarnings("unused")
	private static final String TAG = "GCMListenerService";

	@Override
    public void onMessageReceived(String from, Bundle data) {
        // Missing keys give null, and the nulls are passed on as they are, so the notification may
        // lack a title or text and the launch intent may carry a null campaign id.
        String title            = data.getString("title");
        String body            	= data.getString("body");
        String campaignId       = data.getString("campaign_id");

        sendNotification(title, body, campaignId);
    }

    private static final String NOTIFICATION_META_DATA = "com.obvilor.noodlenews.gcm.small_notification_icon";

    private void sendNotification(String title, String body, String campaignId) {
    	// SINGLE_TOP reuses the launcher activity if it is already on top, so the campaign id may
    	// reach it through a new intent rather than a fresh start.
    	Intent intent = getPackageManager()
    		.getLaunchIntentForPackage(getPackageName())
    		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
    		.putExtra("notification_campaign_id", campaignId);
        // FLAG_ONE_SHOT lets this pending intent fire only once; FLAG_UPDATE_CURRENT gives an
        // earlier, untapped one this message's campaign id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
	        // getClass() looks up the manifest entry of the class actually running, so a subclass
	        // declared in the manifest reads its own meta-data.
	        ComponentName className = new ComponentName(this, getClass());
	        PackageManager packageManager = getPackageManager();
	        Bundle bundle = packageManager.getServiceInfo(className, PackageManager.GET_META_DATA).metaData;
	        // Bundle.getInt yields 0 when the key is absent, so only an explicitly negative value
	        // suppresses the notification.
	        int smallIcon = bundle.getInt(NOTIFICATION_META_DATA);
	        if (smallIcon < 0)
	        	return;
	        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        NotificationCompat.Builder notificationBuilder =
	                new NotificationCompat.Builder(this)
	                        .setAutoCancel(true)
	                        .setSmallIcon(smallIcon)
	                        .setContentTitle(title)
	                        .setContentText(body)
	                        .setSound(defaultSoundUri)
	                        .setContentIntent(pendingIntent)
	        ;
	        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        // A fixed notification id of 0 means each new message replaces the previous
	        // notification instead of adding another.
	        notificationManager.notify(0, notificationBuilder.build());
		}
        catch (PackageManager.NameNotFoundException e) {
        	// nothing to do no notifications for you!!!
		}
    }
}
