/*
 * Runs a splash screen that picks the next screen through delayed Handler messages. A first launch
 * goes to Guide after one second; otherwise, with no network it goes to Main after one second, and
 * with network it schedules Main after five seconds as a fallback while it asks the server for a
 * startup advert. An advert reply replaces the fallback with a shorter delay, or downloads the
 * advert image and jumps to Advert once that image has loaded. Each target method finishes the
 * splash, and onDestroy removes any message still pending.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.galravia.attention.shanghai.util.HttpHelper;
import com.galravia.attention.shanghai.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.apache.http.Header;
import org.json.JSONObject;

public class Welcome extends Activity {

	private static final long SPLASH_DELAY_MILLIS = 1000;
	/**
	 * Fallback wait while the advert request and image download run; it matches the client
	 * timeout.
	 */
	private static final long ASYNC_DELAY_MILLIS = 5000;
	private static final int GO_GUIDE = 1001;
	private static final int GO_HOME = 1000;
	private static final int GO_ADVERT = 1002;

	boolean isFirstIn = false;
	/**
	 * Static, so it is shared by every Welcome instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * beginTime marks when the advert request started; millis becomes the remaining wait before
	 * Main.
	 */
	private Long beginTime, millis;
	/**
	 * Filled with the advert fields and handed to Advert as its extras.
	 */
	private Bundle bundle = new Bundle();
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Each message code maps to one target screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			case GO_ADVERT:
				goAdvert();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_welcome);

		init();
	}

	private void init() {
		SharedPreferences preferences = getSharedPreferences("first_pref",
				MODE_PRIVATE);
		// A missing preference counts as a first launch; this class never writes it.
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		if (isFirstIn) {// 引导页
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
			return;
		}

		if (!Utils.IsHaveInternet(this)) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			// If the request fails or the image never loads, this five-second message still opens
			// Main.
			mHandler.sendEmptyMessageDelayed(GO_HOME, ASYNC_DELAY_MILLIS);
			asyncHttpClientAdvert();
		}
	}

	@Override
	protected void onDestroy() {
		if (client != null) {
			client.cancelRequests(this, true);
		}
		// A splash left before its delay ends opens nothing.
		mHandler.removeCallbacksAndMessages(null);
		imageLoader.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume and pause lifecycle to the JPush SDK.
		JPushInterface.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Each go method finishes the splash after starting its target, so the splash leaves the back
	 * stack.
	 */
	private void goHome() {
		Intent intent = new Intent(Welcome.this, Main.class);
		startActivity(intent);
		finish();
	}

	private void goGuide() {
		Intent intent = new Intent(Welcome.this, Guide.class);
		startActivity(intent);
		finish();
	}

	private void goAdvert() {
		Intent intent = new Intent(Welcome.this, Advert.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void asyncHttpClientAdvert() {
		beginTime = System.currentTimeMillis();
		client.setTimeout(5000);
		client.get(HttpHelper.getUrl("act=getAdvertInfo&position_id=11"), null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {
						millis = System.currentTimeMillis() - beginTime;
						// Keeps the splash at least one second: a 300 ms reply leaves 700 ms,
						// while a reply of 1000 ms or more leaves 100 ms.
						millis = (millis >= SPLASH_DELAY_MILLIS) ? 100
								: (SPLASH_DELAY_MILLIS - millis);

						// Any code other than 1 is handled like a reply with no advert.
						if (json.optInt("code") == 1) {
							// json数组格式：
							// {"code":1,"data":{"id":"1","position_id":"11","image_urls":[...],"links":[],"isShow":"0","insert_time":"1393493666"}}
							JSONObject jsonData = json.optJSONObject("data");
							String image_url = jsonData.optJSONArray(
									"image_urls").optString(0);
							if (Utils.isEmpty(image_url)) { // 广告不存在
								// Replaces the five-second fallback with the shorter remaining
								// delay.
								mHandler.removeMessages(GO_HOME);
								mHandler.sendEmptyMessageDelayed(GO_HOME, millis);
							} else {
								// 广告存在
								bundle.putInt("id", jsonData.optInt("id"));
								bundle.putInt("position_id",jsonData.optInt("position_id"));
								bundle.putString("image_url", image_url);
								bundle.putString("link", jsonData.optJSONArray(
												"links").optString(0));
								bundle.putInt("isShow",
										jsonData.optInt("isShow"));
								bundle.putLong("insert_time",
										jsonData.optLong("insert_time"));
								// 在本地缓存下载好启动屏广告图片
								downloadAdvertImage(image_url);
							}
						} else {
							mHandler.removeMessages(GO_HOME);
							mHandler.sendEmptyMessageDelayed(GO_HOME, millis);
						}
					}
				});
	}

	private void downloadAdvertImage(String image_url) {
		// Only a completed load is handled; on failure the five-second fallback stays pending.
		imageLoader.loadImage(image_url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Cancels the fallback so Main is not also opened after Advert.
				mHandler.removeMessages(GO_HOME);
				mHandler.sendEmptyMessageDelayed(GO_ADVERT, 10);
			}
		});
	}
}
