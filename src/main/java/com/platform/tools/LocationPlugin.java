/*
 * Forwards location results to Unity as JSON strings. init() must run first to build the
 * LocationService on the application context. register() then attaches the listener and starts the
 * service, and unregister() detaches and stops it. Each result is classified by its location type
 * into a success flag and a message, packed with country, city, district and address fields,
 * logged, and sent to onLocationChange.
 */
package com.platform.tools;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.platform.tools.location.LocationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位插件
 */
public class LocationPlugin extends ToolsPlugin {

    public static final String UNITY_METHOD_NAME = "onLocationChange";
    /**
     * Stays null until init() runs, and both register() and unregister() dereference it, so init()
     * must be called first.
     */
    private LocationService locationService;

    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Null results and server-error results skip the classification below and take the
            // failure branch at the end.
            if (null != bdLocation && bdLocation.getLocType() != BDLocation.TypeServerError) {
                String msg = "";
                // Only GPS, network and offline results set isSuccess to true. Every other type
                // leaves it false and only picks the message.
                boolean isSuccess = false;
                if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    msg = "gps定位成功";
                    isSuccess = true;
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    msg = "网络定位成功";
                    isSuccess = true;
                } else if (bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    msg = "离线定位成功，离线定位结果也是有效的";
                    isSuccess = true;
                } else if (bdLocation.getLocType() == BDLocation.TypeServerError) {
                    msg = "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因";
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkException) {
                    msg = "网络不同导致定位失败，请检查网络是否通畅";
                } else if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
                    msg = "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机";
                } else {
                    msg = "定位失败";
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    // The outer check already guarantees bdLocation is non-null here. Failed types
                    // therefore still send flag false together with whatever address fields the
                    // result holds.
                    if (null != bdLocation) {
                        jsonObject.put("flag", isSuccess);
                        jsonObject.put("msg", msg);
                        jsonObject.put("country", bdLocation.getCountry());
                        jsonObject.put("country_code", bdLocation.getCountryCode());
                        jsonObject.put("city", bdLocation.getCity());
                        jsonObject.put("city_code", bdLocation.getCityCode());
                        jsonObject.put("district", bdLocation.getDistrict());
                        jsonObject.put("addr", bdLocation.getAddrStr());
                    } else {
                        jsonObject.put("flag", false);
                        jsonObject.put("msg", "定位失败");
                    }

                } catch (JSONException e) {
                    // If a put throws, the object keeps only the keys added before it, and it is
                    // still logged and sent.
                    e.printStackTrace();
                }
                Log.i("PlatformAndroidTool", jsonObject.toString());
                sendUnityMessage(UNITY_METHOD_NAME, jsonObject.toString());
            } else {
                // Failure payload with empty country and city, so Unity still receives those keys
                // when no usable result exists.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("flag", false);
                    jsonObject.put("msg", "定位失败");
                    jsonObject.put("country", "");
                    jsonObject.put("city", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("PlatformAndroidTool", jsonObject.toString());
                sendUnityMessage(UNITY_METHOD_NAME, jsonObject.toString());
            }
        }
    };

    public void init() {
        // The service gets the application context rather than the Unity activity.
        locationService = new LocationService(mContext.getApplicationContext());
    }

    public void register() {
        locationService.registerListener(mListener);
        locationService.start();
    }

    public void unregister() {
        locationService.unregisterListener(mListener);
        locationService.stop();
    }

}
