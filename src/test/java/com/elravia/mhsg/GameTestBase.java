package com.elravia.mhsg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mhsg.u8.order.U8LoginUtils;
import com.mhsg.u8.order.U8OrderUtils;
import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;
import com.yxme.sdk.plugin.YxmePay;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import gameserver.GameServer;

/**
 * Starts the game server stand-in on the port of the developer config's tracking URL and the game
 * activity as Android does; after each test the singletons are dropped, as at a new app start.
 */
public abstract class GameTestBase {
    protected GameServer server;
    protected ActivityController<MhsgMainActivity> controller;
    protected MhsgMainActivity game;

    @Before
    public void startServer() throws Exception {
        // The message list is static and would carry messages over from the last test.
        UnityPlayer.messages.clear();
        server = new GameServer(18650).start();
    }

    @After
    public void reset() throws Exception {
        server.stop();
        dropSingletons();
        // These URLs, the server id and the paid flag are static and would leak into the next
        // test.
        U8LoginUtils.LOGIN_URL = "";
        U8LoginUtils.mServerId = "";
        U8OrderUtils.ORDER_URL = "";
        YxmePay.setPaid(false);
    }

    /** Drops the SDK singletons, as a new process would start without them. */
    protected static void dropSingletons() throws Exception {
        // Each class listed must have a static field named instance: a renamed field fails with
        // NoSuchFieldException, a moved class with ClassNotFoundException.
        String[] singletons = {"com.u8.sdk.ELNETEC", "com.u8.sdk.plugin.U8User", "com.u8.sdk.plugin.U8Pay",
                "com.u8.sdk.plugin.U8Share", "com.elnetec.ronghe.RongHeSDK", "com.yxme.sdk.YxmeSDK",
                "com.yxme.sdk.plugin.YxmeUser", "com.yxme.sdk.plugin.YxmePay", "com.yxme.sdk.plugin.YxmeShare",
                "com.yxme.sdk.analytics.UDAgent"};
        for (String name : singletons) {
            Field field = Class.forName(name).getDeclaredField("instance");
            // The instance fields are not public, so reflection must be allowed to write them.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected MhsgMainActivity startGame() {
        controller = Robolectric.buildActivity(MhsgMainActivity.class).setup();
        game = controller.get();
        // Runs work the activity posted while starting, before the test goes on.
        idle();
        return game;
    }

    /** Starts the game and does the Unity script's part of a login against the stand-in. */
    protected void startAndLogin() {
        startGame();
        game.SetCustomData("authurl:" + server.url("/auth"));
        game.SetCustomData("loginurl:" + server.url("/login"));
        game.SetCustomData("payurl:" + server.url("/order"));
        game.login();
        awaitMessage("U8AccountFun");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> condition) {
        Received.await(condition, new Runnable() {
            public void run() {
                // The main looper runs between checks so that posted callbacks can deliver.
                idle();
            }
        });
    }

    protected static List<String> messages(String method) {
        return Received.messages("Main Camera", method);
    }

    protected static String awaitMessage(String method) {
        return awaitMessage(method, 1);
    }

    /** The count-th message to the method, once it has come. */
    protected static String awaitMessage(final String method, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messages(method).size() >= count;
            }
        });
        // count is 1-based: count 2 gives the second message.
        return messages(method).get(count - 1);
    }

    protected void awaitTracked(final String logname, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.tracked(logname).size() >= count;
            }
        });
    }
}
