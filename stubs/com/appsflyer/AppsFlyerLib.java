// Stand-in for AppsFlyer's tracking library: no event leaves the machine, each one is written to the log.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final String uid = UUID.randomUUID().toString();
    private String devKey, imei, androidId;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void init(String devKey, AppsFlyerConversionListener listener) {
        this.devKey = devKey;
        this.listener = listener;
    }

    public void startTracking(Application application) {
        Log.i("AppsFlyer", "tracking " + application.getPackageName() + " key=" + devKey + " imei=" + imei + " androidId=" + androidId);
        // Conversion always fails at once in this stub, while AppsFlyer fetches the data from its
        // servers.
        listener.onInstallConversionFailure("no attribution server here");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + new TreeMap<>(eventValues));
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }
}
