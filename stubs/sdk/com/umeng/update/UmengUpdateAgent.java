// Stand-in for the update SDK, which is not served as a jar: it never finds an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
