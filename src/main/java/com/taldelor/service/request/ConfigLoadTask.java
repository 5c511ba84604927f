/*
 * Fetches quality settings over HTTPS, describing the device through its android.os.Build fields,
 * and installs the returned list into QualityManager. It runs on ApiClient's pool. No listener is
 * called, so a null response, a non-200 status or malformed JSON leaves the current qualities
 * unchanged.
 */
package com.taldelor.service.request;

import com.taldelor.service.request.ApiClient.ApiMethod;

import android.os.Build;
import android.util.Log;

import com.taldelor.set.QualityConfig;
import com.taldelor.set.QualityManager;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoadTask implements Runnable {

    private final ApiClient owner;

    public ConfigLoadTask(ApiClient owner) {
        this.owner = owner;
    }

	@Override
	public void run() {
		// Every Build value is sent as its own form field. TIME is a long, so it is concatenated
		// into text first.
		Map<String,String> params = new HashMap<String, String>();
        params.put("BOARD", Build.BOARD);
        params.put("BRAND", Build.BRAND);
        params.put("CPU_ABI", Build.CPU_ABI);
        params.put("DEVICE", Build.DEVICE);
        params.put("DISPLAY", Build.DISPLAY);
        params.put("FINGERPRINT", Build.FINGERPRINT);
        params.put("HOST", Build.HOST);
        params.put("ID", Build.ID);
        params.put("MANUFACTURER", Build.MANUFACTURER);
        params.put("MODEL", Build.MODEL);
        params.put("PRODUCT", Build.PRODUCT);
        params.put("TAGS", Build.TAGS);
        params.put("TIME", "" + Build.TIME);
        params.put("TYPE", Build.TYPE);
        params.put("USER", Build.USER);
        String response = ApiClient.sendSecure("app", params, ApiMethod.LoadConfig);
		Log.d("WebService", "load config: " + response);
		if (response != null) {
			try {
				JSONObject responseObject = new JSONObject(response);
				String status = responseObject.getString("status");
				// The status arrives as a string such as "200" and is compared as an integer.
				int value = Integer.parseInt(status);
                if (value == 200) {
					JSONArray configsArray = responseObject
							.getJSONArray("configs");
                    List<QualityConfig> result = new ArrayList<QualityConfig>();
					for (int i = 0; i < configsArray.length(); i++) {
						JSONObject item = configsArray.getJSONObject(i);
                        // One malformed item throws JSONException and skips setQualities, so a
                        // partial list is never installed.
                        result.add(QualityConfig.fromJson(item));
					}

                    // Only reached on status 200, with the configs kept in the server's array
                    // order.
                    QualityManager.getInstance().setQualities(result);
				}
			} catch (JSONException e) {
			}
		}
    }
}
