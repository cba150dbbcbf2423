/*
 * Shows one item's web page and lets the user follow or unfollow it. On create it loads the item's
 * record from the local database, or builds one from the intent extras, and marks it read, a
 * status of 10 or more. The follow button flips the follow state, tells the server and saves the
 * new status. Leaving through the back button or key hands the list position and follow state to
 * the caller as the activity result.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravia.attention.shanghai.model.AppInfo;
import com.galravia.attention.shanghai.util.DatabaseHelper;
import com.galravia.attention.shanghai.util.HttpHelper;
import com.galravia.attention.shanghai.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The item screen: the item's web page with follow and back, the sibling of Weather.
 */
public class Detail extends Activity {
	private ImageButton mBack;
	private AppInfo mAppInfo;
	private int mPosition;
	private ImageButton mAttention;
	private ImageView mBalloon;
	private Animation mBalloonAnimation;
	private DatabaseHelper db;
	private String mImei = ""; // 设备号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_detail);

		db = new DatabaseHelper(getApplicationContext());

		// 接收上一个页面数据
		Bundle bundle = this.getIntent().getExtras();
		mAppInfo = db.getInfo(bundle.getInt("id"));
		// Defaults to -1 when absent; the value is only passed back to the caller in backMain.
		mPosition = bundle.getInt("position", -1);
		mImei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getDeviceId();

		// 本地数据库中不存在，将数据插入数据库：已读，关注状态取自 status
		if (mAppInfo == null) {
			mAppInfo = new AppInfo(bundle.getInt("id"),
					bundle.getString("title"), bundle.getInt("type_id"),
					bundle.getInt("subject_id"));
			// Keeps the follow digit of the passed status and adds the read mark: a passed 1
			// becomes 11, and 10 or 0 becomes 10.
			mAppInfo.setAppStatus(bundle.getInt("status") % 10 + 10);
			db.replaceInfo(mAppInfo);
		} else if (mAppInfo.getAppStatus() < 10) {
			mAppInfo.setAppStatus(mAppInfo.getAppAttentionStatus()
					+ 10);
			db.setStatus(mAppInfo.getAppId(), mAppInfo.getAppStatus());
		}

		((TextView) findViewById(R.id.title)).setText(bundle.getString("title"));
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Utils.getShareUrl(bundle.getInt("id"),
				bundle.getInt("subject_id"), bundle.getInt("type_id")));
		initBack();
		initAttention();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate, which the follow button has used until
		// now.
		db.closeDB();
	}

	private void initBack() {
		mBack = (ImageButton) findViewById(R.id.backButton);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backMain();
			}
		});
	}

	private void initAttention() {
		mBalloon = (ImageView) findViewById(R.id.balloon);
		mBalloonAnimation = AnimationUtils.loadAnimation(this,
				R.anim.ilsh_attention);
		mBalloonAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mBalloon.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		mAttention = (ImageButton) findViewById(R.id.attentionButton);
		mAttention.setSelected(mAppInfo.getAppAttentionStatus() == 1);
		mAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 处理关注服务
				mAppInfo.toggleAttentionStatus();
				String url = "";
				if (mAppInfo.getAppAttentionStatus() == 1) {
					mBalloon.setVisibility(View.VISIBLE);
					mBalloon.startAnimation(mBalloonAnimation);
					mAttention.setSelected(true);
					url = "act=attentInformation&infoId=" + mAppInfo.getAppId() + "&user=" + mImei;
				} else {
					mAttention.setSelected(false);
					url = "act=updAttenNotEff&infoId=" + mAppInfo.getAppId() + "&attention_user=" + mImei;
				}
				// The response handler does nothing, and the local status below is saved whether
				// or not the request succeeds.
				HttpHelper.get(url, null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject jsonResult) {
					}
				});
				db.setStatus(mAppInfo.getAppId(), mAppInfo.getAppStatus());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMain();
			// backMain has already set the result and finished, so the default back handling is
			// not run.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backMain() {
		Bundle bundle = new Bundle();
		bundle.putInt("position", mPosition);
		// Carried back as the activity result so the caller can bring its row up to date with any
		// follow change.
		bundle.putInt("attention", mAppInfo.getAppAttentionStatus());

		Intent intent = new Intent(Detail.this, Main.class);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
