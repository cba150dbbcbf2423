/*
 * Shows the weather detail screen for one item passed in through the intent extras, drawing
 * everything from weather JSON cached in the local database rather than fetching it. onCreate
 * makes sure the item exists in that database before the header is built, because the follow
 * button reads its attention status. The follow button flips the status, sends a request to the
 * server and stores the new status locally. Leaving by either back path returns the list position
 * and the current attention status to the calling screen as the activity result.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galravia.attention.shanghai.model.AppInfo;
import com.galravia.attention.shanghai.util.DatabaseHelper;
import com.galravia.attention.shanghai.util.HttpHelper;
import com.galravia.attention.shanghai.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Weather extends Activity {
	private ImageButton mBack;
	private RelativeLayout mHeader;
	private AppInfo mAppInfo;
	/**
	 * Defaults to -1 when the extras carry no "position"; backMain passes it back unchanged.
	 */
	private int mPosition;
	private ImageButton mAttention;
	private ImageView mBalloon;
	private Animation mBalloonAnimation;
	private int mSubjectId;
	private DatabaseHelper db;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Sent as the user parameter of the follow and unfollow requests.
	 */
	private String mImei = ""; // 设备号
	/**
	 * Kept in a field so the source-link click listener reads the value set at the end of
	 * initWeather.
	 */
	private String source_link = "";
	private TextView sourceLink;
	// AQI等级对应的背景
	private int[] aqiGradeColors={R.drawable.ilsh_weather_aqi_1,R.drawable.ilsh_weather_aqi_2,R.drawable.ilsh_weather_aqi_3,R.drawable.ilsh_weather_aqi_4,R.drawable.ilsh_weather_aqi_5,R.drawable.ilsh_weather_aqi_6};

	/**
	 * Expects the extras "id" and "subject_id", plus "title" and "type_id" for an item not stored
	 * yet. The database helper must exist before getInfo, and mAppInfo must be set before
	 * initHead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilsh_weather);

		db = new DatabaseHelper(getApplicationContext());

		// 接收上一个页面数据
		Bundle bundle = this.getIntent().getExtras();
		mSubjectId = bundle.getInt("subject_id");
		mAppInfo = db.getInfo(bundle.getInt("id"));
		mPosition = bundle.getInt("position", -1);
		mImei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getDeviceId();

		// 本地数据库中不存在，将数据插入数据库
		if (mAppInfo == null) {
			// An item seen for the first time is stored with status 10.
			mAppInfo = new AppInfo(bundle.getInt("id"),
					bundle.getString("title"), bundle.getInt("type_id"),
					bundle.getInt("subject_id"));
			mAppInfo.setAppStatus(10);
			db.replaceInfo(mAppInfo);
		} else if (mAppInfo.getAppStatus() < 10) {
			// A stored status below 10 is raised to the attention status plus 10, for example
			// attention 1 gives 11, and saved at once.
			mAppInfo.setAppStatus(mAppInfo.getAppAttentionStatus()
					+ 10);
			db.setStatus(mAppInfo.getAppId(), mAppInfo.getAppStatus());
		}

		// The header is built first, so back and follow still work when initWeather returns early
		// for missing data.
		initHead();
		initWeather();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the DatabaseHelper created in onCreate; the click listeners also write
		// through it.
		db.closeDB();
	}

	private void initHead() {
		initBack();
		initAttention();
	}

	/**
	 * The on-screen back button and the hardware back key both go through backMain, so the caller
	 * gets a result either way.
	 */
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
		// The balloon is shown only for one run of this animation, and the end listener hides it
		// again.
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
		// The selected state mirrors an attention status of exactly 1.
		mAttention.setSelected(mAppInfo.getAppAttentionStatus() == 1);
		mAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 处理关注服务
				mAppInfo.toggleAttentionStatus();
				String url = "";
				// The status after the toggle picks the request: attentInformation with "user"
				// when now followed, updAttenNotEff with "attention_user" otherwise.
				if (mAppInfo.getAppAttentionStatus() == 1) {
					mBalloon.setVisibility(View.VISIBLE);
					mBalloon.startAnimation(mBalloonAnimation);
					mAttention.setSelected(true);
					url = "act=attentInformation&infoId="+mAppInfo.getAppId()+"&user="+mImei;
				} else {
					mAttention.setSelected(false);
					url = "act=updAttenNotEff&infoId="+mAppInfo.getAppId()+"&attention_user="+mImei;
				}

				// The response is ignored, so the button and the database keep the new state
				// whatever the server answers.
				HttpHelper.get(url, null,new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers,
									JSONObject jsonResult) {
								
							}
						});
				// Writes the status right after the request is started, without waiting for its
				// reply.
				db.setStatus(mAppInfo.getAppId(), mAppInfo.getAppStatus());
			}
		});
	}

	/**
	 * Returns after a toast when the cached JSON has no "data" object. Under "induction",
	 * todayWeather holds objects keyed "0" (time range), "1" (weather name) and "5" (temperature);
	 * fiveDaysWeather holds arrays of date, icon names and temperature range.
	 */
	private void initWeather() {
		JSONObject result = db.getWeather();
		JSONObject data= result.optJSONObject("data");
		if(data==null){
			Toast.makeText(getApplicationContext(), "天气数据更新失败...", Toast.LENGTH_LONG)
			.show();
			return;
		}
		
		TextView grabDate = (TextView) findViewById(R.id.grabDate);
		final TextView typeName = (TextView) findViewById(R.id.typeName);
		ImageView weatherIcon = (ImageView) findViewById(R.id.weatherIcon);
		TextView temperature = (TextView) findViewById(R.id.temperature);
		TextView weatherName = (TextView) findViewById(R.id.weatherName);
		TextView postDate = (TextView) findViewById(R.id.postDate);
		TextView postTime = (TextView) findViewById(R.id.postTime);
		GridView todayGrid = (GridView) findViewById(R.id.todayGrid);
		ImageView landscape = (ImageView) findViewById(R.id.landscape);
		ListView fiveDaysList = (ListView) findViewById(R.id.fiveDaysList);
		TextView aqiGrade = (TextView) findViewById(R.id.aqiGrade);
		TextView aqiGradeDesc = (TextView) findViewById(R.id.aqiGradeDesc);
		TextView aqiValue = (TextView) findViewById(R.id.aqiValue);
		TextView pollutant = (TextView) findViewById(R.id.pollutant);
		TextView health = (TextView) findViewById(R.id.health);
		TextView measures = (TextView) findViewById(R.id.measures);

		String unit = getResources().getString(R.string.ilsh_degree_celsius);
		JSONObject induction = data.optJSONObject("induction");
		JSONArray fiveDaysWeather = induction.optJSONArray("fiveDaysWeather");
		JSONArray todayWeather = induction.optJSONArray("todayWeather");
		// The first hourly entry serves as the current conditions shown at the top.
		JSONObject nowWeather = todayWeather.optJSONObject(0);
		// Element 1 of the returned array is the suffix of an "ilsh_weather_" drawable name.
		String[] weatherType = Utils.getWeatherType(nowWeather.optString("1"));
		final String title=data.optString("title");
		// The string under "2" both picks the AQI background and is shown as the grade text.
		String aqi=induction.optString("2");
		String sceneImages = induction.optString("sceneImages");
		
		ArrayList<HashMap<String, Object>> gridItems = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<todayWeather.length();i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Keeps the start of the time range, so "14-17" becomes "14时".
			map.put("ItemTime", todayWeather.optJSONObject(i).optString("0").split("-")[0]+"时");
			// getIdentifier returns 0 when no drawable has that name.
			map.put("ItemIcon",getResources().getIdentifier("ilsh_weather_"+Utils.getWeatherType(todayWeather.optJSONObject(i).optString("1"))[1], "drawable", getPackageName()));
			map.put("ItemTemperature", todayWeather.optJSONObject(i).optString("5")+unit);
			gridItems.add(map);
		}
		// SimpleAdapter binds each key to the view id at the same position in the two arrays.
		SimpleAdapter gridSimpleAdapter = new SimpleAdapter(this, gridItems,
				R.layout.ilsh_weather_grid_item, new String[] { "ItemTime",
						"ItemIcon", "ItemTemperature" }, new int[] {
						R.id.ItemTime, R.id.ItemIcon, R.id.ItemTemperature });
		todayGrid.setAdapter(gridSimpleAdapter);
		
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<fiveDaysWeather.length();i++){
			JSONArray dayWeather = fiveDaysWeather.optJSONArray(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Keeps the text after the first "日", so "5日星期三" gives "星期三".
			map.put("ItemDate", dayWeather.optString(0).split("日", 2)[1]);
			JSONArray ItemIcons = dayWeather.optJSONArray(1);
			// With a single icon the spacer drawable is set and the second slot gets resource id
			// 0.
			map.put("ItemIconSpace", (ItemIcons.length()==1)?R.drawable.ilsh_weather_list_item_space:0);
			map.put("ItemIconAm", Utils.getWeatherResources(getApplicationContext(), ItemIcons.optString(0)));
			map.put("ItemIconPm", (ItemIcons.length()>=2)?Utils.getWeatherResources(getApplicationContext(), ItemIcons.optString(1)):0);
			// Splits the range on the full-width tilde, so "3～8" gives 3 and 8.
			map.put("ItemTemperatureAm", dayWeather.optString(2).split("～")[0]);
			map.put("ItemTemperaturePm", dayWeather.optString(2).split("～")[1]);
			listItems.add(map);
		}
		SimpleAdapter listSimpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.ilsh_weather_list_item, new String[] { "ItemDate",
						"ItemIconSpace", "ItemIconAm", "ItemIconPm", "ItemTemperatureAm","ItemTemperaturePm" }, new int[] {
						R.id.ItemDate, R.id.ItemIconSpace, R.id.ItemIconAm, R.id.ItemIconPm,
						R.id.ItemTemperatureAm, R.id.ItemTemperaturePm });
		fiveDaysList.setAdapter(listSimpleAdapter);
		
		grabDate.setText(Utils.formatGrabDate(data.optLong("grab_date")));
		typeName.setText(data.optString("type_name"));
		temperature.setText(nowWeather.optString("5"));
		weatherName.setText(nowWeather.optString("1"));
		weatherIcon.setImageResource(getResources().getIdentifier("ilsh_weather_"+weatherType[1], "drawable", getPackageName()));
		
		// Evicting the image from both caches and disabling caching makes each opening download
		// the scene image again, even under the same URL.
		MemoryCacheUtils.removeFromCache(sceneImages, ImageLoader.getInstance().getMemoryCache());
		DiskCacheUtils.removeFromCache(sceneImages, ImageLoader.getInstance().getDiscCache());
		imageLoader.displayImage(sceneImages, landscape, new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ilsh_image_load)          // 设置图片下载期间显示的图片
		        .showImageForEmptyUri(R.drawable.ilsh_landscape_error)  // 设置图片Uri为空或是错误的时候显示的图片
		        .showImageOnFail(R.drawable.ilsh_landscape_error)       // 设置图片加载或解码过程中发生错误显示的图片
		        .resetViewBeforeLoading()
		        .cacheInMemory(false)
		        .cacheOnDisc(false)
		        .considerExifParams(true)
		        .build(), new SimpleImageLoadingListener() {
	    		@Override
	    		public void onLoadingComplete(String imageUri, View view,
    	        	Bitmap loadedImage) {
	    		}
		});
		
		// Swaps the first "<digits>时" in postTime for the hour of the first hourly entry, so
		// "8时发布" with entry "14-17" becomes "14时发布".
		postTime.setText(induction.optString("postTime").replaceFirst("\\d+时", todayWeather.optJSONObject(0).optString("0").split("-")[0]+"时"));
		aqiGrade.setText(induction.optString("1"));
		// getAQIGrade must return 0 to 5 to index the six backgrounds.
		aqiGradeDesc.setBackgroundResource(aqiGradeColors[Utils.getAQIGrade(aqi)]);
		// A one-character grade gets a prefix, so "良" is shown as "空气质量良".
		if(aqi.length()==1){
			aqi="空气质量"+aqi;
		}
		aqiGradeDesc.setText(aqi);
		aqiValue.setText(induction.optString("0"));
		// The pollutant line is hidden when the value is empty.
		if(Utils.isEmpty(induction.optString("pollute"))){
			pollutant.setVisibility(View.GONE);
		}else{
			pollutant.setText(getResources().getString(R.string.ilsh_aqi_pollutant)+induction.optString("pollute"));
		}
		health.setText(getResources().getString(R.string.ilsh_aqi_health)+induction.optString("health_effect"));
		measures.setText(getResources().getString(R.string.ilsh_aqi_measures)+induction.optString("measures"));
		
		source_link = data.optString("source_link");
		sourceLink = (TextView) findViewById(R.id.sourceLink);
        sourceLink.setText(source_link);
        sourceLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the source page in Browser, passing the link and the item title.
				Intent intent = new Intent(Weather.this,Browser.class);
		        Bundle bundle=new Bundle();
		        bundle.putString("url", source_link);
		        bundle.putString("title",title);
		        intent.putExtras(bundle);
		        startActivity(intent);
			}
		});
	}

	/**
	 * The back key is handled entirely by backMain, which sets the result and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMain();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishing right after setResult hands this intent to the activity that started this one for
	 * a result.
	 */
	private void backMain() {
		Bundle bundle = new Bundle();
		bundle.putInt("position", mPosition);
		bundle.putInt("attention", mAppInfo.getAppAttentionStatus());

		Intent intent = new Intent(Weather.this, Main.class);
		intent.putExtras(bundle);
		// Main receives the position and the current attention status.
		setResult(RESULT_OK, intent);
		finish();
	}
}
