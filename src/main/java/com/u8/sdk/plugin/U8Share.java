package com.u8.sdk.plugin;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.IShare;
import com.u8.sdk.ShareParams;

/**
 * Hands the game's share call on to the channel's share plug-in.
 */
public class U8Share {
    private static U8Share instance;
    private IShare plugin;

    public static U8Share getInstance() {
        if (instance == null) {
            instance = new U8Share();
        }
        return instance;
    }

    /** Makes the plug-in named in the developer config, once. */
    public void init() {
        // A later init keeps the first plug-in, made with the activity current at that time.
        if (plugin == null) {
            plugin = (IShare) ELNETEC.getInstance().newPlugin("U8_SHARE_PLUGIN");
        }
    }

    public void share(String platform, ShareParams params) {
        // init must run first, or plugin is still null here.
        plugin.share(platform, params);
    }
}
