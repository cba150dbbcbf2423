/*
 * Shows an advert image from the launching intent's image_url extra for three seconds, then
 * replaces itself with Main. A tap cancels the timer and opens Main with Browser on top at the
 * link extra.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The splash advert that Welcome opens once its picture is loaded. Main follows after 3 s; a tap
 * opens Main and, over it, the advert's link in Browser.
 */
public class Advert extends Activity {

	private static final long ADVERT_DELAY_MILLIS = 3000;

	private Handler mHandler = new Handler();
	private Runnable mGoHome = new Runnable() {
		public void run() {
			startActivity(new Intent(Advert.this, Main.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_advert);

		final Bundle bundle = this.getIntent().getExtras();
		ImageView image = (ImageView) findViewById(R.id.advertImage);
		ImageLoader.getInstance().displayImage(bundle.getString("image_url"), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the pending timed start, so Main is not opened a second time after the
				// tap.
				mHandler.removeCallbacks(mGoHome);
				Intent browser = new Intent(Advert.this, Browser.class);
				browser.putExtra("url", bundle.getString("link"));
				browser.putExtra("title", "");
				// Main sits under Browser in the back stack, so leaving Browser lands in Main
				// rather than here.
				startActivities(new Intent[] {new Intent(Advert.this, Main.class), browser});
				finish();
			}
		});
		mHandler.postDelayed(mGoHome, ADVERT_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer when the screen goes away early, e.g. on back, so Main is not started
		// afterwards.
		mHandler.removeCallbacks(mGoHome);
		super.onDestroy();
	}
}
