/*
 * Acts as the one entry point between the game and the channel layer. init stores the activity,
 * loads the config once, then calls init on U8User, U8Pay and U8Share; pay and share build their
 * plug-ins by reflection through newPlugin. Channel results go to the single listener; a sign-in
 * result is also POSTed to the auth URL on a new thread, parsed into a UToken and reported through
 * onAuthResult on the main thread.
 */
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8Share;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.UToken;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The channel SDK layer: holds the game activity and the developer config, makes the channel's
 * plug-ins, hands results on to the game's listener, authenticates sign-ins with the game server
 * and hands the activity's lifecycle on to the channel.
 */
public class ELNETEC {
    /**
     * Read from the app's assets folder by loadConfig.
     */
    private static final String CONFIG_FILE = "developer_config.properties";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ELNETEC instance;

    /**
     * Bound to the main looper, so runOnMainThread can be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity context;
    /**
     * Null until loadConfig runs; newPlugin and the channel queries need it set first.
     */
    private SDKParams sdkParams;
    private IU8SDKListener listener;
    private ActivityCallbackAdapter activityCallback;
    /**
     * When this is null or empty, httpPost returns null and the sign-in is reported as failed.
     */
    private String authUrl;
    /**
     * Replaced only after a successful auth; a failed one leaves the previous token in place.
     */
    private UToken uToken;

    public static ELNETEC getInstance() {
        if (instance == null) {
            instance = new ELNETEC();
        }
        return instance;
    }

    /**
     * The first call wins, whether it comes from the application hooks or from init. If the file
     * cannot be read, the properties stay empty, so getString gives "" and getInt gives 0.
     */
    private void loadConfig(Context ctx) {
        if (sdkParams != null) {
            return;
        }
        Properties properties = new Properties();
        try {
            InputStream in = ctx.getAssets().open(CONFIG_FILE);
            properties.load(in);
            in.close();
        } catch (Exception e) {
            Log.e("ELNETEC", "load " + CONFIG_FILE + " failed: " + e);
        }
        sdkParams = new SDKParams(properties);
    }

    /**
     * The order matters: newPlugin passes context to each plug-in constructor and reads class
     * names from sdkParams, so both must be set before the plug-ins init.
     */
    public void init(Activity activity) {
        context = activity;
        loadConfig(activity);
        U8User.getInstance().init();
        U8Pay.getInstance().init();
        U8Share.getInstance().init();
    }

