/*
 * Robolectric tests that drive VoiceChannelPlugin's static methods as the Unity scripts call them,
 * one test per job: init and join, members coming and going, exit, admin actions, mute, channel
 * detail and nicknames, and callback targets. A Peer is a second user in the channel whose events
 * can be awaited. awaitMessage waits for a message to a method that contains a given text. initAs,
 * join and aliceThenBob come from VoiceTestBase.
 */
package com.taldelor.voicechannel.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.voicechannel.unity3d.bridge.UnityCallbackBridge;
import com.unity3d.player.Received;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** One test a job, through VoiceChannelPlugin as the Unity scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest extends VoiceTestBase {

    @Test
    public void initAndJoinReportTheChannel() throws Exception {
        initAs("alice");
        Peer bob = new Peer("bob", 1024, "");
        // Bob is in channel 1024 before alice joins, so alice gets him as a member.
        join("1024", "");
        awaitMessage("onGetChannelMember", "bob");
        awaitMessage("notifyChannelMemberTypes", "\"alice\":0");
        awaitMessage("notifyChannelTalkMode", "{\"talkMode\":0}");
        // The first member-types message gives bob 1, while alice has 0.
        assertEquals(1, new JSONObject(messages("notifyChannelMemberTypes").get(0)).getInt("bob"));
        // Bob's side sees alice's joined state event.
        bob.awaitEvent("ALSDKMsgJoinedChannelUserState alice");
    }

    @Test
    public void aSecondMemberComesAndGoes() throws Exception {
        // Another listener beside the plug-in's: each listener hears of each member.
        UnityCallbackBridge other = new UnityCallbackBridge();
        other.addCallbackTarget("Other");
        VoiChannelAPI.getInstance().addListener(other);
        // aliceThenBob brings both users into the channel, so Other gets exactly one
        // onGetChannelMember.
        Peer bob = aliceThenBob();
        assertEquals(1, Received.messages("Other", "onGetChannelMember").size());
        // Bob joins channel 1, leaving alice's channel, so both listeners get
        // onRemoveChannelMember.
        bob.peerService.joinChannel(1, null);
        awaitMessage("onRemoveChannelMember", "bob");
        assertEquals(1, Received.messages("Other", "onRemoveChannelMember").size());
    }

    @Test
    public void exitChannelThenExit() {
        initAs("alice");
        join("1024", "");
        VoiceChannelPlugin.exitChannel();
        awaitMessage("onExitChannel", "true");
        VoiceChannelPlugin.exit();
        awaitMessage("onExit", "true");
    }

    @Test
    public void administratorManagesMembers() throws Exception {
        Peer bob = aliceThenBob();

        // Elevate gives bob 1 in the member types. Demote back to 0 is checked on the latest
        // message only, because earlier messages still hold 1.
        VoiceChannelPlugin.elevate("bob");
        awaitMessage("notifyChannelMemberTypes", "\"bob\":1");
        VoiceChannelPlugin.demote("bob");
        await(() -> messages("notifyChannelMemberTypes").get(messages("notifyChannelMemberTypes").size() - 1).contains("\"bob\":0"));

        // Silence and unsilence send onSilencedStateChanged true and then false, and the first
        // message names bob.
        VoiceChannelPlugin.silence("bob");
        awaitMessage("onSilencedStateChanged", "true");
        VoiceChannelPlugin.unsilence("bob");
        awaitMessage("onSilencedStateChanged", "false");
        assertTrue(messages("onSilencedStateChanged").get(0).contains("bob"));

        VoiceChannelPlugin.setChannelTalkMode(1);
        awaitMessage("notifyChannelTalkMode", "{\"talkMode\":1}");

        // Kicking sends bob a kicked-by-admin event and sends alice onRemoveChannelMember.
        VoiceChannelPlugin.kickMember("bob");
        bob.awaitEvent("ALSDKMsgUserKickedByAdmin bob");
        awaitMessage("onRemoveChannelMember", "bob");
    }

    @Test
    public void muteAndRestore() {
        initAs("alice");
        join("1024", "");
        VoiceChannelPlugin.mute();
        awaitMessage("onMuteStateChanged", "true");
        VoiceChannelPlugin.restore();
        awaitMessage("onMuteStateChanged", "false");
    }

    @Test
    public void channelDetailAndNicknames() {
        initAs("alice");
        join("1024", "");
        VoiceChannelPlugin.requestChannelDetail("1024");
        awaitMessage("onGetChannelDetail", "Room 1024");
        VoiceChannelPlugin.requestUserNickname(new String[]{"alice"});
        awaitMessage("onGetUserNickname", "ALICE");
    }

    @Test
    public void bridgeSendsEachEventToEachTarget() throws Throwable {
        VoiceChannelPlugin.setDebugLog(true);
        initAs("alice");
        new VoiceChannelPlugin().finalize(); // an instance Unity made, collected: the bridge stays
        // Other, added as a second target, gets onJoinChannel once. After it is removed it gets no
        // onExitChannel, while the main target still does.
        VoiceChannelPlugin.addCallback("Other");
        join("1024", "");
        assertEquals(1, Received.messages("Other", "onJoinChannel").size());
        VoiceChannelPlugin.removeCallback("Other");
        VoiceChannelPlugin.exitChannel();
        awaitMessage("onExitChannel", "true");
        assertTrue(Received.messages("Other", "onExitChannel").isEmpty());
        // With debug logging on, the plug-in logs under VoiceChannel-Unity3D. It is turned off
        // again so later tests run without it.
        assertTrue(ShadowLog.getLogsForTag("VoiceChannel-Unity3D").size() > 0);
        VoiceChannelPlugin.setDebugLog(false);
    }
}
