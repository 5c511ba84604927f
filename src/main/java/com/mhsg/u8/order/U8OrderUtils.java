/*
 * Posts the product, price, server, role and extension to ORDER_URL and builds a U8Order from a
 * successful reply. Unlike login, it still posts when there is no token.
 */
package com.mhsg.u8.order;

import android.util.Log;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.PayParams;
import com.u8.sdk.SDKTools;
import com.u8.sdk.verify.UToken;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the game server for an order before a payment.
 */
public class U8OrderUtils {
    public static String ORDER_URL = "";

    /** The order, or null when the URL is unset, unreachable or the reply is not ok. */
    public static U8Order getOrder(PayParams params) {
        UToken token = ELNETEC.getInstance().getUToken();
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Without a token the userID field is sent as an empty string rather than skipping the
        // request.
        form.put("userID", token == null ? "" : String.valueOf(token.getUserID()));
        form.put("productID", params.getProductId());
        form.put("productName", params.getProductName());
        form.put("money", String.valueOf(params.getPrice()));
        form.put("serverID", params.getServerId());
        form.put("roleID", params.getRoleId());
        form.put("roleName", params.getRoleName());
        form.put("extension", params.getExtension());
        String reply = SDKTools.httpPost(ORDER_URL, form);
        try {
            JSONObject json = new JSONObject(reply);
            // Any state other than 1 means no order.
            if (json.getInt("state") != 1) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");
            // Only orderID is required. If payCode or extension is absent, optString gives an
            // empty string instead of failing.
            return new U8Order(data.getString("orderID"), data.optString("payCode"), data.optString("extension"));
        } catch (Exception e) {
            // A reply that fails to parse, or that lacks data or orderID, is logged whole and
            // gives null.
            Log.e("ELNETEC", "get order failed, reply: " + reply);
            return null;
        }
    }
}
