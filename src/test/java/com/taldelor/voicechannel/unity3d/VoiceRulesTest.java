package com.taldelor.voicechannel.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.taldelor.set.Monitor;
import com.taldelor.set.QualityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import voiceserver.VoiceBackend;

/** The rules the voice jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest extends VoiceTestBase {

    @Test
    public void channelTextForms() throws Exception {
        initAs("alice");
        // The channel may also be given as Base64 of a JSON object with roomId, here
        // {"roomId":2048}; NO_WRAP keeps a trailing newline out of the text. Both this join and
        // the detail request for the bare number 2048 refer to the same room.
        String encoded = Base64.encodeToString(new JSONObject().put("roomId", 2048).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        join(encoded, "");
        VoiceChannelPlugin.requestChannelDetail("2048");
        awaitMessage("onGetChannelDetail", "Room 2048");
        // Text that is neither a number nor such Base64 JSON gets onError with exception 0 instead
        // of a join.
        VoiceChannelPlugin.joinChannel("not a channel!", "");
        awaitMessage("onError", "{\"exception\":0}");
    }

    @Test
    public void wrongChannelPassword() throws Exception {
        initAs("alice");
        // Bob makes room 1024 with password secret first, so alice's wrong guess gets exception 5
        // and never an onJoinChannel.
        new Peer("bob", 1024, "secret");
        VoiceChannelPlugin.joinChannel("1024", "guess");
        awaitMessage("onError", "{\"exception\":5}");
        assertTrue(messages("onJoinChannel").isEmpty());
    }

    @Test
    public void tokensAreCachedAndAUsedOneIsRefreshedAfterAFailedConnection() throws Exception {
        initAs("alice");
        join("1024", "");
        VoiceChannelPlugin.exitChannel();
        awaitMessage("onExitChannel", "true");
        VoiceChannelPlugin.joinChannel("1024", "");
        await(() -> messages("onJoinChannel").size() == 2);
        // The second join reused the first join's token: only one was created, and it was asked
        // for over the HTTPS port.
        assertEquals(1, backend.tokensCreated);
        assertEquals("the token is asked for over HTTPS", 1, backend.tokensCreatedSecurely);

        VoiceChannelPlugin.exit();
        awaitMessage("onExit", "true");
        // A new backend starts its counters at zero, and its ports are handed to the plug-in
        // again. The count of 1 and the empty onError list then show that the plug-in fetched
        // exactly one fresh token after the cached one failed, and joined without reporting that
        // failure.
        backend.stop();
        backend = new VoiceBackend(System.getProperty("voice.keystore"), "changeit");
        VoiceChannelPlugin.setHostAndPort("localhost", backend.getHttpPort(), backend.getHttpsPort());
        VoiceChannelPlugin.joinChannel("1024", "");
        await(() -> messages("onJoinChannel").size() == 3);
        assertEquals(1, backend.tokensCreated);
        assertTrue(messages("onError").isEmpty());
    }

    @Test
    public void talkPermission() throws Exception {
        initAs("alice");
        Peer bob = new Peer("bob", 1024, "");
        join("1024", "");
        // Bob entered room 1024 first; his change to talk mode 1 reaches alice's plug-in as
        // notifyChannelTalkMode.
        bob.peerService.changeTalkMode(1);
        awaitMessage("notifyChannelTalkMode", "{\"talkMode\":1}");
        VoiceChannelPlugin.startTalking();
        settle();
        assertTrue("a common member may not talk in administrator-only mode", messages("onStartTalking").isEmpty());

        // No new startTalking call follows: the request alice made while barred starts her talk
        // once the mode goes back to 0.
        bob.peerService.changeTalkMode(0);
        awaitMessage("onStartTalking", "alice");

        bob.peerService.makeMemberMute("alice");
        // A mute from bob ends alice's talk, and the unmute starts it again without a new request
        // from her.
        awaitMessage("onStopTalking", "alice");
        bob.peerService.makeMemberUnMute("alice");
        await(() -> messages("onStartTalking").size() == 2);

        VoiceChannelPlugin.mute();
        // At least two, so a repeated stop report cannot stall the wait; the count of starts must
        // then stay at 2 through settle.
        await(() -> messages("onStopTalking").size() >= 2);
        settle();
        assertEquals("a self-muted member may not talk", 2, messages("onStartTalking").size());
        VoiceChannelPlugin.stopTalking();
        idle();
    }

    @Test
    public void highestLoadedQualityConfig() throws Exception {
        // Configs go in out of order, with priorities 1, 5 and 3, before init loads them. Mic
        // equals priority, so the mic check shows that the whole config with priority 5 was
        // picked.
        for (int priority : new int[]{1, 5, 3}) {
            backend.qualityConfigs.put(new JSONObject().put("priority", priority).put("mic", priority)
                    .put("audioType", 0).put("streamType", 3));
        }
        initAs("alice");
        // Configs load after init returns, so the test polls until getHighest stops giving null.
        await(() -> QualityManager.getInstance().getHighest() != null);
        assertEquals(5, QualityManager.getInstance().getHighest().priority);
        assertEquals(5, QualityManager.getInstance().getHighest().mic);
    }

    @Test
    public void monitorKeepsItsValueAfterStop() {
        Monitor monitor = Monitor.forKey("test.monitor");
        monitor.start(1L);
        monitor.setValue(2L);
        monitor.stop();
        // A value set after stop is dropped, so 3 never replaces 2; a new start sets the value
        // again, here to 0.
        monitor.setValue(3L);
        assertEquals(2L, monitor.getValue());
        monitor.start(0L);
        assertEquals(0L, monitor.getValue());
    }
}
