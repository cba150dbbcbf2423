// Stand-in for the push SDK, which is not served as a jar: it receives no pushes.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
