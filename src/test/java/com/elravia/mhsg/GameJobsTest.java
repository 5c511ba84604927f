package com.elravia.mhsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

import com.u8.mhsg.R;
import com.u8.sdk.ELNETEC;
import com.u8.sdk.LoginResult;
import com.yxme.sdk.plugin.YxmePay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/** One test a job, through MhsgMainActivity as the Unity scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameTestBase {

    @Test
    public void splashOpensTheGameWhichInitialisesTheSdk() {
        assertNotNull("the application hook loads the config", ELNETEC.getInstance().getSDKParams());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.splash_img));
        // Idling the looper for 1.9 s stops short of the splash delay, so the splash must still be
        // up. The next 0.2 s (2.1 s in all) passes the delay, and the splash starts the game and
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MhsgMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.splash_fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.splash_fade_out, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
        assertTrue(splash.isFinishing());

        // startGame builds a fresh MhsgMainActivity rather than using the splash's intent. It
        // checks that the game forces landscape, becomes the SDK's context, and posts one start
        // tracking event.
        startGame();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(game, ELNETEC.getInstance().getContext());
        awaitTracked("start", 1);
    }

    @Test
    public void loginAuthenticatesAndTellsUnity() throws Exception {
        startAndLogin();
        // "1" to LoginU8 is the success flag. U8AccountFun then carries the account as JSON, whose
        // userID and sdkUserID must match the token the SDK holds.
        assertEquals("1", awaitMessage("LoginU8"));
        JSONObject account = new JSONObject(awaitMessage("U8AccountFun"));
        assertEquals(ELNETEC.getInstance().getUToken().getUserID(), account.getInt("userID"));
        assertEquals(ELNETEC.getInstance().getSDKUserID(), account.getString("sdkUserID"));
        awaitTracked("sdkstart", 1);
        // Other converstep steps may be recorded as well, so the loop looks for stepnumid 8063
        // among them rather than checking the first event.
        await(() -> {
            for (JSONObject step : server.tracked("converstep")) {
                if ("8063".equals(step.getString("stepnumid"))) {
                    return true; // authFinish
                }
            }
            return false;
        });
    }

    @Test
    public void loginWithCustomInfoSignsInToo() {
        startGame();
        // Only the auth URL is set here. login with custom info must still reach LoginU8 without
        // the login and pay URLs.
        game.SetCustomData("authurl:" + server.url("/auth"));
        game.login("{\"from\":\"unity\"}");
        assertEquals("1", awaitMessage("LoginU8"));
    }

    @Test
    public void loginServerSendsTheNineAccountFields() {
        startAndLogin();
        // With server id 3, AccountSend arrives as a comma-separated list of nine fields. The
        // userID is first and the server id is fifth (index 4).
        game.LoginServer("3");
        String[] fields = awaitMessage("AccountSend").split(",");
        assertEquals(9, fields.length);
        assertEquals(String.valueOf(ELNETEC.getInstance().getUToken().getUserID()), fields[0]);
        assertEquals("3", fields[4]);
    }

    @Test
    public void payGetsAnOrderAndReportsTheResult() throws Exception {
        startAndLogin();
        // With paid false, the first pay fails with code 11 but still tracks one rechargebut event
        // carrying role id r1. After setPaid(true) the same pay reports success, so the second
        // ReflectMsg is awaited (count 2).
        game.pay("3", "S3", "gem60", "60 gems", "gems", "6", "r1", "hero", "12", "1");
        assertEquals("pay failed. code:11", awaitMessage("ReflectMsg"));
        awaitTracked("rechargebut", 1);
        assertEquals("r1", server.tracked("rechargebut").get(0).getString("roleid"));

        YxmePay.setPaid(true);
        game.pay("3", "S3", "gem60", "60 gems", "gems", "6", "r1", "hero", "12", "1");
        assertEquals("pay success or paying.", awaitMessage("ReflectMsg", 2));
    }

    @Test
    public void roleDataReachesTheAnalytics() {
        startAndLogin();
        game.SetRoleData("levelup", "r1", "hero", "13", "3", "S3", "50");
        // The levelup state is logged as dataType 4. With seven arguments the orderId is 0; with
        // an eighth argument the orderId is that value (x9).
        await(() -> logged("ELNETEC", "received dataType=4 roleID=r1 roleLevel=13 serverID=3 moneyNum=50 orderId=0"));
        game.SetRoleData("levelup", "r1", "hero", "14", "3", "S3", "50", "x9");
        await(() -> logged("ELNETEC", "dataType=4 roleID=r1 roleLevel=14 serverID=3 moneyNum=50 orderId=x9"));
    }

    @Test
    public void logoutTellsUnity() {
        startAndLogin();
        game.logout();
        assertEquals("logout", awaitMessage("SdkLogout"));
    }

    @Test
    public void quitGameShowsTheChannelExitDialog() {
        startGame();
        game.quitGame();
        // Idling runs the posted work, so the dialog exists before it is read.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认要退出游戏？", shadowOf(dialog).getMessage());
    }

    @Test
    public void shareStartsASendChooser() {
        startGame();
        game.share("wechat", "标题", "http://t", "src", "http://s", "内容", "http://u", "http://i", "c");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("内容 http://s", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customDataAndQueries() throws Exception {
        startGame();
        // In this setup channelid answers "1", and any other key answers an empty string.
        assertEquals("1", game.GetCustomData("channelid"));
        assertEquals("", game.GetCustomData("other"));
        assertFalse(game.isMsdkLogin());
        assertEquals(Build.VERSION.SDK_INT, game.getSdkVersion());
        game.splashFinish();
        idle();
        // encodeLoginResult copies sid and expansion into the JSON and adds a mac field.
        JSONObject json = game.encodeLoginResult(new LoginResult("sid1", "1", "exp", "1.6.5", "1", true));
        assertEquals("sid1", json.getString("sid"));
        assertEquals("exp", json.getString("expansion"));
        assertTrue(json.has("mac"));
    }

    @Test
    public void lifecycleReachesTheChannelSdk() {
        startGame();
        controller.newIntent(new Intent("x"));
        game.onActivityResult(1, 2, null);
        game.onRequestPermissionsResult(3, new String[0], new int[0]);
        game.onConfigurationChanged(new Configuration());
        // This chain runs pause, stop, restart, start, resume, pause, stop, destroy, which gives
        // onRestart along with a second onStart and onResume. Only the presence of each call is
        // checked, not order or count.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        // Each step should reach the channel SDK, which logs a line under tag YxmeSDK starting
        // with the call's name. Matching is by prefix, so "onActivityResult 1 2" matches whatever
        // follows it.
        String[] expected = {"onCreate", "onStart", "onResume", "onNewIntent", "onActivityResult 1 2",
                "onRequestPermissionResult 3", "onPause", "onStop", "onRestart", "onDestroy"};
        for (String call : expected) {
            assertTrue(call, loggedStart("YxmeSDK", call));
        }
    }

    @Test
    public void trackingSendsTheCommonFields() throws Exception {
        startAndLogin();
        // Every tracking post carries the common fields appname, channel, package_name and time.
        awaitTracked("active", 1);
        JSONObject active = server.tracked("active").get(0);
        assertEquals("qmpz", active.getString("appname"));
        assertEquals("1", active.getString("channel"));
        assertEquals("com.u8.mhsg", active.getString("package_name"));
        assertTrue(active.has("time"));
        // The enter state posts a login tracking event. Its accname comes from the token's
        // sdkUserID, and its server_name is the role data's server name (S3).
        game.SetRoleData("enter", "r1", "hero", "13", "3", "S3", "50");
        awaitTracked("login", 1);
        JSONObject login = server.tracked("login").get(0);
        assertEquals(String.valueOf(ELNETEC.getInstance().getUToken().getSdkUserID()), login.getString("accname"));
        assertEquals("S3", login.getString("server_name"));
    }

    /**
     * logged matches any message for the tag that contains the text, while loggedStart requires
     * the text at the start. Both return false when the tag has no logs. GameRulesTest reuses
     * them.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static boolean loggedStart(String tag, String text) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : items) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
