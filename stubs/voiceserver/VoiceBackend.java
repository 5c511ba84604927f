// Stand-in for the voice backend, which cannot be had here, on loopback: the HTTP(S) API under
// /respApi/ (createToken, getRoomInfo, modifyUserInfo, getUserInfo, loadConfig) and the voice
// server that AiLiaoService talks to (JSON lines over TCP for control, datagrams over UDP for
// voice). Rooms are channels; the lobby is channel 1. The first member to enter a room is its
// administrator and sets its password; only an administrator may kick, elevate, demote, silence,
// deafen or change the talk mode, and a refused call is answered with a permission denial.
package voiceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.taldelor.service.PacketStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import gameserver.GameServer;

public class VoiceBackend {
    public static final int LOBBY = 1;
    public static final int CAPACITY = 16;

    /** What loadConfig answers: quality configs (priority, mic, audioType, streamType). */
    public final JSONArray qualityConfigs = new JSONArray();
    /** How many tokens createToken has handed out. */
    public volatile int tokensCreated;
    /** How many of those were asked for over HTTPS. */
    public volatile int tokensCreatedSecurely;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket control;
    private final DatagramSocket voice;
    private final Map<Integer, Room> roomsById = new HashMap<Integer, Room>();
    private final Map<Integer, Room> roomsByChannel = new HashMap<Integer, Room>();
    private final Map<String, String> nicknames = new HashMap<String, String>();
    private final List<Member> online = new ArrayList<Member>();
    private final Map<SocketAddress, Member> voiceAddresses = new HashMap<SocketAddress, Member>();
    private int nextChannel = LOBBY + 1;
    private int nextSession = 1;
    private volatile boolean running = true;

    private static class Room {
        int roomId;
        int channelId;
        String name;
        String password = "";
        int talkMode;
        final List<Member> members = new ArrayList<Member>();
        final Set<String> banned = new HashSet<String>();
    }

    private class Member {
        final Socket socket;
        int session;
        String name;
        Room room;
        int type;
        boolean muted, deafened, selfMuted, selfDeafened;
        SocketAddress voiceAddress;

        Member(Socket socket) {
            this.socket = socket;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("session", session).put("name", name).put("muted", muted || selfMuted)
                    .put("deafened", deafened || selfDeafened);
        }

        void send(JSONObject message) {
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write((message.toString() + "\n").getBytes("UTF-8"));
                    out.flush();
                }
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    /** Starts on free loopback ports; keystore and password make the HTTPS key. */
    public VoiceBackend(String keystore, String password) throws Exception {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keystore);
        keys.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/respApi/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
        control = new ServerSocket(0, 50, loopback);
        voice = new DatagramSocket(0, loopback);
        thread("voice-accept", new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = control.accept();
                        thread("voice-client", new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        thread("voice-udp", new Runnable() {
            public void run() {
                relay();
            }
        });
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        running = false;
        http.stop(0);
        https.stop(0);
        close(control);
        voice.close();
        synchronized (this) {
            for (Member m : new ArrayList<Member>(online)) {
                close(m.socket);
            }
        }
    }

    /** Removes a room: its members go back to the lobby. */
    public synchronized void removeRoom(int roomId) throws JSONException {
        Room room = roomsById.remove(roomId);
        if (room == null) {
            return;
        }
        roomsByChannel.remove(room.channelId);
        JSONObject removed = new JSONObject().put("type", "channelRemoved").put("channel", channelJson(room));
        for (Member m : new ArrayList<Member>(room.members)) {
            m.send(removed);
        }
        for (Member m : new ArrayList<Member>(room.members)) {
            leave(m, "exit");
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- HTTP API ----

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = GameServer.form(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "localhost" : host.replaceAll(":\\d+$", "");
        JSONObject reply;
        try {
            reply = api(form.get("method") == null ? "" : form.get("method"), form, host, exchange instanceof HttpsExchange);
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("status", "500");
            } catch (JSONException never) {
                // cannot happen
            }
        }
        GameServer.send(exchange, reply);
    }

    private synchronized JSONObject api(String method, Map<String, String> form, String host, boolean secure) throws Exception {
        if ("createToken".equals(method)) {
            int roomId = Integer.parseInt(form.get("roomId"));
            Room room = roomsById.get(roomId);
            if (room == null) {
                room = new Room();
                room.roomId = roomId;
                room.channelId = nextChannel++;
                room.name = "Room " + roomId;
                roomsById.put(roomId, room);
                roomsByChannel.put(room.channelId, room);
            }
            tokensCreated++;
            tokensCreatedSecurely += secure ? 1 : 0;
            return new JSONObject().put("status", "200").put("token", new JSONObject().put("roomId", roomId)
                    .put("host", host).put("port", control.getLocalPort()).put("udpPort", voice.getLocalPort())
                    .put("channelId", room.channelId));
        } else if ("getRoomInfo".equals(method)) {
            Room room = roomsById.get(Integer.parseInt(form.get("roomId")));
            if (room == null) {
                return new JSONObject().put("status", "1003");
            }
            return new JSONObject().put("status", "200").put("room", new JSONObject().put("roomName", room.name));
        } else if ("modifyUserInfo".equals(method)) {
            nicknames.put(form.get("userGameName"), form.get("nickname"));
            return new JSONObject().put("status", "200");
        } else if ("getUserInfo".equals(method)) {
            JSONArray asked = new JSONArray(form.get("userList"));
            JSONArray infos = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                String name = asked.getString(i);
                if (nicknames.containsKey(name)) {
                    infos.put(new JSONObject().put("userGameName", name).put("nickname", nicknames.get(name)));
                }
            }
            return new JSONObject().put("status", "200").put("userinfoList", infos.toString());
        } else if ("loadConfig".equals(method)) {
            return new JSONObject().put("status", "200").put("configs", qualityConfigs);
        }
        return new JSONObject().put("status", "404");
    }

    // ---- voice server: control ----

    private void serve(Socket s) {
        Member me = new Member(s);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (this) {
                    handle(me, new JSONObject(line));
                }
            }
        } catch (Exception e) {
            // the client went away
        }
        synchronized (this) {
            if (online.remove(me)) {
                if (me.room != null) {
                    try {
                        leave(me, "offline");
                    } catch (JSONException e) {
                        // cannot happen
                    }
                }
                voiceAddresses.remove(me.voiceAddress);
            }
        }
        close(s);
    }

