package com.ixsafen;

import static com.unity3d.player.UnityHost.idle;
import static com.unity3d.player.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EtceteraPluginTest
{
	private ActivityController<UnityPlayerActivity> host;
	private UnityPlayerActivity activity;
	private EtceteraPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		host = UnityHost.start( EtceteraPluginBase.class );
		activity = host.get();
		plugin = EtceteraPlugin.instance();
		idle();
	}

	@Test
	public void foregroundStateDecidesWhetherNotificationDataReachesTheGame()
	{
		assertNotNull( activity.getFragmentManager().findFragmentByTag( EtceteraPluginBase.TAG ) );

		Intent intent = new Intent().putExtra( "notificationData", "level=3" );
		EtceteraPlugin.onNewIntent( intent );
		// the fragment has been resumed with the activity, so the app is in the foreground
		plugin.checkForNotifications();
		assertEquals( Arrays.asList( "level=3" ), sent( "notificationReceived" ) );

		host.pause();
		plugin.checkForNotifications();
		assertEquals( 1, sent( "notificationReceived" ).size() );
	}
}
