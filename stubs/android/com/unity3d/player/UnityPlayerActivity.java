// Stand-in for the Unity engine's launcher activity: a plain Activity that makes itself
// UnityPlayer.currentActivity, as the engine's own activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		UnityPlayer.currentActivity = this;
	}
}
