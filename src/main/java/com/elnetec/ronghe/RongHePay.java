/*
 * Adapts IPay by handing each pay request, with the Activity given at construction, to the
 * RongHeSDK singleton.
 */
package com.elnetec.ronghe;

import android.app.Activity;

import com.u8.sdk.IPay;
import com.u8.sdk.PayParams;

public class RongHePay implements IPay {
	private Activity context;
	public RongHePay(Activity context){
		this.context = context;
	}
	@Override
	public void pay(PayParams params) {
		RongHeSDK.getInstance().pay(context,params);
	}

}
