// Stand-in for the Baidu location SDK's LocationClient, over Android's LocationManager and
// Geocoder: start() takes the last known GPS fix, else the network one, fills the address from the
// Geocoder and reports it on the main thread; with no fix it reports TypeCriteriaException.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Posts one lookup of the last known fix on the main thread, unlike Baidu's client, which
     * starts its own locating service and may report again at its option's scan span.
     */
    public void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation result = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }

    public void stop() {
        // Only drops a report that has not run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            result.locType = BDLocation.TypeGpsLocation;
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                result.locType = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            result.locType = BDLocation.TypeCriteriaException;
            return result;
        }
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                result.country = address.getCountryName();
                result.countryCode = address.getCountryCode();
                result.city = address.getLocality();
                result.cityCode = address.getPostalCode();
                result.district = address.getSubLocality();
                result.addrStr = address.getAddressLine(0);
            }
        } catch (IOException e) {
            result.locType = BDLocation.TypeNetWorkException;
        }
        return result;
    }
}
