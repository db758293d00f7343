// Stand-in for the Flurry ad SDK (an ad service, not rebuilt): the error kinds its listeners get.
package com.flurry.android.ads;

public enum FlurryAdErrorType
{
	FETCH, RENDER, CLICK
}
