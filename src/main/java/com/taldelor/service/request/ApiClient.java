/*
 * Sends form-encoded POST requests to a "/respApi/" path on the configured host and queues the
 * asynchronous API calls as worker tasks. The static send and sendSecure methods build the body
 * with buildParams and pick the http or https URL. Then post returns the response text, or null on
 * any failure. Each instance API method submits one Runnable task to a four-thread pool, and those
 * tasks report results through the shared listener field, so setListener must be called before
 * results can be delivered.
 */
package com.taldelor.service.request;

import com.taldelor.service.AlsdkConstants;
import com.taldelor.service.VoiceMessageHandler;
import com.taldelor.set.Globals;
import com.taldelor.set.NetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * 网络接口请求
 * 
 */
public class ApiClient {

    /**
     * Maps each API call to the wire name that buildParams sends as the first form field,
     * "method".
     */
    public enum ApiMethod {
		GetUserInfo("getUserInfo"),
        ModifyUserInfo("modifyUserInfo"),
        CreateToken("createToken"),
        LoadConfig("loadConfig"),
        GetRoomInfo("getRoomInfo");

		private String methodName;

        ApiMethod(String name) {
            this.methodName = name;
        }
    }

    private static ApiClient instance;

    /**
     * Synchronized so that two threads calling this at the same time still create only one
     * instance; RoomInfoTask and post's debug log both rely on this same object.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
		}
        return instance;
    }

    /**
     * Plain-HTTP variant. It returns the raw response body, or null when the URL is malformed or
     * when connecting, writing or reading throws.
     */
    public static String send(String scope, Map<String, String> params,
            ApiMethod method) {
        return post(httpUrl(scope), buildParams(params, method));
    }

    /**
     * For GetRoomInfo and params {roomId: "r 1"}, this yields "method=getRoomInfo&roomId=r+1". Key
     * order follows the map's iteration order, and a null map yields only the method field.
     */
    private static String buildParams(Map<String,String> params, ApiMethod method) {
		StringBuffer urlStringBuffer = new StringBuffer("method="
				+ method.methodName);

        if (params != null) {
            Set<Entry<String,String>> set = params.entrySet();
            for (Entry<String,String> entry :set) {
				// Keys and values are percent-encoded separately, so '&' or '=' inside a value
				// cannot split the field.
				urlStringBuffer.append("&" + encodeParam(entry.getKey()) + "="
						+ encodeParam(String.valueOf(entry.getValue())));
			}
		}
        return urlStringBuffer.toString();
	}

    /**
     * UTF-8 is always supported by the Java platform, so the checked exception is rewrapped as an
     * unchecked one instead of being declared.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

	/**
	 * The connection is disconnected in finally on every path once it has been opened, including
	 * when an exception turns the result into null.
	 */
	private static String post(String url, String params) {
        Globals.logDebug(getInstance(), "url: "+url+" param: "+params);
        HttpURLConnection httpConn = null;
		try {
			URL actionUrl = null;
			try {
				actionUrl = new URL(url);
			} catch (Exception e) {
                e.printStackTrace();
                // A malformed URL returns null before any connection exists, so finally has
                // nothing to disconnect.
                return null;
			}

			httpConn = (HttpURLConnection) actionUrl.openConnection();

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
            // These fixed headers go with every request, whichever scope or method is called.
            httpConn.setRequestProperty("Version", "1.5");
            httpConn.setRequestProperty("Platform", "Android");
            httpConn.setRequestProperty("PackageName", AlsdkConstants.ServerConfig.appKey);
            httpConn.setRequestProperty("AppKey", AlsdkConstants.ServerConfig.appId);

			OutputStreamWriter out = new OutputStreamWriter(
					httpConn.getOutputStream(), "UTF-8");

			out.write(params);
			out.flush();
			out.close();

			// HttpURLConnection throws here for HTTP error statuses (400 and above), so the catch
			// below reports those as null as well.
			InputStream is = httpConn.getInputStream();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// All chunks are collected before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads still decodes correctly.
			while ((len = is.read(buffer)) != -1) {
				arrayOutputStream.write(buffer, 0, len);
			}

			return new String(arrayOutputStream.toByteArray(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
            if (httpConn != null) {
                httpConn.disconnect();
			}
		}

	}

	/**
	 * Identical to send, except that the URL uses https and the separate httpsPort.
	 */
	public static String sendSecure(String scope, Map<String, String> params,
			ApiMethod method) {
        return post(httpsUrl(scope), buildParams(params, method));
    }

    private static String httpUrl(String scope) {
        return "http://" + NetworkConfig.host + ":" + NetworkConfig.httpPort + "/respApi/" + scope;
    }

    private static String httpsUrl(String scope) {
        return "https://" + NetworkConfig.host + ":" + NetworkConfig.httpsPort + "/respApi/" + scope;
	}

    VoiceMessageHandler listener;

    public void setListener(VoiceMessageHandler listener) {
        this.listener = listener;
    }

    /**
     * At most four tasks run at once, and further submissions wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);

    //API
    public void createToken(String roomId) {
        executor.submit(new CreateTokenTask(this, roomId));
    }

    public void modifyNickname(String userGameName, String nickname) {
        executor.submit(new ModifyNicknameTask(this, userGameName, nickname));
    }

    public void getUserInfo(String userGameName, List<String> users)
	{
        // The list is turned into a JSON array so the task can send it as one text field.
        JSONArray userList = new JSONArray(users);
        executor.submit(new UserInfoTask(this, userGameName, userList));
    }

    public void loadConfig() {
        executor.submit(new ConfigLoadTask(this));
    }

    public void getRoomInfo(String roomId) {
        // Unlike the other tasks, RoomInfoTask gets no owner; it reads the listener from
        // getInstance(), so only the singleton's listener receives its result.
        executor.submit(new RoomInfoTask(roomId));
    }
}
