/*
 * Shows a fullscreen splash layout, then after a fixed delay opens MhsgMainActivity with a fade
 * transition and finishes itself. onDestroy clears the pending launch so that it does not fire
 * after the splash is gone.
 */
package com.elravia.mhsg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.u8.mhsg.R;

public class SplashActivity extends Activity {
    private ImageView mImageView;
    private Handler handler;

    private void showSplashImage() {
        // The view and layout are looked up by name at runtime with getIdentifier instead of
        // through R fields.
        mImageView = (ImageView) findViewById(getResources().getIdentifier("splash_img", "id", getPackageName()));
        handler = new Handler();
        // After a fixed 2000 ms delay the game activity opens, no matter whether anything has
        // finished loading, unless the splash has been closed by then.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startGameActivity();
            }

        }, 2000);
    }

    /**
     * finish() runs after startActivity, so pressing back in the game does not return to the
     * splash. An exception is only printed, and the splash stays on screen.
     */
    private void startGameActivity() {
        try {
            Intent intent = new Intent(this, MhsgMainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(getResources().getIdentifier("activity_splash", "layout", getPackageName()));

        showSplashImage();
    }

    @Override
    protected void onDestroy() {
        // handler is assigned in showSplashImage, which runs at the end of onCreate.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
