/*
 * Runs a voice chat client inside an Android Service. connect opens a TCP control socket on its
 * own thread, queues a login, and then reads newline-delimited JSON on that same thread; dispatch
 * turns each message into observer callbacks, which broadcast posts to the main thread. After
 * login it sends a UDP hello carrying the session id. It then starts a UDP receive thread that
 * feeds one JitterDecoder per speaking session, and a player thread that mixes those decoders into
 * the AudioTrack. Outgoing control messages go through a single-thread executor, so they are
 * written in call order. A generation counter, bumped under the service lock by every connect and
 * disconnect, lets the threads of an older connection notice and exit without touching state or
 * reporting.
 */
package com.taldelor.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.audio.AecProcessor;
import com.taldelor.audio.AudioEngine;
import com.taldelor.audio.AudioRecorder;
import com.taldelor.audio.JitterDecoder;
import com.taldelor.model.Channel;
import com.taldelor.model.User;
import com.taldelor.set.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The background voice service: one connection to the voice server (JSON lines over TCP for
 * control, datagrams over UDP for voice), reported to the registered observers on the main thread.
 */
public class AiLiaoService extends Service implements JitterDecoder.JitterListener {
    /**
     * connectionState holds one of these. STATE_FAILED is set only when the current generation's
     * connect attempt or read loop ends.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 4;

    /** Opus, as JitterDecoder accepts it. */
    private static final int CODEC_OPUS = 4;
    /**
     * The packet type sits in the top three bits of the first UDP byte, so 1 shifted left by 5
     * gives 0x20.
     */
    private static final int UDP_HELLO = 1;
    /**
     * Samples per mix step. At 8000 Hz, 320 samples is 40 ms, which sets the player loop's pace.
     */
    private static final int FRAME_SAMPLES = 320;

    /** The echo step the recorder runs each frame through. */
    public static AecProcessor echoProcessor;

    public final AtomicBoolean bCanSpeak = new AtomicBoolean(false);

    /**
     * onBind returns this, so clients in the same process can reach the service object and call
     * its public methods directly.
     */
    public class LocalBinder extends Binder {
        public AiLiaoService getService() {
            return AiLiaoService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Every observer delivery is posted here, so callbacks run on the main thread in the order
     * they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor. broadcast hands out a copy, so registering or unregistering
     * during a delivery does not disturb the list being walked.
     */
    private final List<RemoteMessage> observers = new ArrayList<RemoteMessage>();
    /**
     * Shared connection status: connect clears its disconnected flag, and both read and
     * doConnectionDisconnect call setDisconnected before posting a connection error. It also
     * supplies the task type broadcast posts.
     */
    private final ServiceConnectionState connection = new ServiceConnectionState() {
    };
    /**
     * A single thread, so control messages are written in the order send was called and never
     * interleave on the socket.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private volatile int connectionState = STATE_DISCONNECTED;
    /** Counts connections, so a replaced or abandoned one ends without a report of its own. */
    private volatile int generation;
    /**
     * socket, out, udp and udpServer are set together under the service lock by the connect
     * thread. closeConnection clears the first three; other threads copy them under the same lock
     * before use.
     */
    private Socket socket;
    private OutputStream out;
    private DatagramSocket udp;
    private InetSocketAddress udpServer;
    /**
     * Set on loginOk. sendHello, startTalking, stopTalking and the userLeft handling read it.
     */
    private User self;
    /**
     * Set on joined and cleared when this client's own session leaves. Events snapshot it into a
     * ChannelState.
     */
    private Channel channel;
    /**
     * Keyed by session id and filled by every user parsed from a server message; the shown code
     * never removes entries. receiveVoice looks speakers up here.
     */
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    /**
     * Holds one decoder per session currently sending voice. receiveVoice adds them, the player
     * drops one when it runs dry, and disconnect clears them all.
     */
    private final Map<Integer, JitterDecoder> decoders = new HashMap<Integer, JitterDecoder>();
    /**
     * Each of these is non-null only while its thread should run. Stopping interrupts the thread
     * and nulls the field under the service lock.
     */
    private Thread recorder;
    private Thread player;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine is initialized before any player thread can ask it for its AudioTrack.
        AudioEngine.getInstance().initialize(this);
        // One echo processor per service instance, published through the static field.
        echoProcessor = new AecProcessor();
        echoProcessor.createProcessor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the CONNECT action starts a connection. Missing int extras default to 0 and missing
        // string extras to null.
        if (intent != null && "client.action.CONNECT".equals(intent.getAction())) {
            connect(intent.getStringExtra("client.extra.HOST"), intent.getIntExtra("client.extra.PORT", 0),
                    intent.getIntExtra("client.extra.UDP_PORT", 0), intent.getStringExtra("client.extra.USERNAME"),
                    intent.getStringExtra("client.extra.PASSWORD"), intent.getIntExtra("clien.extra.CHANNEL_ID", 0),
                    intent.getStringExtra("clien.extra.CHANNEL_PASSWORD"));
        }
        // If the system kills the service, it is not restarted with a null intent; a new
        // connection needs a new CONNECT.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        // Closing first makes the reader's readLine and the UDP receive fail, so those threads
        // end. send checks isShutdown under the same lock this synchronized method holds, so no
        // task is queued after the shutdown.
        doConnectionDisconnect();
        sender.shutdown();
        super.onDestroy();
    }

