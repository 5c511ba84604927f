/*
 * Bridges a Unity game to the ELNETEC channel SDK and its U8User, U8Pay and U8Share plugins. Unity
 * calls public methods such as login, pay, SetRoleData and quitGame, and these are mostly
 * forwarded to the SDK on its main thread. SDK callbacks go back to Unity as UnitySendMessage
 * calls to the "Main Camera" object. Game-server login runs in LoginGameTask and order creation in
 * OrderTask, and both share one progress dialog field. A purchase goes from pay to OrderTask to
 * onGotOrder, then on to U8Pay. The overridden lifecycle callbacks are also forwarded to ELNETEC.
 */
package com.elravia.mhsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mhsg.u8.order.U8Account;
import com.mhsg.u8.order.U8LoginUtils;
import com.mhsg.u8.order.U8Order;
import com.mhsg.u8.order.U8OrderUtils;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.LoginResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.SDKTools;
import com.u8.sdk.ShareParams;
import com.u8.sdk.ELNETEC;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8Share;
import com.u8.sdk.plugin.U8User;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class MhsgMainActivity extends UnityPlayerActivity {

	/**
	 * Chooses the text of dialogs and toasts: LANG_CH selects the Chinese strings and any other
	 * value selects English.
	 */
	private int mCurLanguage = LANG_CH;

	public static final int LANG_CH = 0;
	public static final int LANG_EN = 1;

	/**
	 * Copied from isSDKExit() of the init or login result. When true, exit() skips the local
	 * confirm dialog and calls the SDK's exit instead.
	 */
	private boolean useSDKExit = false;
	/**
	 * Message for the Chinese exit dialog. SetCustomData with an "exithint:" prefix overwrites
	 * this and the English hint with the same text.
	 */
	private String customExitHint = "是否退出游戏？";
	private String customExitHintEN = "Are you sure to exit ?";

	/**
	 * Shows a non-cancelable dialog whose only button finishes the activity and then ends the
	 * process with System.exit(0). It is posted with runOnUiThread, so it can be called from any
	 * thread.
	 */
	private void authErr(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCurLanguage == LANG_CH) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MhsgMainActivity.this);
					builder.setTitle("验证失败");
					builder.setMessage(msg);
					builder.setCancelable(false);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							System.exit(0);
						}
					});
					builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MhsgMainActivity.this);
					builder.setTitle("Access Validation Error");
					builder.setMessage(msg);
					builder.setCancelable(false);
					builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							System.exit(0);
						}
					});
					builder.show();
				}
			}
		});
	}

	private void exit() {
		Log.i("ELNETEC", "exit invoke! channel is:" + ELNETEC.getInstance().getCurrChannel());
		// The local confirm dialog is shown only when the SDK has not asked to handle exit and the
		// channel is none of KrSDK, Yijie, QuickSdk, Kuaifa or channel 104. In every other case
		// the else branch hands exit to U8User.
		if (!useSDKExit && !ELNETEC.getInstance().isKrSDK() && !ELNETEC.getInstance().isYijie() && !ELNETEC.getInstance().isQuickSdk() && !ELNETEC.getInstance().isKuaifa() && ELNETEC.getInstance().getCurrChannel() != 104) {
			Log.i("ELNETEC", "exit invoke! 2");
			if (mCurLanguage == LANG_CH) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("退出确认");
				builder.setMessage(customExitHint);
				builder.setCancelable(true);
				// The empty listener just lets the dialog close, so the game keeps running; only
				// the neutral button ends the process.
				builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNeutralButton("任性退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});
				builder.show();
			} else {
				Log.i("ELNETEC", "exit invoke! 2");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Exit the Game");
				builder.setMessage(customExitHintEN);
				builder.setCancelable(true);
				builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});
				builder.show();
			}
		} else {
			Log.i("ELNETEC", "exit invoke! 1");
			// The channel SDK handles the exit itself, on the SDK's main thread.
			ELNETEC.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					U8User.getInstance().exit();
				}
			});
		}
	}


	/**
	 * One dialog shared by LoginGameTask and OrderTask. If the two tasks overlap, the second show
	 * is a no-op and the first task to finish hides the dialog for both.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * Dismisses and clears the field, so the next showProgressDialog builds a new dialog.
	 */
	private void hideProgressDialog(Activity activity){
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private boolean isEntermateLogin(){
		return ELNETEC.getInstance().isKrSDK();
	}

	/**
	 * Does nothing while a dialog is still held, so a second message never replaces the first. The
	 * dialog can be cancelled, but the cancel listener is empty, so the running task still
	 * finishes and delivers its result.
	 */
	private void showProgressDialog(Activity activity, String str){
		if(loadingDialog == null){
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setMessage(str);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			loadingDialog.show();
		}
	}

	/**
	 * Runs U8LoginUtils.login off the UI thread, using the server id that LoginServer stored. A
	 * null account means failure, and onLoginGameSuccess handles that case.
	 */
	class LoginGameTask extends AsyncTask<Void, Void, U8Account> {

		@Override
		protected U8Account doInBackground(Void... params) {
			return U8LoginUtils.login();
		}

		@Override
		protected void onPostExecute(U8Account account) {
			MhsgMainActivity.this.hideProgressDialog(MhsgMainActivity.this);
			onLoginGameSuccess(account);
		}

		@Override
		protected void onPreExecute() {
			// The KrSDK channel always gets the Korean message, whatever mCurLanguage says; other
			// channels pick by language.
			if (!isEntermateLogin()) {
				if (mCurLanguage == LANG_CH) {
					MhsgMainActivity.this.showProgressDialog(MhsgMainActivity.this, "正在登录请稍后...");
				} else {
					MhsgMainActivity.this.showProgressDialog(MhsgMainActivity.this, "Please wait...");
				}
			} else {
				MhsgMainActivity.this.showProgressDialog(MhsgMainActivity.this, "로그인 중입니다...");
			}
		}

	}

	/**
	 * Expects exactly one PayParams; execute passes params[0], and any extra params are ignored.
	 */
	class OrderTask extends AsyncTask<PayParams, Void, U8Order> {

		private PayParams payParams;

		@Override
		protected U8Order doInBackground(PayParams... params) {

			// Kept in a field so that onPostExecute, back on the UI thread, can pass the same
			// params on together with the order.
			payParams = params[0];

			return U8OrderUtils.getOrder(payParams);
		}

		@Override
		protected void onPostExecute(U8Order order) {
			MhsgMainActivity.this.hideProgressDialog(MhsgMainActivity.this);
			onGotOrder(payParams, order);
		}

		@Override
		protected void onPreExecute() {
			if (mCurLanguage == LANG_CH) {
				MhsgMainActivity.this.showProgressDialog(MhsgMainActivity.this, "正在生成订单...");
			} else {
				MhsgMainActivity.this.showProgressDialog(MhsgMainActivity.this, "Please wait...");
			}
		}

	}

	/**
	 * "channelid" is answered here with the channel number as a decimal string, and any other key
	 * goes to U8User. data must be non-null, because equals is called on it.
	 */
	public String GetCustomData(String data) {
		if (data.equals("channelid")) {
			return String.valueOf(ELNETEC.getInstance().getCurrChannel());
		}
		return U8User.getInstance().GetCustomData(data);
	}

	/**
	 * The server id is stored in a static field before the task starts, so doInBackground reads
	 * it. execute is posted to the UI thread, where AsyncTask needs to be started.
	 */
	public void LoginServer(String serverId) {
		U8LoginUtils.mServerId = serverId;
		runOnUiThread(new Runnable() {
			public void run() {
				new LoginGameTask().execute();
			}
		});
	}

	/**
	 * Expects "key:value", and the value is everything after the first colon. For example,
	 * "exithint:Leave now?" sets both hints to "Leave now?". Keys are matched with startsWith, so
	 * any string beginning "payurl" counts as payurl. With no colon, indexOf gives -1 and the
	 * whole string becomes the value. Strings that match no prefix are ignored.
	 */
	public void SetCustomData(String data) {
		if (data.startsWith("loginurl")) {
			U8LoginUtils.LOGIN_URL = data.substring(data.indexOf(':') + 1);
			Log.i("ELNETEC", "set login url:" + U8LoginUtils.LOGIN_URL);
		} else
		if (data.startsWith("payurl")) {
			U8OrderUtils.ORDER_URL = data.substring(data.indexOf(':') + 1);
			Log.i("ELNETEC", "set order url:" + U8OrderUtils.ORDER_URL);
		} else
		if (data.startsWith("authurl")) {
			ELNETEC.getInstance().SetAuthUrl(data.substring(data.indexOf(':') + 1));
			Log.i("ELNETEC", "set auth url:" + data.substring(data.indexOf(':') + 1));
		} else
		if (data.startsWith("exithint")) {
			customExitHint = data.substring(data.indexOf(':') + 1);
			Log.i("ELNETEC", customExitHint);

			customExitHintEN = data.substring(data.indexOf(':') + 1);
			Log.i("ELNETEC", customExitHintEN);

		}
	}

	/**
	 * Same as the eight-argument form, with extra set to "0".
	 */
	public void SetRoleData(String state, String roleid, String rolename, String rolelevel, String serverid, String zoneName, String money) {
		SetRoleData(state, roleid, rolename, rolelevel, serverid, zoneName, money, "0");
	}

	/**
	 * Builds the UserExtraData on the SDK main thread; all fields are passed through as strings,
	 * unchanged.
	 */
	public void SetRoleData(final String state, final String roleid, final String rolename, final String rolelevel, final String serverid, final String zoneName, final String money, final String extra) {
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				UserExtraData data = new UserExtraData();
				data.setState(state);
				data.setRoleID(roleid);
				data.setRoleName(rolename);
				data.setRoleLevel(rolelevel);
				data.setServerID(serverid);
				data.setServerName(zoneName);
				data.setMoneyNum(money);
				data.setExtra(extra);
				U8User.getInstance().submitExtraData(data);
				Log.i("ELNETEC", "角色数据： state:" + state + " roleid:" + roleid + " rolename:" + rolename + " rolelevel:" + rolelevel + " serverid:" + serverid + " zoneName:" + zoneName + " money:" + money + " extra:" + extra);
			}
		});
	}

	/**
	 * Packs the login result and the device MAC from SDKTools into JSON. Any exception is printed
	 * and null is returned, so callers must handle null.
	 */
	public JSONObject encodeLoginResult(LoginResult data) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("sid", data.getSid());
			json.put("channel", data.getChannel());
			json.put("version", data.getVersion());
			json.put("sdkversion", data.getSdkversion());
			json.put("expansion", data.getExpansion());

			json.put("mac", SDKTools.getMacAddress(this));
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	public boolean isMsdkLogin() {
		return U8User.getInstance().isMsdkLogin();
	}

	/**
	 * Both login overloads only post to the SDK main thread; the outcome arrives later through the
	 * listener callbacks set in onCreate.
	 */
	public void login() {
		Log.e("ELNETEC", "login default!");
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				U8User.getInstance().login();
			}
		});
	}

	public void login(final String customInfo) {
		Log.e("ELNETEC", "login with info!");
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				U8User.getInstance().login(customInfo);
			}
		});
	}

	public void logout() {
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				U8User.getInstance().logout();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ELNETEC.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Log.i("ELNETEC", "OnBackPressed.");
		// The base handling runs first, then the SDK is told.
		super.onBackPressed();
		ELNETEC.getInstance().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ELNETEC.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try 
		{
			Log.e("elnetec", "进入MhsgMainActivity");
			// init and setSDKListener come before ELNETEC.onCreate, so the listener is set when
			// the SDK's create step runs. Any exception in this block is only printed, and the
			// activity keeps running.
			ELNETEC.getInstance().init(this);
			
			ELNETEC.getInstance().setSDKListener(new IU8SDKListener(){
				@Override
				public void onResult(final int code, final String msg) {
					ELNETEC.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Codes 5, 10, 11 and 30 pass msg to Unity as "ReflectMsg", and every
							// other code is dropped. Delivery runs on the SDK main thread.
							switch (code) {
							case 5:
								UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", msg);
								break;
							case 10:
								UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", msg);
								break;
							case 11:
								UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", msg);
								break;
							case 30:
								UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", msg);
								break;
							default:
								break;
							}
						}
					});
					
				}
				
				@Override
				public void onAuthResult(boolean success,int authStatus, int code, String sum, String token, String ext) {
					// On success Unity first gets the channel id as "LoginU8", then sum as
					// "U8AccountFun", and only then is the token passed to authFinish. Failures
					// with authStatus 7 or 9 become the fixed strings "maintenance" and
					// "account_banned". Any other failure shows ext if it is non-empty, or a
					// default text, through authErr, which ends the process.
					if (success == true) {
						UnityPlayer.UnitySendMessage("Main Camera", "LoginU8", ""+ELNETEC.getInstance().getCurrChannel());
						//调用登陆服务器
						UnityPlayer.UnitySendMessage("Main Camera", "U8AccountFun", sum );
						U8User.getInstance().authFinish(token);
					} else if (authStatus == 7) {
						UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", "maintenance");
					} else if (authStatus == 9) {
						UnityPlayer.UnitySendMessage("Main Camera", "ReflectMsg", "account_banned");
					} else {
						if (ext != null && ext.length() > 0) {
							authErr(ext);
						} else {
	                        if (mCurLanguage == LANG_CH) {
	                            authErr("获取Token失败！");
	                        } else {
	                            authErr("Get Game Token Fail!");
	                        }
						}
					}
				}
				
				@Override
				public void onInitResult(InitResult result) {
					// A null result leaves the earlier useSDKExit value in place; the same rule
					// applies in onLoginResult.
					if (result != null) {
						useSDKExit = result.isSDKExit();
					}
				}
				
				@Override
				public void onLoginResult(LoginResult result) {
					Log.i("ELNETEC", "The sdk login result is " + (result != null ? result.toJsonString() : null));
					if (result != null) {
						useSDKExit = result.isSDKExit();
					}
				}
				
				@Override
				public void onLogout() {
					// Lets Unity react to a logout started from the SDK side.
					UnityPlayer.UnitySendMessage("Main Camera", "SdkLogout", "logout");
				}
				
				@Override
				public void onPayResult(PayResult data) {
				}

				@Override
				public void onSwitchAccount(LoginResult result) {
				}

				@Override
				public void onSwitchAccount() {
				}
			});

			ELNETEC.getInstance().onCreate();
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ELNETEC.getInstance().onDestroy();
	}

	/**
	 * A null order means the server request failed: only a toast is shown and no payment starts.
	 * Otherwise the order id, pay code and extension from the server replace the values that pay()
	 * set, namely pay code "0" and the timestamp extension, and then U8Pay is called.
	 */
	public void onGotOrder(final PayParams payParams, final U8Order order) {
		Log.e("ELNETEC", "Get Order Success");
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (order == null) {
					Log.e("ELNETEC", "获取订单号失败");
					if (mCurLanguage == LANG_CH) {
						Toast.makeText(MhsgMainActivity.this, "获取订单号失败，请重新支付", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MhsgMainActivity.this, "Get the order failed, try again.", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (order != null) {
						payParams.setOrderID(order.getOrder());
						payParams.setPayCode(order.getPaycode());
						payParams.setExtension(order.getExtension());
					}

					Log.i("ELNETEC", "Get Order Success params  " + payParams.getProductId());
					U8Pay.getInstance().pay(payParams);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread from onPostExecute. A null account gives a connection toast, and Unity
	 * gets nothing.
	 */
	public void onLoginGameSuccess(U8Account account) {
		if (account == null){
			if (mCurLanguage == LANG_CH) {
				Toast.makeText(this, "无法连接游戏服务器", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Cannot connect to the server.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			// Nine fields joined by commas in a fixed order, which Unity must split in the same
			// order. A comma inside any field would shift the ones after it.
			UnityPlayer.UnitySendMessage("Main Camera", "AccountSend", account.accountID + "," + account.accountName + "," + account.accountIP + "," + account.accountPort + "," + account.group_id + "," + account.session_key + "," + account.platform_id + "," + account.key + "," + account.userID);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ELNETEC.getInstance().onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		ELNETEC.getInstance().onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ELNETEC.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		ELNETEC.getInstance().onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		ELNETEC.getInstance().onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		ELNETEC.getInstance().onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		ELNETEC.getInstance().onStop();
	}

	/**
	 * money and rolelevel are parsed with Integer.parseInt inside the runnable. A value such as
	 * "6.00" throws NumberFormatException on the SDK main thread, and no order is requested.
	 * buyNum 1 and coinNum 100 are fixed for every purchase.
	 */
	public void pay(final String serverid, final String serverName, final String productId,
					final String productName, final String productDesc, final String money,
					final String roleid, final String roleName, final String rolelevel, final String rolevip) {
		Log.i("ELNETEC", "serverid = " + serverid+"   prouctid  "+ productId+ " prouctName  " + productName+ " money  " + money);
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				PayParams params = new PayParams();
				params.setBuyNum(1);
				params.setCoinNum(100);
				params.setPrice(Integer.parseInt(money));
				params.setServerId(serverid);
				params.setServerName(serverName);
				params.setProductId(productId);
				params.setProductName(productName);
				params.setProductDesc(productDesc);
				params.setRoleId(roleid);
				params.setRoleName(roleName);
				params.setRoleLevel(Integer.parseInt(rolelevel));
				params.setVip(rolevip);
				params.setPayCode("0");
				// Timestamp placeholder; onGotOrder overwrites it with the server's extension when
				// an order comes back.
				params.setExtension(""+System.currentTimeMillis());

				//向服务器获取订单号
				new OrderTask().execute(params);

			}
		});
	}

	/**
	 * exit() builds AlertDialogs or calls the SDK's exit, so it is posted to the SDK main thread
	 * instead of running on the caller's thread.
	 */
	public void quitGame() {
		ELNETEC.getInstance().runOnMainThread(new Runnable()	{
			@Override
			public void run() {
				exit();
			}
		});
	}

	/**
	 * Unlike the other entry points, this builds the params and calls U8Share on the calling
	 * thread.
	 */
	public void share(String platform, String title, String titleUrl,
			String sourceName, String sourceUrl, String content, String url, String imgUrl, String comment)
	{
		ShareParams params = new ShareParams();
		params.setTitle(title);
		params.setTitleUrl(titleUrl); // 标题的超链接
		params.setSourceName(sourceName);
		params.setSourceUrl(sourceUrl);
		params.setContent(content);
		params.setUrl(url);
		params.setImgUrl(imgUrl);
		params.setComment(comment);

		Log.i("ELNETEC", "Start share: " + title);
		U8Share.getInstance().share(platform, params);
	}

	/**
	 * Tells the SDK that the game's splash has ended, on the SDK main thread.
	 */
	public void splashFinish() {
		Log.e("ELNETEC", "splash finish!");
		ELNETEC.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				U8User.getInstance().splashFinish();
			}
		});
	}

}
