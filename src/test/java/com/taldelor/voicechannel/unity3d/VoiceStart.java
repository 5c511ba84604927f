package com.taldelor.voicechannel.unity3d;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The voice start (mvn test -Dtest=VoiceStart): the voice backend stand-in, then the
 * VoiceChannelPlugin calls Unity makes; prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceStart extends VoiceTestBase {

    @Test
    public void start() {
        initAs("player1");
        join("1024", "");
        // The talk mode arrives last of the join messages, so the printout covers the whole join.
        awaitMessage("notifyChannelTalkMode", "talkMode");
        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
    }
}