    private void handle(Member me, JSONObject m) throws JSONException {
        String type = m.getString("type");
        if ("login".equals(type)) {
            String name = m.optString("username");
            JSONObject login = new JSONObject(m.optString("password", "{}"));
            String reason = null;
            if (name.length() == 0 || login.optString("appKey").length() == 0) {
                reason = "ALSDKLoinFailedReasonInvalidUsername";
            } else {
                for (Member other : online) {
                    if (other.name.equals(name)) {
                        reason = "ALSDKLoinFailedReasonUsernameInUse";
                    }
                }
            }
            if (reason != null) {
                me.send(new JSONObject().put("type", "loginRejected").put("reason", reason));
                return;
            }
            me.name = name;
            me.session = nextSession++;
            online.add(me);
            me.send(new JSONObject().put("type", "loginOk").put("self", me.json()));
        } else if (!online.contains(me)) {
            return;
        } else if ("join".equals(type)) {
            join(me, m.getInt("channel"), m.optString("password"));
        } else if ("self".equals(type)) {
            boolean before = me.selfMuted || me.selfDeafened;
            me.selfMuted = m.optBoolean("mute", me.selfMuted);
            me.selfDeafened = m.optBoolean("deaf", me.selfDeafened);
            boolean after = me.selfMuted || me.selfDeafened;
            if (before != after) {
                String msg = after ? "ALSDKMsgUserSelfMutedOrDeafened" : "ALSDKMsgUserRemovedSelfMuteOrDeafen";
                JSONObject state = new JSONObject().put("type", "userState").put("msg", msg).put("user", me.json());
                for (Member m2 : me.room == null ? java.util.Collections.singletonList(me) : me.room.members) {
                    m2.send(state);
                }
            }
        } else {
            manage(me, type, m);
        }
    }

    private void join(Member me, int channelId, String password) throws JSONException {
        if (channelId == LOBBY) {
            if (me.room != null) {
                leave(me, "exit");
            }
            return;
        }
        Room room = roomsByChannel.get(channelId);
        String deny = null;
        if (room == null) {
            deny = "ALSDKPermissionDenied_DenyTypeChannelNotExist";
        } else if (room.banned.contains(me.name)) {
            deny = "ALSDKPermissionDenied_DenyTypePermission";
        } else if (room.members.size() > 0 && !room.password.equals(password)) {
            deny = "ALSDKPermissionDenied_DenyTypeChannelTokenWrong";
        } else if (room.members.size() >= CAPACITY) {
            deny = "ALSDKPermissionDenied_DenyTypeChannelFull";
        }
        if (deny != null) {
            me.send(new JSONObject().put("type", "denied").put("reason", deny));
            return;
        }
        if (me.room != null) {
            leave(me, "exit");
        }
        if (room.members.isEmpty()) {
            room.password = password;
            room.talkMode = 0;
            me.type = 1;
        } else {
            me.type = 0;
        }
        me.muted = false;
        me.deafened = false;
        JSONArray present = new JSONArray();
        for (Member other : room.members) {
            present.put(other.json());
            other.send(new JSONObject().put("type", "userJoined").put("user", me.json()));
        }
        room.members.add(me);
        me.room = room;
        me.send(new JSONObject().put("type", "joined").put("channel", channelJson(room)).put("members", present));
        sendTypes(room);
        sendTalkMode(room);
    }

