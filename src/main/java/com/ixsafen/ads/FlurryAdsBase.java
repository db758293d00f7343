package com.ixsafen.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared plumbing: Activity lookup, Unity messaging by reflection, and the PopupWindow that hosts
 * the banner view group.
 */
public class FlurryAdsBase
{
	public static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "FlurryAndroidManager";
	/**
	 * Read only when UnityPlayer.currentActivity cannot be looked up, so a host running outside
	 * Unity must assign it.
	 */
	public static Activity _activity;
	public ViewGroup _viewGroup;
	
	private int _bannerGravity;
	private static FlurryAds _instance;
	private PopupWindow _popupWindow;
	
	// Cached reflection mojo
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;
	

	/**
	 * Lazy singleton with no locking. The first call builds FlurryAds, whose constructor starts
	 * the advertising-id check.
	 */
	public static FlurryAds instance()
	{
		if( _instance == null )
			_instance = new FlurryAds();
		return _instance;
	}

	
	/**
	 * Reflection keeps Unity classes out of the build. On any failure the cached members stay
	 * null: getActivity falls back to _activity and UnitySendMessage shows a Toast instead.
	 */
	public FlurryAdsBase()
	{
		try
		{
			// The lookups run in order, so a missing field also leaves the method null.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( FlurryAdsBase.TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( FlurryAdsBase.TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( FlurryAdsBase.TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
	
	/**
	 * Gets the current Activity. Returns the UnityPlayer's currentActivity when it can be read and otherwise the manually set _activity
	 */
	protected Activity getActivity()
	{
		Activity activity = null;
		
		// ugly reflection stuff to automatically get the currentActivity without the need for an init() method call
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the object passed to get is ignored. A null result
				// is returned as is and never falls back to _activity.
				activity = (Activity) _unityPlayerActivityField.get( _unityPlayerClass );
				
				// just in case the OS kills our app
				if( activity == null )
					Log.e( FlurryAdsBase.TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );

				return activity;
			}
			catch( Exception e )
			{
				Log.i( FlurryAdsBase.TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// not in Unity (or the lookup failed) so use the manually assigned value
		return _activity;
	}
	
	
	/**
	 * convenience method to wrap UnityPlayer.UnitySendMessage. If UnityPlayer is not available, shows a Toast and prints it to logCat instead.
	 * @param methodName
	 * @param parameter
	 */
	public void UnitySendMessage( String methodName, String parameter )
	{
		// Unity always receives a string, and a null becomes "".
		if( parameter == null )
			parameter = "";

		if ( _unitySendMessageMethod != null )
		{
			try
			{
				// Static method, so the receiver is null. The target object is always
				// MANAGER_NAME.
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, methodName, parameter != null ? parameter : "" );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( FlurryAdsBase.TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( FlurryAdsBase.TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( FlurryAdsBase.TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Outside Unity every message appears as a long Toast plus a log line.
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + methodName + "\n" + parameter, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + methodName + ", " + parameter );
		}
	}

	
	/**
	 * Used only to build log text. Any code not listed gives "Unknown error".
	 */
	public String errorMessageForCode( int errorCode )
	{
		String errorMessage = "";
		
	    switch( errorCode )
		{
			case 1:
				errorMessage = "No network connectivity";
				break;
			case 2:
				errorMessage = "Missing ad controller";
				break;
			case 3:
				errorMessage = "No context";
				break;
			case 4:
				errorMessage = "Invalid ad unit";
				break;
			case 17:
				errorMessage = "Ad not ready";
				break;
			case 18:
				errorMessage = "Wrong orientation";
				break;
			case 19:
				errorMessage = "No view group";
				break;
			case 20:
				errorMessage = "Ad was unfilled";
				break;
			case 21:
				errorMessage = "Incorrect class for ad space";
				break;
			case 22:
				errorMessage = "Device locked";
				break;
			default:
				errorMessage = "Unknown error";
				break;
		}
	    
	    return errorMessage;
	}
	

	/**
	 * converts JSON to Map<String,String>
	 */
	protected Map<String,String> fromJSON( final String userInfoJSON )
	{
		// Returns null, not an empty map, for null or empty input or unparsable JSON. A key whose
		// value cannot be read as a string is skipped and the rest are kept.
		if( userInfoJSON == null || userInfoJSON.length() == 0 )
			return null;

		Map<String,String> userInfo = new HashMap<String,String>();
		JSONObject json;
		try
		{
			json = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}
		
		@SuppressWarnings("unchecked")
		Iterator<String> it = (Iterator<String>)json.keys();
			    while( it.hasNext() )
			    {
				    String key = it.next();
		            try
		            {
		            	userInfo.put( key, json.getString( key ) );
		            }
		            catch( JSONException e )
		            {
		            	Log.i( TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
		                continue;
		            }
		    }
			
		return userInfo;
	}
	

	
	//*******************************************************************
	// Banner handling
	//*******************************************************************
	
	protected void setGravity( int alignment )
	{
		_bannerGravity = getGravityForAlignment( alignment );	
	}
	
	
	/**
	 * 0 is bottom and 1 is top, both centred horizontally. Any other value gives NO_GRAVITY.
	 */
	protected int getGravityForAlignment( int alignment )
	{
		int gravity = Gravity.NO_GRAVITY;
		switch( alignment )
		{
			case 0:
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			case 1:
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
		}
		
		return gravity;
	}
	

	/**
	 * Created once and never cleared here, so every banner and every PopupWindow reuse the same
	 * view group.
	 */
	public ViewGroup getViewGroupForBanner()
	{
		if( _viewGroup == null )
		{
			_viewGroup = new RelativeLayout( getActivity() );
			_viewGroup.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
			_viewGroup.setBackgroundColor( Color.RED );
		}
		
		return _viewGroup;
	}
	
	/**
	 * Replaces any existing popup with one sized explicitly, applies the immersive flags, then
	 * shows it.
	 */
	public void createAndShowPopupWindow( int width, int height )
	{
		// in case we had a previous PopupWindow around, lets destroy it
		if( _popupWindow != null )
		{
			_popupWindow.dismiss();
			_popupWindow = null;
		}
		
		Log.i( TAG, "creating PopupWindow to house the banner with size: " + width + " x " + height );
		_popupWindow = new PopupWindow( getViewGroupForBanner(), width, height );
		_popupWindow.setWidth( width );
		_popupWindow.setHeight( height );
		
		// hide the system UI in the banner window
		int attributes = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		// The flags are set on the banner's content view only, not on the activity window.
		_popupWindow.getContentView().setSystemUiVisibility( attributes );
		Log.i( TAG, "copying over attribute flags to banner view window: " + String.valueOf( attributes ) );

		showPopUpWindow( width, height );
	}

	
	protected void createPopupWindow()
	{
		// in case we had a previous PopupWindow around, lets destroy it
		if( _popupWindow != null )
		{
			_popupWindow.dismiss();
			_popupWindow = null;
		}
		
		Log.i( TAG, "creating PopupWindow to house the banner" );
		// Starts full screen. BannerListener.onRendered later shrinks it to the ad's size.
		_popupWindow = new PopupWindow( getViewGroupForBanner(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		
		// copy over the system UI visibility (immersive mode) from the main window to the banner one
		int attributes = getActivity().getWindow().getDecorView().getSystemUiVisibility();
		_popupWindow.getContentView().setSystemUiVisibility( attributes );
		Log.i( TAG, "copying over attribute flags to banner view window" );
	}
	

	public void showPopUpWindow( int width, int height )
	{
		Log.i( TAG, "showing PopupWindow with size: " + width + " x " + height );

		// set its size and show it
		setPopupWindowSize( width, height );
		// Anchored to the activity's root view with _bannerGravity and no offset. _popupWindow
		// must already have been created by createPopupWindow.
		_popupWindow.showAtLocation( getActivity().getWindow().getDecorView().getRootView(), _bannerGravity, 0, 0 );
	}
	
	
	/**
	 * Requires _popupWindow to be non-null. A popup that is already showing is resized in place.
	 */
	public void setPopupWindowSize( int width, int height )
	{
		_popupWindow.setWidth( width );
		_popupWindow.setHeight( height );
		if( _popupWindow.isShowing() )
			_popupWindow.update( width, height );
	}

	
	/**
	 * Dismisses but keeps the reference, so a later onRendered can show the same popup again.
	 */
	protected void hidePopUpWindow()
	{
		if( _popupWindow != null )
		{
			Log.i( TAG, "hiding PopupWindow" );
			_popupWindow.dismiss();
		}
	}

	

	//*******************************************************************
	// UI Thread stuff
	//*******************************************************************
	
	/**
	 * runs the Runnable on the UI thread inside a try/catch block.
	 * @param runnable
	 */
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		// Without a method name, failures are only logged.
		runSafelyOnUiThread( runnable, null );
	}


	/**
	 * runs the Runnable inside a try/catch block. Also handles sending the error message back to Unity.
	 * You typically would pass in the name of the method that called runSafelyOnUiThread.
	 * @param runnable
	 * @param methodName
	 */
	protected void runSafelyOnUiThread( final Runnable runnable, final String methodName )
	{
		// runOnUiThread runs at once when already on the UI thread and posts otherwise.
		// getActivity must return a non-null Activity.
		getActivity().runOnUiThread( new Runnable() {
			public void run() {
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					// Exceptions never propagate. With a method name, Unity receives the exception
					// message under that name.
					if( methodName != null )
						UnitySendMessage( methodName, e.getMessage() );
					Log.e( FlurryAdsBase.TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
}
