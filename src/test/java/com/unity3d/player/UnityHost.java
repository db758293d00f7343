package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ixsafen.EtceteraUnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests need of the Unity host: the game's activity (the launcher), the messages sent to the game, and time
 * for the main looper.
 */
public class UnityHost
{
	public static ActivityController<EtceteraUnityPlayerActivity> start( Class<?>... singletons ) throws Exception
	{
		// the plug-ins' singletons outlive a test's activity: start each test with new ones
		for( Class<?> owner : singletons )
		{
			for( String name : new String[] { "_instance", "instance" } )
			{
				try
				{
					Field field = owner.getDeclaredField( name );
					field.setAccessible( true );
					field.set( null, null );
				}
				catch( NoSuchFieldException e )
				{
				}
			}
		}
		// each test's app has a new data dir: FileProvider must not keep the last test's paths
		Field paths = FileProvider.class.getDeclaredField( "sCache" );
		paths.setAccessible( true );
		( (Map<?, ?>) paths.get( null ) ).clear();
		return Robolectric.buildActivity( EtceteraUnityPlayerActivity.class ).setup();
	}

	/** the parameters of the messages sent to the game under this method name, in order */
	public static List<String> sent( String method )
	{
		List<String> parameters = new ArrayList<String>();
		String marker = "." + method + "(";
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
		{
			int at = item.msg.indexOf( marker );
			if( at >= 0 )
				parameters.add( item.msg.substring( at + marker.length(), item.msg.length() - 1 ) );
		}
		return parameters;
	}

	public static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** idles the main looper until the condition holds, for ten seconds at most */
	public static boolean idleUntil( BooleanSupplier condition ) throws InterruptedException
	{
		for( int i = 0; i < 500; i++ )
		{
			idle();
			if( condition.getAsBoolean() )
				return true;
			Thread.sleep( 20 );
		}
		return false;
	}
}
