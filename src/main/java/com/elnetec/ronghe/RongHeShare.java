/*
 * Adapts the host's IShare interface by handing each share request, unchanged, to the RongHeSDK
 * singleton.
 */
package com.elnetec.ronghe;

import android.app.Activity;

import com.u8.sdk.IShare;
import com.u8.sdk.ShareParams;

public class RongHeShare implements IShare {

    private Activity context;

    public RongHeShare(Activity context) {
        this.context = context;
    }

    @Override
    public void share(String s, ShareParams shareParams) {
        RongHeSDK.getInstance().share(s, shareParams);
    }
}
