package com.garmetra.edilife.ipcam.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmetra.edilife.R;

public class WebAuthActivity extends Activity{
	WebView webView;
	/**
	 * Holds the most recently created instance so the static clearCookies has a context for
	 * CookieSyncManager.
	 */
	private static Context appContext;

	public static void clearCookies(){
		CookieSyncManager.createInstance(appContext);
		CookieManager.getInstance().removeSessionCookie();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ic_auth_layout);
		appContext = this;

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");

		this.webView = findViewById(R.id.WebViewAuth);
		// Cache and history are wiped before loading so no page from an earlier sign-in is served
		// again.
		this.webView.clearCache(true);
		this.webView.clearHistory();

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);

		this.webView.loadUrl(url);

		// The client is attached after loadUrl, and only the branch whose keyword appears in the
		// starting URL watches redirects; a URL with neither keyword gets no watcher, so the page
		// stays open until the user leaves.
		if (url.contains("googleapis")){
			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if(url.contains("localhost/")){
						// Reads the "code" query parameter:
						// "...localhost/?code=abc#" gives "abc". No code means the request was refused.
						String authCode = Uri.parse(url).getQueryParameter("code");

						// This first result is replaced by the later setResult call, which also
						// carries the data intent.
						setResult(RESULT_OK);
						Intent data = new Intent();
						data.putExtra("code", authCode);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							data.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							data.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						setResult(authCode != null ? RESULT_OK : RESULT_CANCELED, data);

						view.clearCache(true);
						view.clearHistory();
						view.clearView();
						view.clearMatches();
						view.clearSslPreferences();

						finish();
					}
					super.onPageFinished(view, url);
				}
			});
		}
		else if (url.contains("dropbox")){
			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if(url.contains("myrest://myStep.com")){
						setResult(RESULT_OK);
						Intent data = new Intent();
						// The full redirect URL is returned as data so the token part travels with
						// it.
						data.setData(Uri.parse(url));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							data.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							data.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						// A refused request carries an error instead of the access token.
						setResult(url.contains("access_token=") ? RESULT_OK : RESULT_CANCELED, data);

						view.clearCache(true);
						view.clearHistory();
						view.clearView();
						view.clearMatches();
						view.clearSslPreferences();

						finish();
					}
					super.onPageFinished(view, url);
				}
			});
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy(){
		// Session cookies are dropped when the activity goes, so the next sign-in starts without
		// the provider's session.
		clearCookies();
		super.onDestroy();
	}
}
