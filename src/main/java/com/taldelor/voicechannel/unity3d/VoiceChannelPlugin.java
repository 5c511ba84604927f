/*
 * Exposes the voice channel API as static calls for a Unity game. Nearly every call copies its
 * arguments into a task posted to the main thread's handler and returns at once. The work then
 * runs later on the main thread, in posting order, with begin and end debug log lines around the
 * API call. Callback targets are collected by one bridge listener that the first addCallback
 * creates and registers with the API, and the remove calls can only reach it after that.
 * getCurrentVoiceTrafficSend and setDebugLog alone run on the calling thread.
 */
package com.taldelor.voicechannel.unity3d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.voicechannel.unity3d.bridge.UnityCallbackBridge;
import com.taldelor.voicechannel.unity3d.log.DebugLog;

public class VoiceChannelPlugin {
    /**
     * Bound to the main looper when the class loads. Tasks posted from one thread run one at a
     * time in the order posted, and a task that throws does so on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void addCallback(final String callbackTarget) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("addCallback" + ": " + callbackTarget);
                // Only the first addCallback creates and registers the bridge, so the API holds a
                // single listener however many targets are added. Later targets join that bridge.
                if (listener == null) {
                    listener = new UnityCallbackBridge();
                    VoiChannelAPI.getInstance().addListener(listener);
                }
                listener.addCallbackTarget(callbackTarget);
                DebugLog.logEnd("addCallback");
            }
        });
    }

    public static void demote(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each user-targeted call here and in elevate, kickMember, silence and unsilence
                // passes the id on unchanged, with no null check.
                DebugLog.logBegin("demote" + ": " + userId);
                VoiChannelAPI.getInstance().demote(userId);
                DebugLog.logEnd("demote");
            }
        });
    }

    public static void elevate(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("elevate" + ": " + userId);
                VoiChannelAPI.getInstance().elevate(userId);
                DebugLog.logEnd("elevate");
            }
        });
    }

    public static void exit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Logged under the label logout, though it calls exit.
                DebugLog.logBegin("logout");
                VoiChannelAPI.getInstance().exit();
                DebugLog.logEnd("logout");
            }
        });
    }

    public static void exitChannel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("exitChannel");
                VoiChannelAPI.getInstance().exitChannel();
                DebugLog.logEnd("exitChannel");
            }
        });
    }

    public static long getCurrentVoiceTrafficSend() {
        // Reads the value synchronously on the caller's thread, unlike the posted calls. It may
        // therefore run before earlier posted tasks, such as joinChannel, have executed.
        long traffic = VoiChannelAPI.getInstance().getCurrentVoiceTrafficSend();
        DebugLog.logBegin("getCurrentVoiceTrafficSend" + ": " + traffic);
        DebugLog.logEnd("getCurrentVoiceTrafficSend");
        return traffic;
    }

    public static void init(final Context context, final String appKey) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The app key is written to the debug log, and the context stays referenced by the
                // task until it runs.
                DebugLog.logBegin("init" + ": " + appKey);
                VoiChannelAPI.getInstance().init(context, appKey);
                DebugLog.logEnd("init");
            }
        });
    }

    public static void joinChannel(final String channelId, final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("joinChannel" + ": " + channelId);
                // The channel id and password are bundled into one ChannelInfo; only the id is
                // logged.
                ChannelInfo info = new ChannelInfo(channelId, password);
                VoiChannelAPI.getInstance().joinChannel(info);
                DebugLog.logEnd("joinChannel");
            }
        });
    }

    public static void kickMember(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("kickMember" + ": " + userId);
                VoiChannelAPI.getInstance().kickMember(userId);
                DebugLog.logEnd("kickMember");
            }
        });
    }

    public static void mute() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("mute");
                VoiChannelAPI.getInstance().mute();
                DebugLog.logEnd("mute");
            }
        });
    }

    public static void removeAllCallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("removeAllCallback");
                // Before any addCallback task has run there is no bridge, so this just logs and
                // ends. A remove posted after an add still finds the bridge, because tasks run in
                // posting order.
                if (listener == null) {
                    DebugLog.log("VoiceChannel-Unity3D", "listener is null");
                    DebugLog.logEnd("removeAllCallback");
                    return;
                }
                listener.clearCallbacks();
                DebugLog.logEnd("removeAllCallback");
            }
        });
    }

    public static void removeCallback(final String callbackTarget) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("removeCallback" + ": " + callbackTarget);
                // Same null case as removeAllCallback: nothing is removed when no target was ever
                // added.
                if (listener == null) {
                    DebugLog.log("VoiceChannel-Unity3D", "listener is null");
                    DebugLog.logEnd("removeCallback");
                    return;
                }
                listener.removeCallbackTarget(callbackTarget);
                DebugLog.logEnd("removeCallback");
            }
        });
    }

    public static void requestChannelDetail(final String channelId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("requestChannelDetail" + ": " + channelId);
                VoiChannelAPI.getInstance().requestChannelDetail(channelId);
                DebugLog.logEnd("requestChannelDetail");
            }
        });
    }

    public static void requestUserNickname(final String[] userIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The array reference is captured, not copied, so the API sees any changes the
                // caller makes before the task runs.
                DebugLog.logBegin("requestUserNickname" + ": " + userIds);
                VoiChannelAPI.getInstance().requestUserNickname(userIds);
                DebugLog.logEnd("requestUserNickname");
            }
        });
    }

    public static void restore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("restore");
                VoiChannelAPI.getInstance().restore();
                DebugLog.logEnd("restore");
            }
        });
    }

    public static void setChannelTalkMode(final int talkModeIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The int is an ordinal into TalkMode.values(), so 0 selects the first declared
                // mode. A value outside the array throws ArrayIndexOutOfBoundsException inside the
                // task, on the main thread, after the caller has returned.
                TalkMode mode = TalkMode.values()[talkModeIndex];
                DebugLog.logBegin("setChannelTalkMode" + ": " + mode);
                VoiChannelAPI.getInstance().setChannelTalkMode(mode);
                DebugLog.logEnd("setChannelTalkMode");
            }
        });
    }

    public static void setDebugLog(boolean enabled) {
        // Changes logging at once on the caller's thread, so tasks already queued but not yet run
        // log under the new setting.
        DebugLog.setEnabled(enabled);
    }

    public static void setHostAndPort(final String host, final int httpPort, final int httpsPort) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted like the rest, so a joinChannel called right after still runs after the
                // new host and ports are passed on.
                DebugLog.logBegin("setHostAndPort" + ": " + "host: " + host + " httpPort: " + httpPort + " httpsPort: " + httpsPort);
                VoiChannelAPI.getInstance().setHostAndPort(host, httpPort, httpsPort);
                DebugLog.logEnd("setHostAndPort");
            }
        });
    }

    public static void setLoginInfo(final String userId, final String nickname, final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The password is kept out of the log line.
                DebugLog.logBegin("setLoginInfo" + " userID: " + userId + " nickname: " + nickname);
                LoginInfo info = new LoginInfo();
                info.setUserId(userId);
                // A null or empty nickname falls back to the user id, so user u42 with no nickname
                // is shown as u42.
                info.setNickname(TextUtils.isEmpty(nickname) ? userId : nickname);
                info.setPassword(password);
                VoiChannelAPI.getInstance().setLoginInfo(info);
                DebugLog.logEnd("setLoginInfo");
            }
        });
    }

    public static void silence(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("silence" + ": " + userId);
                VoiChannelAPI.getInstance().silence(userId);
                DebugLog.logEnd("silence");
            }
        });
    }

    public static void startTalking() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("startTalking");
                // Start and stop run in posting order, so a quick start then stop reaches the API
                // in that order.
                VoiChannelAPI.getInstance().startTalking();
                DebugLog.logEnd("startTalking");
            }
        });
    }

    public static void stopTalking() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("stopTalking");
                VoiChannelAPI.getInstance().stopTalking();
                DebugLog.logEnd("stopTalking");
            }
        });
    }

    public static void unsilence(final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logBegin("unsilence" + ": " + userId);
                VoiChannelAPI.getInstance().unsilence(userId);
                DebugLog.logEnd("unsilence");
            }
        });
    }

    /**
     * Null until the first addCallback task runs. It is read and written only inside posted tasks,
     * so only from the main thread.
     */
    private static UnityCallbackBridge listener;

    /**
     * An instance owns nothing: the handler, the bridge and its registration are static and shared
     * by every caller of the plugin, so they stay when an instance is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
