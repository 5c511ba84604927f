/*
 * Drives talking end to end inside one process. VoiceTestBase's paced microphone feeds a 440 Hz
 * tone to whichever service records, and a listener on every Robolectric AudioTrack keeps the
 * loudest sample played. Peers from aliceThenBob log talk-state events, while the plug-in reports
 * alice's side to VoiceObj. Tests cover hearing the speaker (also after the service is made
 * again), a recorder whose microphone did not start, silencing and self-mute, a deafened listener,
 * and the jitter decoder fed hand-built datagrams. The playback listener is static in the shadow,
 * so removePlayback takes it off after each test.
 */
package com.taldelor.voicechannel.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.taldelor.audio.AudioEngine;
import com.taldelor.audio.AudioRecorder;
import com.taldelor.audio.JitterDecoder;
import com.taldelor.jni.Native;
import com.taldelor.model.User;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/** Talking: recorded, encoded, relayed, decoded and played to the others in the channel. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTalkTest extends VoiceTestBase {
    /**
     * Loudest absolute sample written to any AudioTrack; it is atomic because the shadow callback
     * updates it while the test thread polls it.
     */
    private final AtomicInteger loudestPlayed = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener playback = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            // Samples are 16-bit little-endian PCM, and an odd trailing byte is skipped.
            for (int i = 0; i + 1 < data.length; i += 2) {
                // The low byte is masked to 0..255, the high byte keeps its sign through the
                // shift, and the cast to short gives the signed value: bytes 0x40 and 0x1F give
                // 8000.
                int sample = Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                loudestPlayed.accumulateAndGet(sample, Math::max);
            }
        }
    };

    @After
    public void removePlayback() {
        // Without this, the listener would keep counting in later tests.
        ShadowAudioTrack.removeAudioDataListener(playback);
    }

    @Test
    public void theOthersHearTheSpeaker() throws Exception {
        ShadowAudioTrack.addAudioDataListener(playback);
        Peer bob = aliceThenBob();
        // The tone starts only now; until then the microphone read zeros while the members
        // connected.
        toneAmplitude = 8000;

        VoiceChannelPlugin.startTalking();
        awaitMessage("onStartTalking", "alice");
        bob.awaitEvent("ALSDKMsgUserTalkStateChange alice ALSDKTalkStateTalking");
        // Some track played a sample above 1000; the threshold only has to tell the tone from
        // silence.
        await(() -> loudestPlayed.get() > 1000);
        await(() -> VoiceChannelPlugin.getCurrentVoiceTrafficSend() > 1000);
        VoiceChannelPlugin.stopTalking();
        awaitMessage("onStopTalking", "alice");
        bob.awaitEvent("ALSDKMsgUserTalkStateChange alice ALSDKTalkStatePassive");
        long firstTalk = VoiceChannelPlugin.getCurrentVoiceTrafficSend();

        VoiceChannelPlugin.startTalking();
        idle();
        // Only an idle has passed in the second talk, so a count below the first talk's shows the
        // send counter starts over with each talk rather than adding up.
        assertTrue(VoiceChannelPlugin.getCurrentVoiceTrafficSend() < firstTalk);
        VoiceChannelPlugin.stopTalking();
        settle();

        // The service made again, as after the system stopped it: microphone and track are new.
        services.add(Robolectric.buildService(AiLiaoService.class).create());
        // Reset so the next wait proves playback through the new service's track, not the old
        // maximum.
        loudestPlayed.set(0);
        VoiceChannelPlugin.startTalking();
        await(() -> loudestPlayed.get() > 1000);
        VoiceChannelPlugin.stopTalking();
        idle();
    }

    @Test
    public void aMicrophoneThatDidNotStartStillEndsTheStream() {
        // The released recorder cannot record; run executes on the test thread, so the test passes
        // only if it returns.
        AudioEngine.getInstance().getAudioRecord().release();
        new AudioRecorder(service, 0).run();
    }

    @Test
    public void silencedOrSelfMutedSpeakersAreNotRelayed() throws Exception {
        Peer bob = aliceThenBob();
        toneAmplitude = 8000;
        // The microphone source is shared, so bob's recorder reads the same 8000 tone.
        bob.peerService.setRecording(true);
        awaitMessage("onStartTalking", "bob");

        // Alice silencing bob shows up as a stop of his talk in her plug-in, and unsilence brings
        // a second onStartTalking while bob keeps recording.
        VoiceChannelPlugin.silence("bob");
        awaitMessage("onStopTalking", "bob");
        VoiceChannelPlugin.unsilence("bob");
        await(() -> messages("onStartTalking").size() == 2);

        // Bob's self-mute also ends his talk as alice sees it: a second onStopTalking.
        bob.peerService.selfMute();
        await(() -> messages("onStopTalking").size() == 2);
        bob.peerService.setRecording(false);
    }

    @Test
    public void aDeafenedMemberReceivesNothing() throws Exception {
        ShadowAudioTrack.addAudioDataListener(playback);
        Peer bob = aliceThenBob();
        bob.peerService.selfDeaf();
        // Waits until bob's own service reports him deafened before alice talks.
        bob.awaitEvent("ALSDKMsgUserSelfMutedOrDeafened bob deafened");
        toneAmplitude = 8000;
        VoiceChannelPlugin.startTalking();
        await(() -> VoiceChannelPlugin.getCurrentVoiceTrafficSend() > 1000);
        settle();
        VoiceChannelPlugin.stopTalking();
        idle();
        // The listener sees every AudioTrack in the process, so 0 also shows that alice's own
        // service played nothing.
        assertFalse(bob.events.contains("ALSDKMsgUserTalkStateChange alice ALSDKTalkStateTalking"));
        assertEquals(0, loudestPlayed.get());
    }

    /** A voice datagram as the relay hands it on: header, session, timestamp, length, Opus frame. */
    private static byte[] datagram(int codec, long timestamp, boolean last) {
        // Encodes 320 zero samples (40 ms at 8000 Hz, mono) to get one valid Opus frame of the
        // returned length.
        long encoder = Native.ailiaoEncoderCreate(8000, 1, 2048);
        byte[] frame = new byte[80];
        int length = Native.ailiaoEncode(encoder, new short[320], 320, frame, frame.length);
        byte[] data = new byte[128];
        // The codec sits in the top three bits of the first byte: 4 gives 0x80, 2 gives 0x40.
        data[0] = (byte) (codec << 5);
        PacketStream p = new PacketStream(data);
        p.next();
        // Session 7, matching the decoder built with 7 in the test below.
        p.writeLong(7);
        p.writeLong(timestamp);
        // The last frame is flagged by 8192 in the length field, so a 20-byte frame is written as
        // 8212.
        p.writeLong(last ? length | 8192 : length);
        byte[] payload = new byte[length];
        System.arraycopy(frame, 0, payload, 0, length);
        p.append(payload);
        // Copies only the bytes written, so the datagram ends with the frame rather than filling
        // all 128 bytes.
        byte[] packet = new byte[p.size()];
        System.arraycopy(data, 0, packet, 0, packet.length);
        return packet;
    }

    @Test
    public void decoderAcceptsOpusAndStopsAfterTheLastFrame() {
        JitterDecoder.JitterListener listener = new JitterDecoder.JitterListener() {
            public void onPacket(JitterDecoder decoder) {
            }
        };
        JitterDecoder decoder = new JitterDecoder(new User(), 7, true, 8000);
        byte[] wrongCodec = datagram(2, 0, false);
        // A codec 2 datagram is refused.
        assertFalse(decoder.handlePacket(new PacketStream(wrongCodec), wrongCodec, listener));

        byte[] first = datagram(4, 0, false);
        byte[] last = datagram(4, 4, true);
        assertTrue(decoder.handlePacket(new PacketStream(first), first, listener));
        assertTrue(decoder.handlePacket(new PacketStream(last), last, listener));
        // Each buffered frame fills one request of 320 samples; after the two frames and the
        // last-frame flag, a third fill gives false.
        assertTrue(decoder.fillBuffer(320));
        assertTrue(decoder.fillBuffer(320));
        assertFalse("inactive after the last-frame marker", decoder.fillBuffer(320));
    }
}
