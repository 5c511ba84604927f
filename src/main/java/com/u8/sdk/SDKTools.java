/*
 * Provides static helpers: reading the Wi-Fi MAC address, and form or JSON POSTs over
 * HttpURLConnection that share one request routine. Callers get the reply body as a string, or
 * null for any failure, so a null check replaces exception handling.
 */
package com.u8.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class SDKTools {

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any exception, such as a missing Wi-Fi service, is printed and gives "".
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** POSTs the params as a form; the reply's body, or null when the URL is unset, unreachable or not OK. */
    public static String httpPost(String url, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            // Pairs come in the map's own iteration order, which ELNETEC keeps stable by using a
            // LinkedHashMap.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Keys and values are URL-encoded, and a null value becomes empty, so {sid:"a b",
                // channel:null} gives "sid=a+b&channel=".
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // An encoding failure gives null before any connection is made.
            return null;
        }
        return post(url, "application/x-www-form-urlencoded", body.toString());
    }

    /** POSTs the JSON; the reply's body, or null as above. */
    public static String httpPost(String url, JSONObject json) {
        return post(url, "application/json", json.toString());
    }

    private static String post(String url, String contentType, String body) {
        // A null or empty URL gives null with no request sent.
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 5 seconds to connect, 10 seconds to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // Needed to write a request body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status but 200, including other 2xx codes, gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ELNETEC", "http post failed: " + url + " " + e);
            return null;
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
