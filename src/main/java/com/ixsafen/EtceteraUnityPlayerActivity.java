package com.ixsafen;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's own activity, handing the system's new intents and permission
 * results, which a fragment never gets, to EtceteraPlugin's hooks.
 */
public class EtceteraUnityPlayerActivity extends UnityPlayerActivity
{
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		EtceteraPlugin.onNewIntent( intent );
	}


	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		EtceteraPlugin.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}
}
