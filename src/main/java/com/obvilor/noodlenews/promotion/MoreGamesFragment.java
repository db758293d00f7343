/*
 * Shows a frameless dialog holding a WebView that loads a more-games page, along with a progress
 * bar, a close button, the client's support identifier and the app version. The bundle id and
 * platform arrive through setArguments, are saved in onSaveInstanceState and are restored in
 * onCreateView. They then become query parameters of the page URL. Links tapped inside the page
 * are handed to other apps through ACTION_VIEW rather than loaded in place. On destroy the WebView
 * is torn down and the client is told the dialog was dismissed.
 */
package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment {

	public static final String TAG = "[NN]MoreGamesFragment";

	private String uri;
	private String platform;
	private String bundleId;
	private ProgressBar _progressBar = null;
	private WebView _webView = null;

    /**
     * The private constructor lets only this fragment create an instance. The shared key is passed
     * to NoodleNewsClient.internal to get the internal client interface.
     */
    public static class InternalKey {
        private InternalKey() {}
    }

    protected static InternalKey key = new InternalKey();

	/**
	 * Missing keys leave the fields null. onSaveInstanceState writes the same three keys, so a
	 * saved state parses the same way as the arguments.
	 */
	protected void parseBundle(Bundle bundle) {
		this.uri = bundle.getString("more_games_url");
		this.platform = bundle.getString("platform");
		this.bundleId = bundle.getString("bundle_id");
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("more_games_url", this.uri);
		bundle.putString("platform", this.platform);
		bundle.putString("bundle_id", this.bundleId);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void setArguments(Bundle args) {
		// Parsing here fills the fields as soon as the arguments are set, before any view exists.
		parseBundle(args);
		super.setArguments(args);
	}

	private class MoreGamesWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Every navigation is opened in an external app, and returning true stops the
				// WebView from loading the URL itself.
				view.getContext().startActivity(
					new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url)
					)
				);
				return true;
			}
			catch (Exception e) {
				try {
					// When no app can open the link, store-style links fall back to a fixed store
					// developer page and all other links to a fixed web page.
					if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")) {
						view.getContext().startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/developer?id=Example+Studio")
								)
						);
					}
					else {
						view.getContext().startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.studio.example/games/")
								)
						);
					}
					return true;
				}
				catch (Exception f) {
					// Returning false lets the WebView load the original URL itself when even the
					// fallback cannot be opened.
					return false;
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload delegates to the string version, so both platform
			// callbacks share one routing rule.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the progress bar that onCreateView and onPageStarted make visible.
			MoreGamesFragment.this._progressBar.setVisibility(View.GONE);
			super.onPageFinished (view, url);
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			MoreGamesFragment.this._progressBar.setVisibility(View.VISIBLE);
			MoreGamesFragment.this._progressBar.bringToFront();
			super.onPageStarted (view, url, favicon);
		}

		public void loadingFailed() {
			Toast.makeText(
				MoreGamesFragment.this.getActivity(),
				"Other games cannot currently be viewed.  Please try again later.",
				Toast.LENGTH_SHORT
			).show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			loadingFailed();
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			loadingFailed();
		}
	}

	private String getAppVersion(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// If the lookup fails, this returns an empty string, and getAppVersionCode returns -1.
		return "";
	}

	private int getAppVersionCode(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The saved state overrides the argument values, so a recreated dialog keeps the same
		// bundle id and platform.
		if (savedInstanceState != null) {
			parseBundle(savedInstanceState);
		}

		View v = inflater.inflate(R.layout.news_more_games, null);

		this._webView = (WebView) v.findViewById(R.id.web_view);
        this._webView.setWebViewClient(new MoreGamesWebViewClient());
		WebSettings webSettings = this._webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this._progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		this._progressBar.setVisibility(View.VISIBLE);

		ImageButton closeButton = (ImageButton)v.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreGamesFragment.this.getDialog().dismiss();
			}
		});

        //Show support identifier
        TextView supportIdTextView = (TextView)v.findViewById(R.id.more_games_support_id);
        String supportIdentifier = NoodleNewsClient.getSupportIdentifier();
        // The support id line is hidden when the client reports null or an empty string.
        if(supportIdentifier != null && !supportIdentifier.isEmpty()) {
            supportIdTextView.setText(supportIdentifier);
        }
        else
        {
            supportIdTextView.setVisibility(View.GONE);
        }

        //Show App Version
		TextView appVerTextView = (TextView) v.findViewById(R.id.more_games_app_version);
		String appVersion = getAppVersion(getActivity());
		int appVersionCode = getAppVersionCode(getActivity());
		if (appVersion != null) {
			// Shows the name followed by the code in parentheses: versionName 2.0 and versionCode
			// 12 display as 2.0(12).
			appVerTextView.setText(appVersion + "(" + appVersionCode + ")");
		}
		else
		{
			appVerTextView.setVisibility(View.GONE);
		}

        // Only bundleId and platform vary. The scheme, host, path and the version and amzn
        // parameters are fixed, and appendQueryParameter encodes the values.
        String moreGamesUrl = (new Uri.Builder())
                .scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("more_games/")
                .appendQueryParameter("bundle_id", this.bundleId)
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", "1.4.1")
                .appendQueryParameter("amzn", String.valueOf(1))
                .build().toString();

        Timber.d("MORE GAMES WEBVIEW LOADING - " + moreGamesUrl);
		this._webView.loadUrl(moreGamesUrl);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style is set in onCreate so it is in place before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoodleNewsDialog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a fragment destroyed before its view was created. Clearing the
		// reference keeps the destroyed WebView from being used again.
		if (this._webView != null) {
			this._webView.clearCache(true);
			this._webView.destroyDrawingCache();
			this._webView.destroy();
			this._webView = null;
		}
		// When internal returns null, no dismissal is reported.
		NoodleNewsClient.NoodleNewsClientInternal nn = NoodleNewsClient.internal(key);
		if(nn != null)
			nn.moreGamesDismissed();
	}
}
