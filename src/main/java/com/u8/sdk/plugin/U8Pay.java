package com.u8.sdk.plugin;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.IPay;
import com.u8.sdk.PayParams;

/**
 * Hands the game's pay call on to the channel's pay plug-in.
 */
public class U8Pay {
    private static U8Pay instance;
    private IPay plugin;

    public static U8Pay getInstance() {
        if (instance == null) {
            instance = new U8Pay();
        }
        return instance;
    }

    /** Makes the plug-in named in the developer config, once. */
    public void init() {
        // A later init keeps the first plug-in, made with the activity current at that time.
        if (plugin == null) {
            plugin = (IPay) ELNETEC.getInstance().newPlugin("U8_PAY_PLUGIN");
        }
    }

    public void pay(PayParams params) {
        // init must run first, or plugin is still null here.
        plugin.pay(params);
    }
}
