/*
 * Static helpers shared by the app: a connectivity check, a relative time label, mappings from
 * incoming Chinese weather, subject and air quality names to icons and numbers, detail Bundles,
 * share links and URL pattern tests. Name lookups go through private enums with valueOf, so any
 * unknown or null name throws inside a try block and the method falls back to a default value.
 * getShareUrl and getSubjectById both use subject ids 1 to 5, and getSubjectIdByAction maps the
 * same action names back to those ids.
 */
package com.galravia.attention.shanghai.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.galravia.attention.shanghai.holder.ViewHolder;
import com.galravia.attention.shanghai.model.AppInfo;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {
    /**
     * True only when an active network exists and reports connected; a null network or any
     * exception gives false.
     */
    public static boolean IsHaveInternet(final Context context) {
        try {
            ConnectivityManager manger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manger.getActiveNetworkInfo();
            return !(info == null || !info.isConnected());
        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only text also counts as empty.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * postTime is in seconds and is converted to milliseconds first. The age in seconds picks a
     * label: under 60 is "just now", then whole minutes, hours, or days up to 10 days, then month
     * and day within a year, then the year only. A future time gives a negative age and so also
     * shows as "just now". Example: 5400 seconds ago gives 5400 / 3600 = 1, so "1小时前".
     */
    public static String formatGrabDate(long postTime) {
        postTime *= 1000;
        long _PostTimeDiffSeconds = (System.currentTimeMillis() - postTime) / 1000;
        String _Text;
        if (_PostTimeDiffSeconds < 60) {
            _Text = "刚刚";
        } else if (_PostTimeDiffSeconds >= 60 && _PostTimeDiffSeconds < 60 * 60) {
            long _MinNum = _PostTimeDiffSeconds / 60;
            _Text = _MinNum + "分钟前";
        } else if (_PostTimeDiffSeconds >= 60 * 60 && _PostTimeDiffSeconds < 60 * 60 * 24) {
            long _HourNum = _PostTimeDiffSeconds / (60 * 60);
            _Text = _HourNum + "小时前";
        } else if (_PostTimeDiffSeconds >= 60 * 60 * 24 && _PostTimeDiffSeconds < 60 * 60 * 24 * 10) {
            long _DayNum = _PostTimeDiffSeconds / (60 * 60 * 24);
            _Text = _DayNum + "天前";
        } else if (_PostTimeDiffSeconds >= 60 * 60 * 24 * 10 && _PostTimeDiffSeconds < 60 * 60 * 24 * 365) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat df = new SimpleDateFormat("MM月dd日");
            _Text = df.format(postTime);
        } else {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat df = new SimpleDateFormat("yyyy年");
            _Text = df.format(postTime);
        }
        return _Text;
    }

    /**
     * Returns {group key, icon suffix}; the suffix is used by getWeatherResources. valueOf needs
     * an exact constant name. An unknown name or null throws and is caught, which leaves the
     * default {"r", "cloudy"}.
     */
    public static String[] getWeatherType(String weatherName) {
        // Default result; it stays as is when valueOf throws or no case is matched.
        String[] weather = {"r", "cloudy"};
        try {
            switch (WeatherTypes.valueOf(weatherName)) {
                case 晴:
                case 晴天:
                    weather[0] = "r";
                    weather[1] = "sunny";
                    break;
                case 晴到多云:
                case 多云到晴:
                    weather[0] = "r";
                    weather[1] = "sunny_cloudy";
                    break;
                case 多云:
                case 少云:
                    weather[0] = "r";
                    weather[1] = "cloudy";
                    break;
                case 阴:
                case 阴天:
                case 阴到多云:
                case 多云到阴:
                    weather[0] = "r";
                    weather[1] = "overcast";
                    break;
                case 闪电:
                    weather[0] = "r";
                    weather[1] = "lightning";
                    break;
                case 暴雨:
                case 大暴雨:
                case 特大暴雨:
                    weather[0] = "b";
                    weather[1] = "rain_t";
                    break;
                case 大雨:
                    weather[0] = "b";
                    weather[1] = "rain_h";
                    break;
                case 中雨:
                    weather[0] = "b";
                    weather[1] = "rain_m";
                    break;
                case 小雨:
                case 阴有小雨:
                case 阴间小雨:
                case 阴有零星小雨:
                case 阵雨:
                case 小阵雨:
                    weather[0] = "b";
                    weather[1] = "rain_l";
                    break;
                case 冻雨:
                    weather[0] = "b";
                    weather[1] = "rain_ice";
                    break;
                case 雷阵雨:
                    weather[0] = "b";
                    weather[1] = "rain_ts";
                    break;
                case 霜冻:
                    weather[0] = "b";
                    weather[1] = "frost";
                    break;
                case 雨夹雪:
                    weather[0] = "g";
                    weather[1] = "snow_rain";
                    break;
                case 暴雪:
                case 大暴雪:
                case 特大暴雪:
                    weather[0] = "g";
                    weather[1] = "sonw_t";
                    break;
                case 大雪:
                    weather[0] = "g";
                    weather[1] = "sonw_h";
                    break;
                case 中雪:
                    weather[0] = "g";
                    weather[1] = "sonw_m";
                    break;
                case 小雪:
                case 阴有小雪:
                case 阴间小雪:
                case 阴有零星小雪:
                    weather[0] = "g";
                    weather[1] = "sonw_l";
                    break;
                case 阵雪:
                    weather[0] = "g";
                    weather[1] = "snow_s";
                    break;
                case 扬沙:
                case 浮尘:
                case 沙尘暴:
                case 强沙尘暴:
                    weather[0] = "y";
                    weather[1] = "sandstorm";
                    break;
                case 雾:
                    weather[0] = "y";
                    weather[1] = "fog";
                    break;
                case 霾:
                    weather[0] = "y";
                    weather[1] = "haze";
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weather;
    }

    /**
     * 获取关键词对应的图标资源ID
     *
     * @param weatherName 关键词
     * @return 返回图标资源ID，没有找到资源返回 0
     */
    public static int getWeatherResources(Context ctx, String weatherName) {
        // Only the icon suffix, element 1, is used here; an unknown name falls back to the cloudy
        // suffix before the drawable lookup.
        return ctx.getResources().getIdentifier(
                "ilsh_weather_" + getWeatherType(weatherName)[1], "drawable", ctx.getPackageName());
    }

    /**
     * Get bundle data
     *
     * @param jsonData 要解析的 JsonObject
     * @return 返回Bundle数据
     */
    public static Bundle getDetailBundle(JSONObject jsonData) {
        // optInt and optString give 0 and an empty string for missing keys, so the Bundle always
        // holds all four keys.
        Bundle bundle = new Bundle();
        bundle.putInt("id", jsonData.optInt("id"));
        bundle.putString("title", jsonData.optString("title"));
        bundle.putInt("type_id", jsonData.optInt("type_id"));
        bundle.putInt("subject_id", jsonData.optInt("subject_id"));
        return bundle;
    }

    /**
     * Same four keys as the other overloads, read from the row's TextViews; parseInt throws
     * NumberFormatException if any id view holds non-digit text.
     */
    public static Bundle getDetailBundle(ViewHolder holder) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", Integer.parseInt(holder.mId.getText().toString()));
        bundle.putString("title", holder.mTitle.getText().toString());
        bundle.putInt("type_id", Integer.parseInt(holder.mTypeId.getText().toString()));
        bundle.putInt("subject_id", Integer.parseInt(holder.mSubjectId.getText().toString()));
        return bundle;
    }

    /**
     * Copies the AppInfo fields into the same keys used by the other two overloads, so a receiver
     * reads them the same way whichever overload made the Bundle.
     */
    public static Bundle getDetailBundle(AppInfo ai) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", ai.getAppId());
        bundle.putString("title", ai.getAppTitle());
        bundle.putInt("type_id", ai.getAppTypeId());
        bundle.putInt("subject_id", ai.getAppSubjectId());
        return bundle;
    }

    /**
     * Ids 1 to 5 map to the action names in SubjectActions; any other id gives an empty string.
     */
    public static String getSubjectById(int subject_id) {
        String act = "";
        switch (subject_id) {
            case 1:
                act = "topicDetail";
                break;
            case 2:
                act = "sinaWeiboDetail";
                break;
            case 3:
                act = "newsDetail";
                break;
            case 4:
                act = "todayweather";
                break;
            case 5:
                act = "expireInfoDetail";
                break;
        }
        return act;
    }

    /**
     * Reverse of getSubjectById. An unknown or null action makes valueOf throw, and the result
     * stays 3.
     */
    public static int getSubjectIdByAction(String act) {
        int SubjectId = 3;
        try {
            switch (SubjectActions.valueOf(act)) {
                case topicDetail:
                    SubjectId = 1;
                    break;
                case sinaWeiboDetail:
                    SubjectId = 2;
                    break;
                case newsDetail:
                    SubjectId = 3;
                    break;
                case todayweather:
                    SubjectId = 4;
                    break;
                case expireInfoDetail:
                    SubjectId = 5;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SubjectId;
    }

    /**
     * Subject 4 or an unknown subject leaves url empty, so only the base address is returned.
     * Subject 5 uses only type_id. Example: info 12, subject 1, type 3 gives
     * "m_topic_web_12_3_30.htm" appended to the base.
     */
    public static String getShareUrl(int info_id, int subject_id, int type_id) {
        String url = "";
        switch (subject_id) {
            case 1:
                url = "m_topic_web_" + info_id + "_" + type_id + "_30.htm";
                break;
            case 2:
                url = "m_sina_web_" + info_id + "_" + type_id + ".htm";
                break;
            case 3:
                url = "m_news_web_" + info_id + "_" + type_id + ".htm";
                break;
            case 5:
                url = "m_expire_web_" + type_id + ".htm";
                break;
        }
        return "http://interest.forum.example/" + url;
    }

    public static String getShareUrl(AppInfo ai) {
        return getShareUrl(ai.getAppId(), ai.getAppSubjectId(), ai.getAppTypeId());
    }

    /**
     * Empty or blank input gives "". Longer text keeps its first _Length - 3 characters:
     * "abcdefghij" with length 8 gives "abcde..." when ellipsizing and "abcde" when not.
     */
    public static String FixString(String _Str, int _Length, boolean _isEllipsize) {
        if (isEmpty(_Str)) {
            _Str = "";
        } else if (_Str.length() > _Length) {
            _Str = _Str.substring(0, _Length - 3) + (_isEllipsize ? "..." : "");
        }
        return _Str;
    }

    public static Boolean isImageForURL(String url) {
        // matches must cover the whole string: it must contain no whitespace and end in one of
        // four extensions, in any letter case, so "a/b.PNG" matches and "a b.png" does not.
        return Pattern
                .matches("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)", url);
    }

    public static Boolean isClubForURL(String url) {
        // Whole-string match; act must be one of the four names listed, so a todayweather link is
        // rejected, and both ids must be digits.
        return Pattern.matches(
                "^http://interest\\.forum\\.example\\/module\\.php\\?act=(topicDetail|sinaWeiboDetail|newsDetail|expireInfoDetail)&infoId=\\d+&typeId=\\d+$",
                url);
    }

    public static Boolean isGif(String str) {
        // Same rule as isImageForURL, limited to the gif extension in any letter case.
        return Pattern.matches("([^\\s]+(\\.(?i)gif)$)", str);
    }

    /**
     * Levels map to 0 to 5 from best to worst; an unknown or null description also gives 0, the
     * same as the best level.
     */
    public static int getAQIGrade(String aqiGradeDesc) {
        int aqiGrade = 0;
        try {
            switch (AQIGrades.valueOf(aqiGradeDesc)) {
                case 优:
                    aqiGrade = 0;
                    break;
                case 良:
                    aqiGrade = 1;
                    break;
                case 轻度污染:
                    aqiGrade = 2;
                    break;
                case 中度污染:
                    aqiGrade = 3;
                    break;
                case 重度污染:
                    aqiGrade = 4;
                    break;
                case 严重污染:
                    aqiGrade = 5;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aqiGrade;
    }

    /**
     * Constant names are matched against incoming text by valueOf, so renaming one changes which
     * strings are recognised.
     */
    private enum WeatherTypes {
        晴,
        晴天,
        晴到多云,
        多云到晴,
        多云,
        少云,
        阴,
        阴天,
        阴到多云,
        多云到阴,
        闪电,
        暴雨,
        大暴雨,
        特大暴雨,
        大雨,
        中雨,
        小雨,
        阴有小雨,
        阴间小雨,
        阴有零星小雨,
        阵雨,
        小阵雨,
        冻雨,
        雷阵雨,
        霜冻,
        雨夹雪,
        暴雪,
        大暴雪,
        特大暴雪,
        大雪,
        中雪,
        小雪,
        阴有小雪,
        阴间小雪,
        阴有零星小雪,
        阵雪,
        扬沙,
        浮尘,
        沙尘暴,
        强沙尘暴,
        雾,
        霾
    }

    /**
     * Constant names are the action strings returned by getSubjectById and parsed by
     * getSubjectIdByAction, so renaming one breaks that round trip.
     */
    private enum SubjectActions {
        topicDetail,
        sinaWeiboDetail,
        newsDetail,
        todayweather,
        expireInfoDetail
    }

    /**
     * Matched by name through valueOf in getAQIGrade; the grade number comes from the switch
     * there, not from the constants' order.
     */
    private enum AQIGrades {
        优,
        良,
        轻度污染,
        中度污染,
        重度污染,
        严重污染
    }
}