    public void registerObserver(RemoteMessage observer) {
        synchronized (observers) {
            // Registering the same observer twice is ignored, so it is called only once per event.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(RemoteMessage observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getCodec() {
        return CODEC_OPUS;
    }

    // ---- reporting ----

    private interface Delivery {
        void deliver(RemoteMessage observer) throws RemoteException;
    }

    /**
     * Wraps the delivery in a task from the shared connection state and posts it to the main
     * looper. recipients gives that task a fresh copy of the observers, taken under their lock.
     */
    private void broadcast(final Delivery delivery) {
        mainHandler.post(connection.new StateBroadcastTask() {
            @Override
            protected Iterable<RemoteMessage> recipients() {
                synchronized (observers) {
                    return new ArrayList<RemoteMessage>(observers);
                }
            }

            @Override
            protected void deliver(RemoteMessage observer) throws RemoteException {
                delivery.deliver(observer);
            }

            @Override
            protected void beforeBroadcast() {
            }
        });
    }

    /**
     * Builds a new state object for each event from the model User that observers never see.
     */
    private static AlsdkConstants.UserState state(User user) {
        AlsdkConstants.UserState state = new AlsdkConstants.UserState();
        state.copyFrom(user);
        return state;
    }

    private static AlsdkConstants.ChannelState info(Channel channel) {
        AlsdkConstants.ChannelState info = new AlsdkConstants.ChannelState();
        info.copyFrom(channel);
        return info;
    }

    /**
     * Mode becomes 1 for talking and 0 for silent before the snapshot is taken, so the posted
     * state carries the new mode.
     */
    private void reportTalk(User user, boolean talking) {
        user.mode = talking ? 1 : 0;
        final AlsdkConstants.UserState state = state(user);
        broadcast(new Delivery() {
            public void deliver(RemoteMessage o) {
                o.onUserStateChange(AlsdkConstants.MsgType.ALSDKMsgUserTalkStateChange, state, null);
            }
        });
    }

    /**
     * reason is null for connection errors, a LoginFailedReason for rejected logins, and a
     * PermissionDenyType for denials.
     */
    private void reportError(final AlsdkConstants.ErrorMsgType type, final Object reason) {
        broadcast(new Delivery() {
            public void deliver(RemoteMessage o) {
                o.onError(type, reason);
            }
        });
    }

    // ---- connection ----

    private void connect(final String host, final int port, final int udpPort, final String username,
                         final String password, final int channelId, final String channelPassword) {
        // Bumping the generation and closing the old sockets under the lock makes every thread of
        // the previous connection see a mismatch and quit without reporting.
        final int myGeneration;
        synchronized (this) {
            myGeneration = ++generation;
            closeConnection();
        }
        // Recording from the old connection stops before the new attempt.
        setRecording(false);
        connectionState = STATE_CONNECTING;
        connection.disconnected = false;
        // The blocking connect runs on its own thread, which then stays on as this connection's
        // reader for its whole life.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                try {
                    // Gives up after 5000 ms. A timeout, refusal or unknown host goes to the
                    // IOException branch.
                    s.connect(new InetSocketAddress(host, port), 5000);
                    synchronized (AiLiaoService.this) {
                        // A disconnect or a newer connect during the wait has changed the
                        // generation, so this socket is closed and nothing is published.
                        if (generation != myGeneration) {
                            s.close();
                            return;
                        }
                        socket = s;
                        out = s.getOutputStream();
                        // Binds the UDP socket to any free local port. Voice goes to the same host
                        // on udpPort.
                        udp = new DatagramSocket();
                        udpServer = new InetSocketAddress(InetAddress.getByName(host), udpPort);
                    }
                } catch (IOException e) {
                    // A stale attempt fails quietly; only the current one sets FAILED and reports
                    // a connection error.
                    if (generation != myGeneration) {
                        return;
                    }
                    Globals.logError(AiLiaoService.this, "connect failed " + host + ":" + port, e);
                    connectionState = STATE_FAILED;
                    reportError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgConnection, null);
                    return;
                }
                // The login is queued on the sender, and this thread then becomes the reader, so
                // the loginOk reply is dispatched from here.
                send(message("login").put2("username", username).put2("password", password));
                read(s, myGeneration, channelId, channelPassword);
            }
        }, "AiLiaoService-control").start();
    }

    /**
     * Each line is one JSON message. Any exception from parsing or dispatch, not just an I/O
     * error, ends the loop and is treated as a lost connection.
     */
    private void read(Socket s, int myGeneration, int channelId, String channelPassword) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                dispatch(new JSONObject(line), channelId, channelPassword);
            }
        } catch (Exception e) {
            Globals.logWarn(this, "connection closed: " + e);
        }
        synchronized (this) {
            if (generation != myGeneration) {
                return; // closed by doConnectionDisconnect or replaced by a newer connection
            }
            // The close runs under the same lock that checked the generation, so a new connect
            // cannot slip in between the check and the close.
            closeConnection();
            connectionState = STATE_FAILED;
        }
        connection.setDisconnected();
        reportError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgConnection, null);
    }

    /**
     * Chooses a handler by the type field and ignores unknown types. A missing required field
     * throws out through read and ends the connection.
     */
    private void dispatch(JSONObject m, int channelId, String channelPassword) throws JSONException {
        String type = m.getString("type");
        if ("loginOk".equals(type)) {
            // Order matters here: self is stored first, because sendHello writes its session id
            // and the userLeft handling compares against it. Connected and LoginSucceed go out in
            // one task, so observers get them back to back.
            self = user(m.getJSONObject("self"));
            connectionState = STATE_CONNECTED;
            sendHello();
            startPlayer();
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onEvent(AlsdkConstants.MsgType.ALSDKMsgConnected, null);
                    o.onEvent(AlsdkConstants.MsgType.ALSDKMsgLoginSucceed, null);
                }
            });
            // Joins the channel the CONNECT intent named, or channel 0 when that extra was absent.
            joinChannel(channelId, channelPassword);
        } else if ("loginRejected".equals(type)) {
            // valueOf throws on a reason name the enum lacks, which ends the connection through
            // read's catch.
            final AlsdkConstants.LoginFailedReason reason = AlsdkConstants.LoginFailedReason.valueOf(m.getString("reason"));
            reportError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgLoginRejected, reason);
        } else if ("denied".equals(type)) {
            reportError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgChannelPermissionDenied,
                    AlsdkConstants.PermissionDenyType.valueOf(m.getString("reason")));
        } else if ("joined".equals(type)) {
            // Sends one JoinChannelSucceed for this client, then one JoinedChannelUserState per
            // listed member, all inside a single main-thread task.
            channel = channel(m.getJSONObject("channel"));
            final AlsdkConstants.ChannelState info = info(channel);
            final AlsdkConstants.UserState me = state(self);
            final List<AlsdkConstants.UserState> present = new ArrayList<AlsdkConstants.UserState>();
            JSONArray members = m.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                // user() also records each member by session, so their voice can be matched to
                // them later.
                present.add(state(user(members.getJSONObject(i))));
            }
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onMessageWithInfo(AlsdkConstants.MsgType.ALSDKMsgJoinChannelSucceed, info, me);
                    for (AlsdkConstants.UserState member : present) {
                        o.onMessageWithInfo(AlsdkConstants.MsgType.ALSDKMsgJoinedChannelUserState, info, member);
                    }
                }
            });
        } else if ("userJoined".equals(type)) {
            final AlsdkConstants.UserState member = state(user(m.getJSONObject("user")));
            final AlsdkConstants.ChannelState info = info(channel);
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onMessageWithInfo(AlsdkConstants.MsgType.ALSDKMsgJoinedChannelUserState, info, member);
                }
            });
        } else if ("userLeft".equals(type)) {
            User left = user(m.getJSONObject("user"));
            final AlsdkConstants.UserState member = state(left);
            final AlsdkConstants.ChannelState info = info(channel);
            final String reason = m.getString("reason");
            // Matching sessions means this client itself left: recording stops and the channel is
            // cleared.
            if (left.sessionId == self.sessionId) {
                setRecording(false);
                channel = null;
            }
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    // kicked maps to KickedByAdmin and offline to Offline. Any other reason
                    // reports ExitChannelSucceed, using the channel snapshot taken before the
                    // field was cleared.
                    if ("kicked".equals(reason)) {
                        o.onUserStateChange(AlsdkConstants.MsgType.ALSDKMsgUserKickedByAdmin, member, null);
                    } else if ("offline".equals(reason)) {
                        o.onUserStateChange(AlsdkConstants.MsgType.ALSDKMsgUserOffline, member, null);
                    } else {
                        o.onMessageWithInfo(AlsdkConstants.MsgType.ALSDKMsgExitChannelSucceed, info, member);
                    }
                }
            });
        } else if ("channelRemoved".equals(type)) {
            // Uses the channel in the message, not the stored field, and leaves the stored field
            // unchanged.
            final AlsdkConstants.ChannelState info = info(channel(m.getJSONObject("channel")));
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onMessageWithInfo(AlsdkConstants.MsgType.ALSDKMsgChannelRemoved, info, null);
                }
            });
        } else if ("memberTypes".equals(type)) {
            final Map<String, MemberType> types = new HashMap<String, MemberType>();
            JSONObject t = m.getJSONObject("types");
            for (Iterator<String> names = t.keys(); names.hasNext(); ) {
                String name = names.next();
                // Types arrive as name to ordinal, with 0 meaning Common and 1 Administrator. An
                // out-of-range number throws and ends the connection.
                types.put(name, MemberType.values()[t.getInt(name)]);
            }
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onChannelEvent(AlsdkConstants.MsgType.ALSDKMsgChannelGetMembersType, types);
                }
            });
        } else if ("talkMode".equals(type)) {
            // 0 is Freedom and 1 AdministratorOnly; any other number throws.
            final TalkMode mode = TalkMode.values()[m.getInt("mode")];
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onChannelEvent(AlsdkConstants.MsgType.ALSDKMsgChannelTalkingModeState, mode);
                }
            });
        } else if ("userState".equals(type)) {
            // The server names the MsgType constant, so the name must match exactly.
            final AlsdkConstants.MsgType msg = AlsdkConstants.MsgType.valueOf(m.getString("msg"));
            final AlsdkConstants.UserState member = state(user(m.getJSONObject("user")));
            broadcast(new Delivery() {
                public void deliver(RemoteMessage o) {
                    o.onUserStateChange(msg, member, null);
                }
            });
        }
    }

    /** The user of a server message, kept by session so voice can be matched to its speaker. */
    private User user(JSONObject json) throws JSONException {
        User user = new User();
        user.sessionId = json.getInt("session");
        user.name = json.getString("name");
        // optBoolean gives false when the flag is absent.
        user.isMuted = json.optBoolean("muted");
        user.isDeafened = json.optBoolean("deafened");
        // A later message for the same session replaces the stored User, so decoders created
        // afterwards take the newer object.
        synchronized (users) {
            users.put(user.sessionId, user);
        }
        return user;
    }

    /**
     * Only id is required; a missing name becomes an empty string.
     */
    private static Channel channel(JSONObject json) throws JSONException {
        Channel channel = new Channel();
        channel.channelId = json.getInt("id");
        channel.name = json.optString("name");
        return channel;
    }

    /**
     * put2 is a chainable put that rethrows JSONException as an unchecked exception, so each
     * message can be built in one expression.
     */
    private static class Message extends JSONObject {
        Message put2(String name, Object value) {
            try {
                put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    private static Message message(String type) {
        return new Message().put2("type", type);
    }

    /**
     * Only queues the write. The sender thread reads out under the service lock at write time, so
     * a message sent while disconnected is dropped without notice.
     */
    private synchronized void send(final JSONObject message) {
        if (sender.isShutdown()) {
            return; // the service is destroyed
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream o;
                    synchronized (AiLiaoService.this) {
                        o = out;
                    }
                    if (o != null) {
                        // One message per line, the same framing read uses for incoming messages.
                        o.write((message.toString() + "\n").getBytes("UTF-8"));
                        o.flush();
                    }
                } catch (IOException e) {
                    Globals.logError(AiLiaoService.this, "send failed", e);
                }
            }
        });
    }

    /**
     * Closing the socket makes the reader's readLine fail, and closing udp ends the UDP receive
     * thread. udpServer stays until the next connect replaces it.
     */
    private synchronized void closeConnection() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Globals.logWarn(this, "close: " + e);
        }
        if (udp != null) {
            udp.close();
        }
        socket = null;
        out = null;
        udp = null;
    }

    /** Closes the connection, or abandons one being made; a closed connection is reported. */
    public void doConnectionDisconnect() {
        setRecording(false);
        boolean wasConnected;
        synchronized (this) {
            // Captured before the close, so only a connection that was actually open is reported;
            // abandoning one still being made reports nothing.
            wasConnected = socket != null;
            // The bump makes the connect and read threads exit quietly, so this loss is reported
            // only here.
            generation++;
            closeConnection();
            // Nulling player lets the next loginOk start a fresh player thread.
            if (player != null) {
                player.interrupt();
                player = null;
            }
        }
        connectionState = STATE_DISCONNECTED;
        synchronized (decoders) {
            // After a reconnect, voice starts with new decoders and new talk reports.
            decoders.clear();
        }
        if (wasConnected) {
            connection.setDisconnected();
            reportError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgConnection, null);
        }
    }

    // ---- channel and member management ----

    /** Enters the channel; channel 1 is the lobby, outside every room. */
    public void joinChannel(int channelId, String password) {
        // A null password is sent as an empty string.
        send(message("join").put2("channel", channelId).put2("password", password == null ? "" : password));
    }

    public void kickMember(String name) {
        send(message("kick").put2("name", name));
    }

    public void changeUserType(String name, int memberType) {
        send(message("setType").put2("name", name).put2("memberType", memberType));
    }

    public void changeTalkMode(int mode) {
        send(message("talkMode").put2("mode", mode));
    }

    /**
     * Member commands name their target and carry only the flags they set.
     */
    public void makeMemberMute(String name) {
        send(message("member").put2("name", name).put2("mute", true));
    }

    public void makeMemberUnMute(String name) {
        send(message("member").put2("name", name).put2("mute", false));
    }

    public void makeMemberDeaf(String name) {
        send(message("member").put2("name", name).put2("deaf", true));
    }

    public void makeMemberUnDeaf(String name) {
        send(message("member").put2("name", name).put2("deaf", false));
    }

    public void makeMemberMuteAndDeaf(String name) {
        send(message("member").put2("name", name).put2("mute", true).put2("deaf", true));
    }

    public void makeMemberUnMuteAndDeaf(String name) {
        send(message("member").put2("name", name).put2("mute", false).put2("deaf", false));
    }

    /**
     * Self commands carry no name, unlike the member commands.
     */
    public void selfMute() {
        send(message("self").put2("mute", true));
    }

    public void selfUnMute() {
        send(message("self").put2("mute", false));
    }

    public void selfDeaf() {
        send(message("self").put2("deaf", true));
    }

    public void selfUnDeaf() {
        send(message("self").put2("deaf", false));
    }

    public void selfMuteAndDeaf() {
        send(message("self").put2("mute", true).put2("deaf", true));
    }

    public void selfUnMuteAndDeaf() {
        send(message("self").put2("mute", false).put2("deaf", false));
    }

    // ---- voice ----

    /** Reports the speaker's own talk state as talking; recording follows through setRecording. */
    public void startTalking() {
        if (self != null) {
            reportTalk(self, true);
        }
    }

    public void stopTalking() {
        if (self != null) {
            reportTalk(self, false);
        }
    }

    /**
     * Starting while a recorder exists, or stopping when there is none, does nothing. The recorder
     * is stopped only by interruption.
     */
    public synchronized void setRecording(boolean recording) {
        if (recording && recorder == null) {
            recorder = new Thread(new AudioRecorder(this, 0), "AiLiaoService-recorder");
            recorder.start();
        } else if (!recording && recorder != null) {
            recorder.interrupt();
            recorder = null;
        }
    }

    /**
     * The socket and target are copied under the lock and the send happens outside it. Data is
     * dropped before connect or after close, and a socket closed between copy and send only logs.
     */
    public void sendUdpMessage(byte[] data, int length) {
        DatagramSocket socket;
        InetSocketAddress to;
        synchronized (this) {
            socket = udp;
            to = udpServer;
        }
        if (socket == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, length, to));
        } catch (IOException e) {
            Globals.logWarn(this, "udp send failed: " + e);
        }
    }

    /** Makes this client known on UDP by its session, and starts receiving voice. */
    private void sendHello() {
        // The first byte holds the hello type. PacketStream then writes the session id, and only
        // p.size() bytes of the 16 are sent.
        byte[] hello = new byte[16];
        hello[0] = (byte) (UDP_HELLO << 5);
        PacketStream p = new PacketStream(hello);
        p.next();
        p.writeLong(self.sessionId);
        sendUdpMessage(hello, p.size());
        final DatagramSocket socket;
        synchronized (this) {
            socket = udp;
        }
        // This thread is tied to this connection's socket, so it exits when closeConnection closes
        // that socket, even after a newer connection exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is reused for every receive, so each packet is copied out at its own
                // length before decoding, since the next receive overwrites it.
                byte[] buffer = new byte[2048];
                while (socket != null && !socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    receiveVoice(data);
                }
            }
        }, "AiLiaoService-udp").start();
    }

    /** One JitterDecoder a speaking session; the session follows the header byte. */
    private void receiveVoice(byte[] data) {
        PacketStream p = new PacketStream(data);
        p.next();
        int session = (int) p.readLong();
        p.rewind();
        JitterDecoder decoder;
        synchronized (decoders) {
            decoder = decoders.get(session);
            // A session's first packet creates its decoder and reports that user as talking.
            // Packets from sessions not in users are dropped.
            if (decoder == null) {
                User speaker;
                synchronized (users) {
                    speaker = users.get(session);
                }
                if (speaker == null) {
                    return;
                }
                // 8000 matches the rate the player paces its mixing at.
                decoder = new JitterDecoder(speaker, session, true, 8000);
                decoders.put(session, decoder);
                reportTalk(speaker, true);
            }
        }
        // Decoding runs outside the decoders lock, so the player can keep taking snapshots
        // meanwhile.
        decoder.handlePacket(p, data, this);
    }

    @Override
    public void onPacket(JitterDecoder decoder) {
    }

    /** Mixes the decoders 320 samples at a time into the AudioTrack, in real time. */
    private synchronized void startPlayer() {
        // Only one player per connection, even if loginOk arrives again.
        if (player != null) {
            return;
        }
        player = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm = new byte[FRAME_SAMPLES * 2]; // 16-bit little-endian
                float[] mix = new float[FRAME_SAMPLES];
                long next = System.nanoTime();
                while (!Thread.interrupted()) {
                    List<JitterDecoder> speaking;
                    synchronized (decoders) {
                        // A snapshot, so the UDP thread can add decoders while this frame is being
                        // mixed.
                        speaking = new ArrayList<JitterDecoder>(decoders.values());
                    }
                    // With no speakers nothing is written, but the loop still keeps its 40 ms
                    // pace.
                    if (!speaking.isEmpty()) {
                        java.util.Arrays.fill(mix, 0f);
                        for (JitterDecoder decoder : speaking) {
                            // A false result means the decoder ran dry. It is removed and its
                            // speaker reported silent, and that session's next packet creates a
                            // new decoder.
                            boolean active = decoder.fillBuffer(FRAME_SAMPLES);
                            float[] decoded = decoder.getOutputBuffer();
                            for (int i = 0; i < FRAME_SAMPLES; i++) {
                                mix[i] += decoded[i];
                            }
                            if (!active) {
                                synchronized (decoders) {
                                    decoders.values().remove(decoder);
                                }
                                reportTalk(decoder.getController(), false);
                            }
                        }
                        for (int i = 0; i < FRAME_SAMPLES; i++) {
                            // Scales the float sum to 16 bits and clamps it: 1.2 gives 39321.6,
                            // which is clipped to 32767, and -0.5 gives -16384.
                            int sample = (int) Math.max(-32768, Math.min(32767, mix[i] * 32768f));
                            // Low byte first, so 300 becomes the bytes 44 and 1.
                            pcm[2 * i] = (byte) sample;
                            pcm[2 * i + 1] = (byte) (sample >> 8);
                        }
                        AudioTrack track = AudioEngine.getInstance().getAudioTrack();
                        // Playback starts on the first mixed frame and restarts if the track was
                        // stopped.
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            track.play();
                        }
                        track.write(pcm, 0, pcm.length);
                    }
                    // Moves a fixed deadline forward by 320 * 1,000,000,000 / 8000 = 40,000,000 ns
                    // per frame, so time spent mixing does not add drift.
                    next += FRAME_SAMPLES * 1000000000L / 8000;
                    long wait = (next - System.nanoTime()) / 1000000;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else {
                        // When the loop falls behind, the deadline resets to now instead of
                        // catching up with a burst of frames.
                        next = System.nanoTime();
                    }
                }
            }
        }, "AiLiaoService-player");
        player.start();
    }
}
