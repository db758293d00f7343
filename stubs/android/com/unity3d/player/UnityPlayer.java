// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not rebuilt here):
// only what the plug-ins reach by reflection. UnitySendMessage prints and logs each message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage( String gameObject, String method, String parameter )
	{
		String line = "UnitySendMessage: " + gameObject + "." + method + "(" + parameter + ")";
		System.out.println( line );
		Log.i( "Unity", line );
	}
}
