// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// Share: starts an ACTION_SEND chooser with the share's fields.
package com.yxme.sdk.plugin;

import android.content.Intent;

import com.yxme.sdk.ShareParams;
import com.yxme.sdk.YxmeSDK;

public class YxmeShare {
    private static YxmeShare instance;

    public static YxmeShare getInstance() {
        if (instance == null) {
            instance = new YxmeShare();
        }
        return instance;
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, params.content + (params.sourceUrl == null ? "" : " " + params.sourceUrl));
        YxmeSDK.getInstance().getContext().startActivity(Intent.createChooser(send, params.title));
    }
}
