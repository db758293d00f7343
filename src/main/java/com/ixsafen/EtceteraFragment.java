package com.ixsafen;

import android.app.Fragment;

/**
 * Headless fragment that EtceteraPlugin attaches to the Unity activity so that the activity's
 * lifecycle reaches the plugin's static hooks.
 */
public class EtceteraFragment extends Fragment
{
	@Override
	public void onStart()
	{
		super.onStart();
		EtceteraPlugin.onStart();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		EtceteraPlugin.onResume();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		EtceteraPlugin.onPause();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		EtceteraPlugin.onStop();
	}
}
