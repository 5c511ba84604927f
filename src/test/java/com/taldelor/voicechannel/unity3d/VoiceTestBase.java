/*
 * Gives each Unity plug-in test a fresh setup and the tools to wait in it. Before each test it
 * starts a VoiceBackend, sets up a UnityPlayerActivity, creates the main AiLiaoService, registers
 * that service's binder for binding, and installs one microphone source for every AudioRecord.
 * After each test, reset exits the plug-in, destroys every service in services, stops the backend,
 * waits for the services' threads, and nulls the SDK's static instances by reflection. Tests act
 * through VoiceChannelPlugin and wait with await, awaitMessage or settle, all of which run idle so
 * that main-looper work and started-service intents keep moving. Peer adds further members as
 * extra services driven by intents, each recording its callbacks as text.
 */
package com.taldelor.voicechannel.unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.taldelor.service.AiLiaoService;
import com.taldelor.service.AlsdkConstants;
import com.taldelor.service.VoiceListenerAdapter;
import com.taldelor.service.request.ApiClient;
import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import voiceserver.VoiceBackend;

/**
 * The voice backend stand-in, the host's part of the service (Robolectric records bindService and
 * startService: the real AiLiaoService is made, bound and handed each started intent here), and a
 * paced microphone; after each test the SDK's singletons are dropped, as at a new app start.
 */
public abstract class VoiceTestBase {
    /**
     * The game object name given to addCallback; messages filters the received Unity messages by
     * it.
     */
    protected static final String TARGET = "VoiceObj";
    /**
     * Not final: a test may stop it and put a new one here, and reset stops whichever is current.
     */
    protected VoiceBackend backend;
    protected Activity activity;
    /**
     * The service the plug-in binds to, and the one idle hands started intents to.
     */
    protected AiLiaoService service;
    /**
     * Holds every service made, including peers and remade ones, so reset can destroy them all.
     */
    protected final List<ServiceController<AiLiaoService>> services = new ArrayList<ServiceController<AiLiaoService>>();
    /** The microphone: 20 ms of this tone (0 for silence) a read, at 8000 Hz. */
    protected volatile int toneAmplitude = 0;

