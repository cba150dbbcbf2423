/*
 * Loads the given address into a WebView under the given title; its back button only finishes the
 * screen, returning to whatever opened it.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * The in-app browser: shows the page at the "url" extra under the "title" extra, and follows its
 * links in itself.
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_browser);

		Bundle bundle = this.getIntent().getExtras();
		((TextView) findViewById(R.id.title)).setText(bundle.getString("title"));
		WebView webView = (WebView) findViewById(R.id.webView);
		// Setting a WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(bundle.getString("url"));
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
