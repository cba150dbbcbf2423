/*
 * Builds request URLs from an action query string and sends GET requests asynchronously on a
 * single static client shared by every screen; responses arrive through the caller's handler.
 */
package com.galravia.attention.shanghai.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's API calls on one shared client. The system property ilsh.api, read at each
 * request, points them at another server.
 */
public class HttpHelper {
    private static final String API_URL = "http://interest.example/interface.php";
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * E.g. "act=getEmergencyInfo" gives "http://interest.example/interface.php?act=getEmergencyInfo".
     */
    public static String getUrl(String query) {
        // Read on every call, so a test can point requests at another server between calls without
        // restarting anything.
        return System.getProperty("ilsh.api", API_URL) + "?" + query;
    }

    public static void get(String query, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(getUrl(query), params, handler);
    }
}