    @Before
    public void startBackend() throws Exception {
        // Unity messages are kept in a static list, so each test clears the previous test's
        // messages.
        UnityPlayer.messages.clear();
        backend = new VoiceBackend(System.getProperty("voice.keystore"), "changeit");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ServiceController<AiLiaoService> controller = Robolectric.buildService(AiLiaoService.class).create();
        services.add(controller);
        service = controller.get();
        // A bindService call for AiLiaoService receives this service's binder, so the plug-in
        // talks to the same instance the test holds.
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AiLiaoService.class), service.onBind(new Intent()));
        // One source for every AudioRecord in the process, so peers and remade services hear the
        // same tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A sample clock carried across reads and recorders, which keeps the sine continuous.
            private long t;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // At 8000 Hz there are 8 samples a millisecond, so a read of 160 sleeps 20 ms
                    // and the microphone runs at about real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, t++) {
                    // toneAmplitude is read afresh for each sample, so a change takes effect on
                    // the next read without restarting recording; 0 gives silence.
                    buffer[offset + i] = (short) (toneAmplitude * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                }
                return size;
            }
        });
    }

    @After
    public void reset() throws Exception {
        // Exits and idles first, so the plug-in's leaving runs while the services still exist.
        VoiceChannelPlugin.exit();
        idle();
        for (ServiceController<AiLiaoService> controller : services) {
            controller.destroy();
        }
        backend.stop();
        // The services' threads end before the singletons they use are dropped.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                running |= t.getName().startsWith("AiLiaoService-");
            }
            if (!running) {
                break;
            }
        }
        // Drops any default handler set during the test, so it cannot catch the next test's
        // exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowAudioRecord.clearSource();
        // Each listed static field is set to null by reflection, so the next test's code builds
        // these objects anew; a renamed class or field makes this throw.
        String[][] singletons = {{"com.taldelor.api.voichannel.VoiChannelAPI", "instance"},
                {"com.taldelor.service.VoiceChannelController", "instance"}, {"com.taldelor.service.request.ApiClient", "instance"},
                {"com.taldelor.audio.AudioEngine", "instance"}, {"com.taldelor.set.QualityManager", "instance"},
                {"com.taldelor.voicechannel.unity3d.VoiceChannelPlugin", "listener"}, {"com.taldelor.crash.CrashReportConfig", "instance"}};
        for (String[] s : singletons) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper and hands each started service intent to the service. */
    protected void idle() {
        // The first idle runs posted work that may start services, the loop hands each recorded
        // start to service, and the last idle runs what those starts posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Flags 0 and startId 1 every time.
            service.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(Callable<Boolean> condition) {
        // Received.await checks the condition, then idles and sleeps 20 ms between checks, failing
        // with "timed out" after ten seconds.
        Received.await(condition, new Runnable() {
            public void run() {
                idle();
            }
        });
    }

    /** Lets the connections settle for a moment, for checking that something did not come. */
    protected void settle() throws InterruptedException {
        // Fifteen rounds of idle plus a 20 ms sleep, at least 300 ms, before the caller checks
        // that nothing arrived.
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    protected static List<String> messages(String method) {
        return Received.messages(TARGET, method);
    }

    /** Waits for a message to the method whose text contains the given text. */
    protected void awaitMessage(final String method, final String contains) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (String m : messages(method)) {
                    // Substring match, so "true" matches any onJoinChannel text that contains it.
                    if (m.contains(contains)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The Unity script's part: server, init, login, callback target. */
    protected void initAs(String userId) {
        // The plug-in is pointed at both the HTTP and the HTTPS port of the backend.
        VoiceChannelPlugin.setHostAndPort("localhost", backend.getHttpPort(), backend.getHttpsPort());
        VoiceChannelPlugin.init(activity, "appkey-test");
        // The display name is the id in upper case, so alice gives ALICE.
        VoiceChannelPlugin.setLoginInfo(userId, userId.toUpperCase(), "pw");
        VoiceChannelPlugin.addCallback(TARGET);
        // Idles so that the work init and login posted, and any services they start, run before
        // the test goes on.
        idle();
    }

    protected void join(String channel, String password) {
        VoiceChannelPlugin.joinChannel(channel, password);
        // A join that fails sends no matching text, so the wait runs to the ten-second timeout.
        awaitMessage("onJoinChannel", "true");
    }

    /** Alice (through the plug-in) enters room 1024 first, as its administrator, then bob. */
    protected Peer aliceThenBob() throws Exception {
        initAs("alice");
        join("1024", "");
        // Bob joins through his own service after alice is in, so alice entered first.
        Peer bob = new Peer("bob", 1024, "");
        // Returns only once alice's plug-in lists bob as a member.
        awaitMessage("onGetChannelMember", "bob");
        return bob;
    }

    /** A second member: another AiLiaoService in this process, recording what it is told. */
    protected class Peer extends VoiceListenerAdapter {
        final AiLiaoService peerService;
        /**
         * Synchronized because the service's callbacks add events while the test thread checks
         * them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        Peer(String name, int roomId, String password) throws Exception {
            ServiceController<AiLiaoService> controller = Robolectric.buildService(AiLiaoService.class).create();
            services.add(controller);
            peerService = controller.get();
            peerService.registerObserver(this);
            // The token is asked for through ApiClient's static send; in every test here, the Peer
            // is made after initAs.
            JSONObject token = new JSONObject(ApiClient.send("user", Collections.singletonMap("roomId", "" + roomId),
                    ApiClient.ApiMethod.CreateToken)).getJSONObject("token");
            Intent connect = new Intent("client.action.CONNECT");
            connect.putExtra("client.extra.USERNAME", name);
            // The password extra carries a JSON object with the app key and the room id.
            connect.putExtra("client.extra.PASSWORD", new JSONObject().put("appKey", "appkey-test").put("roomId", roomId).toString());
            connect.putExtra("client.extra.HOST", token.getString("host"));
            connect.putExtra("client.extra.PORT", token.getInt("port"));
            connect.putExtra("client.extra.UDP_PORT", token.getInt("udpPort"));
            connect.putExtra("clien.extra.CHANNEL_ID", token.getInt("channelId"));
            connect.putExtra("clien.extra.CHANNEL_PASSWORD", password);
            // Handed straight to peerService, because idle feeds only the main service.
            peerService.onStartCommand(connect, 0, 1);
            // Blocks until onMessageWithInfo records the join success.
            awaitEvent("joined");
        }

        void awaitEvent(final String event) {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // Whole-string match, unlike awaitMessage's substring test.
                    return events.contains(event);
                }
            });
        }

        @Override
        public void onMessageWithInfo(AlsdkConstants.MsgType msgType, AlsdkConstants.ChannelState info, AlsdkConstants.UserState user) {
            if (msgType == AlsdkConstants.MsgType.ALSDKMsgJoinChannelSucceed) {
                events.add("joined");
            } else {
                // user may be null, which gives the type followed by a space.
                events.add(msgType + " " + (user == null ? "" : user.userName));
            }
        }

        @Override
        public void onUserStateChange(AlsdkConstants.MsgType msgType, AlsdkConstants.UserState user, AlsdkConstants.UserState owner) {
            // For example, "ALSDKMsgUserTalkStateChange alice ALSDKTalkStateTalking". The talk
            // state is added only for talk-state changes, followed by the muted and deafened flags
            // where they hold.
            events.add(msgType + " " + user.userName + (msgType == AlsdkConstants.MsgType.ALSDKMsgUserTalkStateChange ? " " + user.talkState : "")
                    + (user.muted ? " muted" : "") + (user.deafened ? " deafened" : ""));
        }

        @Override
        public void onChannelEvent(AlsdkConstants.MsgType msgType, Object obj) {
            events.add(msgType + " " + obj);
        }

        @Override
        public void onError(AlsdkConstants.ErrorMsgType msg, Object obj) {
            events.add(msg + " " + obj);
        }
    }


}
