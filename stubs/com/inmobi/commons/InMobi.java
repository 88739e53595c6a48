/* Stand-in for the InMobi ad SDK's InMobi: the real SDK can't be had here; initializing only
   remembers the context and the app id. */
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {

    private static Context context;
    private static String appId;

    private InMobi() {
    }

    public static void initialize(Context context, String appId) {
        InMobi.context = context;
        InMobi.appId = appId;
    }
}
