package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full screen web view behind showWebView and showCustomWebView. Extras: url, disableTitle and
 * disableBackButton.
 */
public class WebViewActivity extends Activity
{
	private WebView _webView;
	private boolean _disableBackButton;


	/**
	 * the web view used by this screen and by the inline web view, with JavaScript on
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static WebView createWebView( Context context )
	{
		WebView webView = new WebView( context );
		webView.getSettings().setJavaScriptEnabled( true );
		return webView;
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();
		String url = extras.getString( "url" );
		_disableBackButton = extras.getBoolean( "disableBackButton" );

		if( extras.getBoolean( "disableTitle" ) )
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		else
			setTitle( url );

		_webView = createWebView( this );
		// keep links inside this screen and show the page's title when it has one
		_webView.setWebViewClient( new WebViewClient() );
		_webView.setWebChromeClient( new WebChromeClient()
		{
			@Override
			public void onReceivedTitle( WebView view, String title )
			{
				setTitle( title );
			}
		} );
		setContentView( _webView );
		_webView.loadUrl( url );
	}


	@Override
	public void onBackPressed()
	{
		if( _disableBackButton )
			return;

		if( _webView.canGoBack() )
			_webView.goBack();
		else
			super.onBackPressed();
	}
}
