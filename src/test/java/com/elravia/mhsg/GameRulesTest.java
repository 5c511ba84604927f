package com.elravia.mhsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.mhsg.u8.order.U8LoginUtils;
import com.mhsg.u8.order.U8OrderUtils;
import com.u8.sdk.ELNETEC;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.plugin.U8Pay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the game's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameTestBase {

    private String authFailure(int state) {
        server.authState = state;
        startGame();
        game.SetCustomData("authurl:" + server.url("/auth"));
        game.login();
        return awaitMessage("ReflectMsg");
    }

    private String awaitDialogMessage() {
        // Waits until any alert dialog has been shown, then reads its message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void maintenanceIsReported() {
        assertEquals("maintenance", authFailure(7));
        // A failed auth must not send LoginU8.
        assertTrue(messages("LoginU8").isEmpty());
    }

    @Test
    public void bannedAccountIsReported() {
        assertEquals("account_banned", authFailure(9));
    }

    @Test
    public void refusedAuthShowsTheServersText() {
        // State 3 makes login show the server's own text in a dialog instead of sending a
        // ReflectMsg.
        server.authState = 3;
        server.authMessage = "服务器已满";
        startGame();
        game.SetCustomData("authurl:" + server.url("/auth"));
        game.login();
        assertEquals("服务器已满", awaitDialogMessage());
        assertTrue(messages("LoginU8").isEmpty());
    }

    @Test
    public void authWithoutUrlShowsTheTokenFailure() {
        startGame();
        // With no authurl set, login shows the token failure dialog.
        game.login();
        assertEquals("获取Token失败！", awaitDialogMessage());
    }

    @Test
    public void payBeforeLoginStopsAtTheChannel() {
        startGame();
        // Paying through U8Pay before login stops at the channel, which logs the not-logged-in
        // text under tag elnetec and sends no ReflectMsg.
        U8Pay.getInstance().pay(new PayParams());
        idle();
        assertTrue(GameJobsTest.logged("elnetec", "用户没有登录"));
        assertTrue(messages("ReflectMsg").isEmpty());
    }

    @Test
    public void refusedOrderShowsAToastAndDoesNotPay() throws Exception {
        startAndLogin();
        // An empty role id (seventh argument) makes the order fail with a toast. The sleep and
        // idle give any late pay result time to arrive before the test checks that none did.
        game.pay("3", "S3", "gem60", "60 gems", "gems", "6", "", "hero", "12", "1");
        await(() -> "获取订单号失败，请重新支付".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(200);
        idle();
        assertTrue(messages("ReflectMsg").isEmpty());
    }

    @Test
    public void failedServerLoginShowsAToast() {
        startAndLogin();
        // An empty server id makes LoginServer fail with a toast and send no AccountSend.
        game.LoginServer("");
        await(() -> "无法连接游戏服务器".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(messages("AccountSend").isEmpty());
    }

    @Test
    public void roleDataStatesMapToDataTypes() throws Exception {
        startAndLogin();
        // Each state maps to a dataType: createrole 2, enter 3, pay 6, exit 5, selectserver 1. The
        // state is also passed as orderId, so each log line can be told apart.
        String[][] cases = {{"createrole", "2"}, {"enter", "3"}, {"pay", "6"}, {"exit", "5"}, {"selectserver", "1"}};
        for (final String[] c : cases) {
            game.SetRoleData(c[0], "r1", "hero", "13", "3", "S3", "50", c[0]);
            await(() -> GameJobsTest.logged("ELNETEC", "received dataType=" + c[1] + " roleID=r1 roleLevel=13 serverID=3 moneyNum=50 orderId=" + c[0]));
        }
        // converstep is not logged as role data. It posts a converstep tracking event with the
        // eighth argument as stepnumid and with the role id and level, so no log line has
        // orderId=8070.
        game.SetRoleData("converstep", "r1", "hero", "13", "3", "S3", "50", "8070");
        await(() -> {
            for (org.json.JSONObject e : server.tracked("converstep")) {
                if ("8070".equals(e.getString("stepnumid"))) {
                    return "r1".equals(e.getString("roleid")) && e.getInt("rolelevel") == 13;
                }
            }
            return false;
        });
        assertFalse(GameJobsTest.logged("ELNETEC", "orderId=8070"));
    }

    @Test
    public void activationIsTrackedOnTheFirstRunOnly() throws Exception {
        startGame();
        awaitTracked("start", 1);
        // Destroying the activity and dropping the singletons acts as a new process. The second
        // run tracks start again but not active, so active stays at one; the sleep leaves room for
        // a late active post.
        controller.pause().stop().destroy();
        dropSingletons();
        startGame();
        awaitTracked("start", 2);
        Thread.sleep(200);
        assertEquals(1, server.tracked("active").size());
    }

    @Test
    public void gameExitDialogWhenTheSdkDoesNotOwnExit() {
        startGame();
        // An init result of false means the SDK does not own exit, so quitGame shows the game's
        // own dialog. The exithint text is everything after the first colon, so the colon inside
        // 今天到此为止:明天见 stays.
        ELNETEC.getInstance().onInitResult(new InitResult(false));
        game.SetCustomData("exithint:今天到此为止:明天见");
        game.quitGame();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今天到此为止:明天见", shadowOf(dialog).getMessage());
    }

    @Test
    public void customDataTakesTheUrlAfterTheFirstColon() {
        startGame();
        // SetCustomData splits at the first colon only, so each URL keeps its own colons. loginurl
        // sets U8LoginUtils.LOGIN_URL and payurl sets U8OrderUtils.ORDER_URL.
        game.SetCustomData("loginurl:http://localhost:1/login");
        game.SetCustomData("payurl:http://localhost:2/order");
        assertEquals("http://localhost:1/login", U8LoginUtils.LOGIN_URL);
        assertEquals("http://localhost:2/order", U8OrderUtils.ORDER_URL);
    }
}
