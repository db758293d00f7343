// Stand-in for GCM's com.google.android.gms.gcm.GcmListenerService (play-services-gcm is not
// served): a plain Service; GCM's delivery of a push message is a call of onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
	public void onMessageReceived( String from, Bundle data )
	{
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
