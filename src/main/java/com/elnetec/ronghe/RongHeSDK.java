/*
 * Connects the ELNETEC host framework to the Yxme SDK through a lazily created singleton. initSDK
 * registers a Yxme listener and an activity lifecycle callback, and that callback's onCreate
 * performs the actual Yxme initialisation. Login, logout, pay, share, exit and extra data calls
 * are then translated into Yxme calls. Login finishes asynchronously in onAuthResult, which stores
 * the user id and token, moves the state to StateLogined and reports to ELNETEC; pay refuses to
 * run until both the init and login states are reached. Alongside this, JSON tracking events go
 * through RongHeTrackUtils, including start events at init and a daemon timer that reports the
 * current server every minute.
 */
package com.elnetec.ronghe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.LoginResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.SDKParams;
import com.u8.sdk.ShareParams;
import com.u8.sdk.ELNETEC;
import com.u8.sdk.UserExtraData;
import com.elnetec.ronghe.util.RongHeTrackUtils;
import com.yxme.sdk.CallBack;
import com.yxme.sdk.IYxmeSDKListener;
import com.yxme.sdk.InitResult;
import com.yxme.sdk.PayResult;
import com.yxme.sdk.YxmeSDK;
import com.yxme.sdk.analytics.UDAgent;
import com.yxme.sdk.plugin.YxmePay;
import com.yxme.sdk.plugin.YxmeShare;
import com.yxme.sdk.plugin.YxmeUser;
import com.yxme.sdk.verify.UToken;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RongHeSDK {

    /**
     * Declaration order matters: isInited and isLogined compare ordinals, so StateLogin (ordinal
     * 3) counts as inited but not logged in, and only StateLogined (ordinal 4) passes the login
     * check.
     */
    static enum SDKState {
        StateDefault, StateIniting, StateInited, StateLogin, StateLogined
    }

    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static RongHeSDK instance = null;
    private SDKState state = SDKState.StateDefault;

    /**
     * Holds the literal text "null" until onAuthResult stores the Yxme user id; onLogout restores
     * this value, and loginTrack sends whatever is here as accname.
     */
    private String mUserId = "null";
    private String mToken = "";
    /**
     * Server id reported by the online timer; stays "0" until submitExtraData receives an "enter"
     * state, and goes back to "0" on logout.
     */
    private String mServerId = "0";

    private boolean isDebug = false;
    /**
     * Last extra data that was not "converstep"; the pay-result and exit paths overwrite its state
     * with "pay" or "exit" and submit it again, so they send nothing until the game has submitted
     * data once.
     */
    private UserExtraData mUserExtraData = null;

    /**
     * Daemon timer, so it does not keep the process alive; both exit paths cancel it.
     */
    private Timer timer = new Timer(true);
    /**
     * Runs on the timer thread and reads mServerId and the ELNETEC context fresh on each tick.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            onlineTrack(ELNETEC.getInstance().getContext(), mServerId);
        }
    };

    private RongHeSDK() {
    }

    /**
     * Builds one "converstep" event in which the four hardware fields are always the string
     * "null". Any exception, including one from the request, is printed and swallowed, so tracking
     * never fails the caller.
     */
    private void converStepTrack(Activity context, String stepnumid, String serverid, String roleid, int rolelevel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "converstep");
            jsonObject.put("stepnumid", stepnumid);
            jsonObject.put("serverid", serverid);
            jsonObject.put("roleid", roleid);
            jsonObject.put("rolelevel", rolelevel);
            jsonObject.put("cpuusage","null");
            jsonObject.put("cpubusfrequency","null");
            jsonObject.put("memorytotal","null");
            jsonObject.put("memoryusage","null");

            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the Yxme user id (the only caller passes mUserId as sdkToken) and the token, together
     * with ELNETEC's current channel and fixed literals, into the host's LoginResult.
     */
    @NonNull
    private LoginResult encodeLoginResult(String sdkToken, String ronghesdktoken) {
        String channel = String.valueOf(ELNETEC.getInstance().getCurrChannel());
        return new LoginResult(sdkToken, channel,
                ronghesdktoken, "1.6.5", "1", true);
    }

    public static RongHeSDK getInstance() {
        if (instance == null) {
            instance = new RongHeSDK();
        }
        return instance;
    }

    /**
     * Leaves state at StateIniting; StateInited is set only when the host later calls the
     * registered onCreate, so pay answers "not inited" before that. Tracking and the online timer
     * start immediately, not after Yxme init.
     */
    private void initSDK(final Activity context) {

        state = SDKState.StateIniting;

        Log.i("elnetec", "进入初始化");

        //RH SDK监听事件
        YxmeSDK.getInstance().setSDKListener(new IYxmeSDKListener() {
            @Override
            public void onLogout() {
                // Posted to the main thread; restores the user fields to their initial values and
                // drops state to StateInited, so a later pay is refused with code 7 until the next
                // successful auth.
                YxmeSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("elnetec", "登出帐号成功");
                        state = SDKState.StateInited;
                        mUserId = "null";
                        mToken = "";
                        mServerId = "0";
                        ELNETEC.getInstance().onLogout();
                    }
                });
            }

            @Override
            public void onLoginResult(String s) {
                //登陆回调
                Log.i("elnetec", "The RH SDK login result is " + s);
            }

            @Override
            public void onInitResult(InitResult initResult) {
            }

            @Override
            public void onAuthResult(final UToken authResult) {
                //获取token接口回调
                ELNETEC.getInstance().getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(authResult.isSuc()){
                            Log.i("elnetec","RH SDK 获取Token成功");
                            mUserId = String.valueOf(authResult.getUserID());
                            mToken = authResult.getToken();
                            state = SDKState.StateLogined;
                            ELNETEC.getInstance().onResult(4, mUserId);
                            Log.i("elnetec", "登录成功");
                            Log.i("elnetec", "userid:" + mUserId);

                            LoginResult loginResult = encodeLoginResult(mUserId, mToken);
                            ELNETEC.getInstance().onLoginResult(loginResult);

                            // Step 8060 is reported only after a token is obtained, with zero
                            // placeholders for server, role and level.
                            converStepTrack(context, "8060","0","0",0);

                        } else {
                            Log.e("elnetec", "获取Token失败");
                        }
                    }
                });
            }

            @Override
            public void onPayResult(PayResult payResult) {
            }

            @Override
            public void onResult(final int code, final String message) {

                YxmeSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ELNETEC", "事件回调 onResult:" + message);
                        // Only codes 10 and 11 are forwarded to ELNETEC; 1, 2 and 5 only log, and
                        // any other code logs its message through default.
                        switch (code) {
                            case 1:
                                Log.i("ELNETEC", "游戏初始化成功");
                                break;
                            case 2:
                                Log.e("ELNETEC", "游戏初始化失败");
                                break;
                            case 5:
                                Log.e("ELNETEC", "登录失败");
                                break;
                            case 10:
                                Log.i("ELNETEC", "游戏客户端支付成功");
                                // Reuses the shared extra data object with state "pay", which
                                // submitExtraData maps to data type 6; the changed state stays on
                                // the object for later submits.
                                if (mUserExtraData != null) {
                                    mUserExtraData.setState("pay");
                                    submitExtraData(context, mUserExtraData);
                                }
                                ELNETEC.getInstance().onResult(10, "pay success or paying.");
                                break;
                            case 11:
                                Log.e("ELNETEC", "游戏客户端支付失败" + code + " msg:" + message);
                                ELNETEC.getInstance().onResult(11, "pay failed. code:" + code);
                                break;
                            case 36:
                                Log.i("ELNETEC", "退出游戏");

                                if (mUserExtraData != null) {
                                    mUserExtraData.setState("exit");
                                    submitExtraData(context, mUserExtraData);
                                }

                                // Shutdown sequence for code 36: send exit data (type 5), stop the
                                // online reports, finish the activity, then end the process. The
                                // local exit dialog repeats the same steps.
                                if (timer != null && task != null) {
                                    timer.cancel();
                                }

                                context.finish();
                                System.exit(0);
                                break;
                            default:
                                Log.i("ELNETEC", message);
                        }
                    }
                });
            }

            @Override
            public void onSwitchAccount() {

            }

            @Override
            public void onSwitchAccount(String account) {

            }
        });

        // Each override forwards to Yxme first and then to the adapter's super method.
        ELNETEC.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

            @Override
            public void onCreate() {

                // Yxme initialisation happens here, on the host's onCreate, not in initSDK. The
                // state change and InitResult(true) follow the Yxme calls directly, without
                // waiting for onInitResult, whose body is empty.
                UDAgent.getInstance().init(context);


                YxmeSDK.getInstance().init(context);

                YxmeSDK.getInstance().onCreate();
                state = SDKState.StateInited;
                ELNETEC.getInstance().onInitResult(new com.u8.sdk.InitResult(true));



            }

            @Override
            public void onStart() {
                YxmeSDK.getInstance().onStart();
                super.onStart();
            }

            @Override
            public void onStop() {
                YxmeSDK.getInstance().onStop();
                super.onStop();
            }

            @Override
            public void onRestart() {
                YxmeSDK.getInstance().onRestart();
                super.onRestart();
            }

            @Override
            public void onNewIntent(Intent intent) {
                YxmeSDK.getInstance().onNewIntent(intent);
                super.onNewIntent(intent);
            }

            @Override
            public void onResume() {
                YxmeSDK.getInstance().onResume();
                super.onResume();
            }


            @Override
            public void onPause() {
                YxmeSDK.getInstance().onPause();
                super.onPause();
            }

            @Override
            public void onDestroy() {
                YxmeSDK.getInstance().onDestroy();
                super.onDestroy();
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                YxmeSDK.getInstance().onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                   int[] grantResults) {
                YxmeSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });

        // Start events, plus the first-run activation, are sent on every initSDK call.
        startTrack(context);
        if (timer != null && task != null) {
            // 10秒后开始，每60秒上报一次在线
            timer.schedule(task, 10000, 60000);
        }
    }

    /**
     * True for StateInited, StateLogin and StateLogined.
     */
    private boolean isInited() {return state.ordinal() >= SDKState.StateInited.ordinal();}

    /**
     * True only for StateLogined.
     */
    private boolean isLogined() {
        return state.ordinal() >= SDKState.StateLogined.ordinal();
    }

    /**
     * Sent at the start of each login call, before the Yxme login is requested.
     */
    private void loginSDKTrack(Activity context) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "sdkstart");
            jsonObject.put("stepnumid", "1003");

            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses mUserId as it is when the "enter" data arrives; before a successful auth, that is the
     * string "null".
     */
    private void loginTrack(Activity context, String serverid, String servername) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "login");
            jsonObject.put("stepnumid", "2015");
            jsonObject.put("accname", mUserId);
            jsonObject.put("serverid", serverid);
            jsonObject.put("server_name", servername);
            jsonObject.put("package_name", context.getPackageName());

            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the timer thread. The context is whatever ELNETEC holds at that moment.
     */
    private void onlineTrack(Activity context, String serverid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "online");
            jsonObject.put("stepnumid", "9950");
            // On each tick this is mServerId, so reports carry "0" until an "enter" event arrives.
            jsonObject.put("serverid", serverid);
            jsonObject.put("cpuusage","null");
            jsonObject.put("cpubusfrequency","null");
            jsonObject.put("memorytotal","null");
            jsonObject.put("memoryusage","null");

            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void parseSDKParams(SDKParams sdkParams) {
    }

    /**
     * Reported after YxmePay.pay returns, so it records that pay was called, not that a payment
     * finished.
     */
    private void payTrack(Activity context, String serverid, String roleid, int rolelevel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "rechargebut");
            jsonObject.put("stepnumid", "5005");
            jsonObject.put("serverid", serverid);
            jsonObject.put("roleid", roleid);
            jsonObject.put("rolelevel", rolelevel);

            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void showGameCenter() {
        // Nothing happens when Yxme reports no support for "showAccountCenter".
        boolean isSupport = YxmeUser.getInstance().isSupport("showAccountCenter");

        if (isSupport) {
            YxmeSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    YxmeUser.getInstance().showAccountCenter();
                }
            });
        }
    }

    private void startTrack(Activity context) {

        // Activation is sent once per app data. The "First" flag defaults to true and is committed
        // as false before the request is made, so a failed request is not retried on the next
        // start.
        SharedPreferences preferences = context.getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
        Boolean firstRun = preferences.getBoolean("First", true);
        if (firstRun) {
            preferences.edit().putBoolean("First", false).commit();
            //激活
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("logname", "active");
                jsonObject.put("stepnumid", "1001");
                RongHeTrackUtils.request(context, jsonObject);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        //启动统计
        try {
            // The start event is sent on every call, after the optional activation.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logname", "start");
            jsonObject.put("stepnumid", "1000");
            RongHeTrackUtils.request(context, jsonObject);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void authFinish(Activity context, String s) {
        // The auth data string is not used; only step 8063 is tracked, with zero placeholders.
        converStepTrack(context, "8063","0","0",0);
    }

    public void exit(final Activity context) {
        // Uses the Yxme exit flow when Yxme supports it; otherwise it shows a local confirmation
        // dialog.
        boolean isSupport = YxmeUser.getInstance().isSupport("exit");

        if (isSupport) {
            YxmeSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    YxmeUser.getInstance().exit();
                }
            });
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("退出确认");
            builder.setMessage("确认要退出游戏？");
            // Cancelable, so the back key dismisses the dialog just as the positive button does,
            // which has no action.
            builder.setCancelable(true);

            builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            builder.setNeutralButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // Repeats the code 36 steps: exit data, timer cancel, finish, process exit.
                    if (mUserExtraData != null) {
                        mUserExtraData.setState("exit");
                        submitExtraData(context, mUserExtraData);
                    }

                    if (timer != null && task != null) {
                        timer.cancel();
                    }

                    context.finish();
                    System.exit(0);
                }
            });

            builder.show();
        }
    }

    public String getAppName() {
        return "qmpz";
    }

    /**
     * Read from YxmeSDK, whereas the channel put into LoginResult comes from ELNETEC.
     */
    public String getChannel() {
        return String.valueOf(YxmeSDK.getInstance().getCurrChannel());
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Public entry called from RongHeUser's constructor; the set-up itself happens in the private
     * initSDK.
     */
    public void initSDK(Activity activity, SDKParams sdkParams) {
        parseSDKParams(sdkParams);
        initSDK(activity);
    }

    //是否开启调试
    public boolean isDebug() {
        return isDebug;
    }

    //登录
    public void login(Activity context) {

        Log.i("elnetec", "进入登录");

        // Two tracking events (sdkstart and step 8059) go out before the Yxme login; state then
        // stays StateLogin until onAuthResult reports success.
        loginSDKTrack(context);

        converStepTrack(context,"8059","0","0",0);

        state = SDKState.StateLogin;
        YxmeSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                YxmeUser.getInstance().login();
            }
        });
    }

    //登出
    public void logout(Activity context) {
        // State drops to StateInited at once, but the user id and token are cleared only in the
        // listener's onLogout. When Yxme lacks logout, ELNETEC is told directly and those fields
        // keep their values.
        state = SDKState.StateInited;
        boolean isSupport = YxmeUser.getInstance().isSupport("logout");
        if (isSupport) {
            YxmeSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    YxmeUser.getInstance().logout();
                }
            });
        } else {
            ELNETEC.getInstance().onLogout();
        }
    }

    //支付
    public void pay(Activity context, PayParams payParams) {
        Log.i("elnetec", "进入支付");
        try {
            // Not inited yields host code 2, and not logged in yields code 7; both return before
            // any Yxme call.
            if (!isInited()) {
                Log.e("elnetec", "没有初始化");
                ELNETEC.getInstance().onResult(2, "The sdk is not inited.");
                return;
            }
            if (!isLogined()) {
                Log.e("elnetec", "用户没有登录");
                ELNETEC.getInstance().onResult(7, "The sdk is not logined.");
                return;
            }

            // The price is multiplied by 100 only in this log line; rhParams receives getPrice()
            // unchanged.
            Log.i("elnetec","充值参数 orderId："
                    + payParams.getOrderID()
                    + " serverId："
                    + payParams.getServerId()
                    + " roleName："
                    + payParams.getRoleName()
                    + " productName:"
                    + payParams.getProductName()
                    + " price："
                    + String.valueOf(payParams.getPrice() * 100)
                    + " sign："
                    + payParams.getExtension()
                    + " attach："
                    + ELNETEC.getInstance().getSDKUserID());

            // Copies each host PayParams field one to one into Yxme's own PayParams type.
            com.yxme.sdk.PayParams rhParams = new com.yxme.sdk.PayParams();
            rhParams.setBuyNum(payParams.getBuyNum());
            rhParams.setCoinNum(payParams.getCoinNum());
            rhParams.setPrice(payParams.getPrice());
            rhParams.setRatio(payParams.getRatio());
            rhParams.setServerId(payParams.getServerId());
            rhParams.setServerName(payParams.getServerName());
            rhParams.setProductId(payParams.getProductId());
            rhParams.setProductName(payParams.getProductName());
            rhParams.setProductDesc(payParams.getProductDesc());
            rhParams.setRoleId(payParams.getRoleId());
            rhParams.setRoleName(payParams.getRoleName());
            rhParams.setRoleLevel(payParams.getRoleLevel());
            rhParams.setVip(payParams.getVip());
            rhParams.setOrderID(payParams.getOrderID());
            rhParams.setExtension(payParams.getExtension());

            YxmePay.getInstance().pay(rhParams);

            this.payTrack(context, payParams.getServerId(), payParams.getRoleId(), payParams.getRoleLevel());
        } catch (Exception e) {
            Log.e("elnetec", "充值异常："+e.getMessage());
            e.printStackTrace();
            ELNETEC.getInstance().onResult(11, "The pay is exit.");
        }
    }

    //分享
    public void share(String s, ShareParams shareParams) {
        Log.i("elnetec", "进入分享");
        // Unlike pay, there is no init or login check here.
        com.yxme.sdk.ShareParams rhParams = new com.yxme.sdk.ShareParams();
        rhParams.setTitle(shareParams.getTitle());
        rhParams.setContent(shareParams.getContent());
        rhParams.setImgUrl(shareParams.getImgUrl());
        rhParams.setNotifyIconText(shareParams.getNotifyIconText());
        rhParams.setSourceUrl(shareParams.getSourceUrl());
        YxmeShare.getInstance().share(rhParams);
    }

    public void submitExtraData(Activity context, UserExtraData userExtraData) {

        // "converstep" data is only tracked, never stored or sent to UDAgent, and its extra
        // becomes the stepnumid. A role level that is not an integer throws NumberFormatException
        // to the caller.
        if(userExtraData.getState().equals("converstep")){
            converStepTrack(context, userExtraData.getExtra(), userExtraData.getServerID(), userExtraData.getRoleID(), Integer.parseInt(userExtraData.getRoleLevel()));
        } else {
            mUserExtraData = userExtraData;

            com.yxme.sdk.UserExtraData rhExtraData = new com.yxme.sdk.UserExtraData();

            // State maps to a Yxme data type: createrole 2, enter 3, levelup 4, exit 5, pay 6,
            // anything else 1. For example, state "login" gives 1.
            if (userExtraData.getState().equals("createrole")) {
                rhExtraData.setDataType(2);
            } else if (userExtraData.getState().equals("enter")) {
                // Sets the server id that the online timer reports from now on, and sends the
                // login tracking event.
                mServerId = userExtraData.getServerID();
                //进入
                this.loginTrack(context, userExtraData.getServerID(), userExtraData.getServerName());

                rhExtraData.setDataType(3);
            } else if (userExtraData.getState().equals("levelup")) {
                rhExtraData.setDataType(4);
            } else if (userExtraData.getState().equals("pay")) {
                rhExtraData.setDataType(6);
            } else if (userExtraData.getState().equals("exit")){
                rhExtraData.setDataType(5);
            } else {
                rhExtraData.setDataType(1);
            }
            rhExtraData.setRoleID(userExtraData.getRoleID());
            rhExtraData.setRoleName(userExtraData.getRoleName());
            rhExtraData.setRoleLevel(userExtraData.getRoleLevel());
            // Server id and money count must be integer strings, or parseInt throws before
            // submitData is reached; mUserExtraData has already been replaced by then.
            rhExtraData.setServerID(Integer.parseInt(userExtraData.getServerID()));
            rhExtraData.setServerName(userExtraData.getServerName());
            rhExtraData.setMoneyNum(Integer.parseInt(userExtraData.getMoneyNum()));
            rhExtraData.setRoleCreateTime(0);
            rhExtraData.setRoleLevelUpTime(0);
            // The extra is sent as the order id for every data type.
            rhExtraData.setOrderId(userExtraData.getExtra());

            // The submit result is only logged.
            UDAgent.getInstance().submitData(context, rhExtraData, new CallBack() {
                @Override
                public void callBack(String s) {
                    Log.i("ELNETEC", "上传信息返回结果：" + s);
                }
            });
        }
    }


}