    /** Makes the plug-in whose class the config names under key, through its (Activity) constructor. */
    public Object newPlugin(String key) {
        // A missing key gives "", which Class.forName cannot load, so this ends in the
        // RuntimeException below.
        String name = sdkParams.getString(key);
        try {
            // getConstructor finds only a public constructor taking exactly an Activity.
            return Class.forName(name).getConstructor(Activity.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("cannot make plug-in " + name, e);
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public int getCurrChannel() {
        // 0 when U8_CHANNEL is missing or not a number.
        return sdkParams.getInt("U8_CHANNEL");
    }

    public boolean isKrSDK() {
        // An exact, case-sensitive match, so "KR" does not count.
        return "kr".equals(sdkParams.getString("U8_SDK"));
    }

    public boolean isYijie() {
        return "yijie".equals(sdkParams.getString("U8_SDK"));
    }

    public boolean isQuickSdk() {
        return "quick".equals(sdkParams.getString("U8_SDK"));
    }

    public boolean isKuaifa() {
        return "kuaifa".equals(sdkParams.getString("U8_SDK"));
    }

    public void SetAuthUrl(String url) {
        authUrl = url;
    }

    /** The game server's answer to the last authenticated sign-in, or null. */
    public UToken getUToken() {
        return uToken;
    }

    public String getSDKUserID() {
        return uToken == null ? null : uToken.getSdkUserID();
    }

    public void runOnMainThread(Runnable runnable) {
        // post always queues the runnable, so even a main-thread caller sees it run later, not
        // inline.
        mainHandler.post(runnable);
    }

    public void setSDKListener(IU8SDKListener listener) {
        this.listener = listener;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        activityCallback = callback;
    }

    public void onResult(int code, String msg) {
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    public void onInitResult(InitResult result) {
        if (listener != null) {
            listener.onInitResult(result);
        }
    }

    public void onLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void onLoginResult(LoginResult result) {
        if (listener != null) {
            listener.onLoginResult(result);
        }
        // Authentication starts whether or not a listener is set; the listener sees the raw
        // sign-in first.
        auth(result);
    }

    /** POSTs the sign-in to the auth URL on a background thread and reports the answer on the main thread. */
    private void auth(final LoginResult result) {
        // A new thread per sign-in keeps the network call off the main thread, where Android
        // forbids it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps insertion order, so the form body lists sid, channel,
                // expansion, version, sdkversion in that order.
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("sid", result.getSid());
                params.put("channel", result.getChannel());
                params.put("expansion", result.getExpansion());
                params.put("version", result.getVersion());
                params.put("sdkversion", result.getSdkversion());
                // Null when the request fails; the JSON parse below then throws, is caught, and
                // success stays false.
                String reply = SDKTools.httpPost(authUrl, params);

                boolean success = false;
                int authStatus = 0;
                int code = 0;
                String sum = "";
                String token = "";
                String ext = "";
                try {
                    JSONObject json = new JSONObject(reply);
                    // getInt throws when "state" is missing, which counts as a failure; code and
                    // ext fall back to 0 and "".
                    authStatus = json.getInt("state");
                    code = json.optInt("code");
                    ext = json.optString("ext");
                    // Only state 1 counts as success. A reply {"state":2,"code":5} is reported as
                    // onAuthResult(false, 2, 5, "", "", "").
                    if (authStatus == 1) {
                        JSONObject data = json.getJSONObject("data");
                        uToken = new UToken(data.getInt("userID"), data.getString("sdkUserID"),
                                data.getString("token"), data.optString("extension"));
                        // sum carries the whole data object as JSON text.
                        sum = data.toString();
                        token = uToken.getToken();
                        success = true;
                    }
                } catch (Exception e) {
                    Log.e("ELNETEC", "auth failed, reply: " + reply);
                }
                // The locals above are reassigned, so final copies are needed for the inner class
                // below.
                final boolean fSuccess = success;
                final int fAuthStatus = authStatus;
                final int fCode = code;
                final String fSum = sum;
                final String fToken = token;
                final String fExt = ext;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the runnable runs, so one swapped in meanwhile
                        // receives the result.
                        if (listener != null) {
                            listener.onAuthResult(fSuccess, fAuthStatus, fCode, fSum, fToken, fExt);
                        }
                    }
                });
            }
        }).start();
    }

    public void onCreate() {
        if (activityCallback != null) {
            activityCallback.onCreate();
        }
    }

    public void onStart() {
        if (activityCallback != null) {
            activityCallback.onStart();
        }
    }

    public void onStop() {
        if (activityCallback != null) {
            activityCallback.onStop();
        }
    }

    public void onRestart() {
        if (activityCallback != null) {
            activityCallback.onRestart();
        }
    }

    public void onResume() {
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    public void onPause() {
        if (activityCallback != null) {
            activityCallback.onPause();
        }
    }

    public void onDestroy() {
        if (activityCallback != null) {
            activityCallback.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (activityCallback != null) {
            activityCallback.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallback != null) {
            activityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityCallback != null) {
            activityCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onBackPressed() {
        if (activityCallback != null) {
            activityCallback.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallback != null) {
            activityCallback.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Loads the config from the base context before any activity exists; later loadConfig calls
     * keep this copy.
     */
    public void onAppAttachBaseContext(Application app, Context base) {
        loadConfig(base);
    }

    public void onAppCreate(Application app) {
        loadConfig(app);
    }

    public void onAppConfigurationChanged(Application app, Configuration newConfig) {
    }

    public void onAppTerminate(Application app) {
    }
}