    private void leave(Member me, String reason) throws JSONException {
        Room room = me.room;
        JSONObject left = new JSONObject().put("type", "userLeft").put("reason", reason).put("user", me.json());
        for (Member m : room.members) {
            if (m != me || !"offline".equals(reason)) {
                m.send(left);
            }
        }
        room.members.remove(me);
        me.room = null;
    }

    private void manage(Member me, String type, JSONObject m) throws JSONException {
        Room room = me.room;
        Member target = null;
        if (room != null && m.has("name")) {
            for (Member other : room.members) {
                if (other.name.equals(m.getString("name"))) {
                    target = other;
                }
            }
        }
        if (room == null || me.type != 1 || (m.has("name") && target == null)) {
            me.send(new JSONObject().put("type", "denied").put("reason", "ALSDKPermissionDenied_DenyTypePermission"));
            return;
        }
        if ("kick".equals(type)) {
            room.banned.add(target.name);
            leave(target, "kicked");
        } else if ("setType".equals(type)) {
            target.type = m.getInt("memberType");
            sendTypes(room);
        } else if ("talkMode".equals(type)) {
            room.talkMode = m.getInt("mode");
            sendTalkMode(room);
        } else if ("member".equals(type)) {
            if (m.has("mute") && target.muted != m.getBoolean("mute")) {
                target.muted = m.getBoolean("mute");
                sendState(room, target.muted ? "ALSDKMsgUserMutedByAdmin" : "ALSDKMsgUserUnMutedByAdmin", target);
            }
            if (m.has("deaf") && target.deafened != m.getBoolean("deaf")) {
                target.deafened = m.getBoolean("deaf");
                sendState(room, target.deafened ? "ALSDKMsgUserDeafByAdmin" : "ALSDKMsgUserUnDeafByAdmin", target);
            }
        }
    }

    private static JSONObject channelJson(Room room) throws JSONException {
        return new JSONObject().put("id", room.channelId).put("name", room.name);
    }

    private void sendTypes(Room room) throws JSONException {
        JSONObject types = new JSONObject();
        for (Member m : room.members) {
            types.put(m.name, m.type);
        }
        for (Member m : room.members) {
            m.send(new JSONObject().put("type", "memberTypes").put("types", types));
        }
    }

    private void sendTalkMode(Room room) throws JSONException {
        for (Member m : room.members) {
            m.send(new JSONObject().put("type", "talkMode").put("mode", room.talkMode));
        }
    }

    private void sendState(Room room, String msg, Member target) throws JSONException {
        for (Member m : room.members) {
            m.send(new JSONObject().put("type", "userState").put("msg", msg).put("user", target.json()));
        }
    }

    // ---- voice server: relay ----

    /**
     * A hello datagram (type 1 in the header's top three bits, then the session as a varint)
     * tells whose address this is. Any other datagram is voice: it goes to every other member of
     * the speaker's room who is not deafened, with the speaker's session after the header byte;
     * nothing goes out from a member who is silenced or self-muted.
     */
    private void relay() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                voice.receive(packet);
            } catch (IOException e) {
                return;
            }
            int length = packet.getLength();
            int header = buffer[0] & 0xff;
            synchronized (this) {
                PacketStream in = new PacketStream(java.util.Arrays.copyOf(buffer, length));
                in.next();
                if ((header >> 5) == 1) {
                    long session = in.readLong();
                    for (Member m : online) {
                        if (m.session == session) {
                            voiceAddresses.remove(m.voiceAddress);
                            m.voiceAddress = packet.getSocketAddress();
                            voiceAddresses.put(m.voiceAddress, m);
                        }
                    }
                    continue;
                }
                Member speaker = voiceAddresses.get(packet.getSocketAddress());
                if (speaker == null || speaker.room == null || speaker.muted || speaker.selfMuted) {
                    continue;
                }
                byte[] out = new byte[length + 10];
                PacketStream relayed = new PacketStream(out);
                out[0] = buffer[0];
                relayed.next();
                relayed.writeLong(speaker.session);
                relayed.append(in.readBytes(length - 1));
                for (Member m : speaker.room.members) {
                    if (m != speaker && !m.deafened && !m.selfDeafened && m.voiceAddress != null) {
                        try {
                            voice.send(new DatagramPacket(out, relayed.size(), m.voiceAddress));
                        } catch (IOException e) {
                            // the member's address is gone
                        }
                    }
                }
            }
        }
    }
}
