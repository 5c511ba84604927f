/*
 * Every method forwards straight to one Baidu LocationClient built from the given context, so
 * registration, start and stop follow that client's own rules and order.
 */
package com.platform.tools.location;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 定位服务，封装LocationClient
 */
public class LocationService {
    /**
     * Created once in the constructor and shared by every method.
     */
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
    }

    public void registerListener(BDLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void unregisterListener(BDLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
