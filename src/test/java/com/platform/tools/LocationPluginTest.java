/*
 * Checks that LocationPlugin turns the last known GPS fix into one JSON message to Unity with
 * address fields, or flag false when there is no fix. A Robolectric shadow replaces every
 * Geocoder, so getFromLocation returns the one address the test stores in
 * OneAddressGeocoder.address, whatever the coordinates.
 */
package com.platform.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPluginTest.OneAddressGeocoder.class)
public class LocationPluginTest extends PluginTestBase {

    /** Every Geocoder answers with the one address a test sets. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * It is static so the test can set it before the plug-in makes its own Geocoder. Nothing
         * here clears it between tests.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    /**
     * Runs init, register, one looper idle and unregister, expects exactly one message, and parses
     * it as JSON.
     */
    private JSONObject locate() throws Exception {
        LocationPlugin plugin = new LocationPlugin();
        plugin.init();
        plugin.register();
        shadowOf(Looper.getMainLooper()).idle();
        plugin.unregister();
        List<String> sent = sent(LocationPlugin.UNITY_METHOD_NAME);
        assertEquals(1, sent.size());
        return new JSONObject(sent.get(0));
    }

    @Test
    public void gpsFixSendsTheAddress() throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setCountryCode("CN");
        address.setLocality("上海");
        address.setPostalCode("200000");
        address.setSubLocality("浦东");
        address.setAddressLine(0, "世纪大道 1 号");
        OneAddressGeocoder.address = address;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix is set as the GPS provider's last known location on the activity's
        // LocationManager.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        JSONObject json = locate();
        assertTrue(json.getBoolean("flag"));
        assertEquals("中国", json.getString("country"));
        assertEquals("CN", json.getString("country_code"));
        assertEquals("上海", json.getString("city"));
        assertEquals("200000", json.getString("city_code"));
        assertEquals("浦东", json.getString("district"));
        assertEquals("世纪大道 1 号", json.getString("addr"));
    }

    @Test
    public void noFixSendsFailure() throws Exception {
        // With no last known location, one message is still sent, with flag false.
        assertFalse(locate().getBoolean("flag"));
    }
}
