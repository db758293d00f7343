package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shared plumbing: Activity lookup and Unity messaging by reflection, the same way as
 * com.ixsafen.ads.FlurryAdsBase.
 */
public class EtceteraPluginBase
{
	public static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "EtceteraAndroidManager";
	/**
	 * Read only when UnityPlayer.currentActivity cannot be looked up, so a host running outside
	 * Unity must assign it.
	 */
	public static Activity _activity;

	private static EtceteraPlugin _instance;

	// Cached reflection mojo
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;


	/**
	 * Lazy singleton with no locking. The first call builds EtceteraPlugin, whose constructor
	 * attaches the EtceteraFragment.
	 */
	public static EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();
		return _instance;
	}


	public EtceteraPluginBase()
	{
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( Exception e )
		{
			Log.i( TAG, "could not find UnityPlayer: " + e.getMessage() );
		}
	}


	/**
	 * Gets the current Activity. Returns the UnityPlayer's currentActivity when it can be read and otherwise the manually set _activity
	 */
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				Activity activity = (Activity) _unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );

				return activity;
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}

		return _activity;
	}


	/**
	 * true while there is an Activity that is not finishing
	 */
	protected boolean isActivityAlive()
	{
		Activity activity = getActivity();
		return activity != null && !activity.isFinishing();
	}


	/**
	 * convenience method to wrap UnityPlayer.UnitySendMessage. If UnityPlayer is not available, shows a Toast and prints it to logCat instead.
	 */
	public void UnitySendMessage( String methodName, String parameter )
	{
		if( parameter == null )
			parameter = "";

		if( _unitySendMessageMethod != null )
		{
			try
			{
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, methodName, parameter );
			}
			catch( Exception e )
			{
				Log.i( TAG, "could not call UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + methodName + "\n" + parameter, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + methodName + ", " + parameter );
		}
	}


	/**
	 * runs the Runnable on the UI thread inside a try/catch block.
	 */
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		getActivity().runOnUiThread( new Runnable() {
			public void run() {
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
}
