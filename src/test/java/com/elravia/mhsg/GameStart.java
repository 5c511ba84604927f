package com.elravia.mhsg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (mvn test -Dtest=GameStart): the game server stand-in, the launcher as Android starts
 * it, the game after the 2 s splash, then the Unity script's part of a login; prints what Unity
 * receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart extends GameTestBase {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds is the splash hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The game starts with the splash's intent, as Android would start it.
        game = Robolectric.buildActivity(MhsgMainActivity.class, next).setup().get();
        game.SetCustomData("authurl:" + server.url("/auth"));
        game.SetCustomData("loginurl:" + server.url("/login"));
        game.SetCustomData("payurl:" + server.url("/order"));
        game.login();
        // U8AccountFun is the last message of a login. Everything Unity got up to then is printed
        // in the order sent.
        awaitMessage("U8AccountFun");
        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
    }
}
