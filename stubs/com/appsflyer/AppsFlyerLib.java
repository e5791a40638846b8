/*
 * Stand-in (stubs/) for the AppsFlyer SDK, put in its place on the test class path: the real SDK
 * needs AppsFlyer's servers to attribute an install. It has only the members the SDK calls. It
 * keeps the listener that init gets; start hands it what AppsFlyer's servers would send for this
 * install, as given by whoever plays those servers through setServerAnswer: the attribution with
 * is_first_launch true on the install's first start only (counted in the app's own preferences),
 * or the error they report. Started from an Activity whose intent carries a deep link, it also
 * hands the link's query parameters to onAppOpenAttribution.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static Map<String, Object> serverAttribution;
    private static String serverError = "No attribution for this install";

    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** What AppsFlyer's servers answer for this install: its attribution, or else the error. */
    public static void setServerAnswer(Map<String, Object> attribution, String error) {
        serverAttribution = attribution;
        serverError = error;
    }

    public void setLogLevel(AFLogger.LogLevel level) {
    }

    public void setDebugLog(boolean enabled) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        int launches = prefs.getInt("launches", 0);
        prefs.edit().putInt("launches", launches + 1).commit();
        if (listener == null) return;

        if (serverAttribution != null) {
            Map<String, Object> data = new HashMap<>(serverAttribution);
            data.put("is_first_launch", launches == 0);
            listener.onConversionDataSuccess(data);
        } else {
            listener.onConversionDataFail(serverError);
        }

        Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        if (link != null && link.isHierarchical()) {
            Map<String, String> params = new LinkedHashMap<>();
            for (String name : link.getQueryParameterNames()) params.put(name, link.getQueryParameter(name));
            listener.onAppOpenAttribution(params);
        }
    }
}
