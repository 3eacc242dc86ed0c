/*
 * Receives push SDK callbacks as a GTIntentService. onReceiveClientId stores the client id and
 * reports the suid/gtuid pair to the server when the id changes and a uid is known.
 * onReceiveMessageData parses a JSON payload: action "1" becomes a package-local broadcast, with
 * the icon optionally embedded as base64, and action "2" stores a chat id. Broadcasts go into the
 * static pendingIntents queue, which the handler drains one per five-second interval.
 */
package com.melvolor.jiaoyou.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.http.HttpHelper;
import com.melvolor.jiaoyou.http.HttpResponse;
import com.melvolor.jiaoyou.util.AppLog;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends GTIntentService {

    Handler mainHandler;
    
	public CoreService() {
        mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onReceiveClientId(Context ctx, String clientid) {
		AppLog.debug(TAG, "GETUI: clientid = " + clientid);
        // Old uid and client id are read before setClientId, so the comparison below sees the
        // previous client id.
        final JyApplication app = ((JyApplication) this.getApplication());
        String suid = app.getUid();
        String gtUid = app.getClientId();
        app.setClientId(clientid);
        app.clientIdReceived = true;
        
		// No report is made when the client id is unchanged or no uid is stored; an IOException in
		// the thread is dropped.
		if (!clientid.equals(gtUid) && !TextUtils.isEmpty(suid)) {
			new Thread() {
				public void run() {
					HttpHelper httpHelper = new HttpHelper();
					try {
						HttpResponse response = httpHelper.get(uidUrl+"?suid="+suid+"&gtuid="+clientid);
						AppLog.debug(TAG, response.getBodyText());
					} catch (IOException e) {
					}
				}
			}.start();
		}        
	}
	
	@Override
	public void onReceiveCommandResult(Context ctx, GTCmdMessage msg) {
		AppLog.debug(TAG, "GETUI: onReceiveCommandResult = " + msg.getAction());
	}
	final private String uidUrl = "http://pay.example/wxpay/getuiuid.php";
	
	private final static String TAG = "GTIntentService";
	/**
	 * Static and synchronized because callback threads, icon-download threads and the handler all
	 * add to or remove from it.
	 */
	private static volatile List<Intent> pendingIntents = Collections.synchronizedList(new LinkedList<Intent>());
	/**
	 * Static, so the throttle spans service instances.
	 */
	private static volatile long lastDispatchTime = 0l;
	// sends at most one queued broadcast per interval, re-polling while the queue is not empty
	private Handler handler = new Handler() {
		private int dispatchIntervalMs = 5000;
		
		@Override
		public void handleMessage(Message msg) {
			// For example, with a last dispatch at 10000 ms uptime, a message at 13000 does
			// nothing (10000 < 8000 is false), while one at 15001 sends one intent;
			// lastDispatchTime advances even when the queue is empty.
			if (msg.what == 10) {
				long timeNow = SystemClock.uptimeMillis();
				if (lastDispatchTime < (timeNow - dispatchIntervalMs)) {
					lastDispatchTime = timeNow;
					if (pendingIntents.size() > 0) {
						AppLog.debug(TAG, "time: " + lastDispatchTime + ", size: " + pendingIntents.size());
						sendBroadcast(pendingIntents.remove(0));
					}
				}
			}
			// Polls every second while intents remain; repeated sendEmptyMessage calls can start
			// several polling chains, but the time check still limits sends to one per interval.
			if (pendingIntents.size() > 0) {
				sendEmptyMessageDelayed(10, 1000);
			}
		}
	};

	@Override
	public void onReceiveMessageData(Context ctx, GTTransmitMessage msg) {
		String messageId = msg.getMessageId();
		AppLog.debug(TAG, "GETUI: onReceiveMessageData : " + messageId);
		String appid = msg.getAppid();
		String taskId = msg.getTaskId();
		byte[] payload = msg.getPayload();
		String pkgName = msg.getPkgName();
		String cid = msg.getClientId();
		// Feedback is sent before the payload is examined, whatever the payload holds.
		boolean result = PushManager.getInstance().sendFeedbackMessage(ctx, taskId, messageId, 90011);
		AppLog.debug(TAG, "call sendFeedbackMessage = " + (result ? "success" : "failed"));

		AppLog.debug(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskId + "\nmessageid = " + messageId
                + "" + pkgName+ "\ncid = " + cid);

		if (payload == null) {
			AppLog.error(TAG, "receiver payload = null");
		} else {
			final String data = new String(payload);
			AppLog.debug(TAG, "receiver payload = " + data);
			try {
				final JSONObject json = new JSONObject(data);
				String action = json.optString("action");
				// optString yields "" for a missing action, so unknown or absent actions are
				// ignored without an exception.
				if (action.equals("1")) {
					final String iconUrl = json.optString("icon").trim();
					// Empty or non-http(s) icons queue the original payload at once, without
					// downloading anything.
					if (!iconUrl.toLowerCase().startsWith("http://") && !iconUrl.toLowerCase().startsWith("https://")) {
						// The action is the package name joined directly to
						// "action_jiaoyou_message", and setPackage limits delivery to this app.
						Intent intent = new Intent(this.getPackageName()+"action_jiaoyou_message");
						intent.setPackage(this.getPackageName());
						intent.putExtra("action", 1);
						intent.putExtra("notify", data);
						pendingIntents.add(intent);
						handler.sendEmptyMessage(10);
					} else {
						// download the icon and embed it as base64 before queueing the notification
						new Thread() {
							// The intent is queued whether or not the download works; icondata is
							// added only for a 200 reply with a non-empty body.
							public void run() {
								try {
									HttpResponse response = new HttpHelper().get(iconUrl);
									if (response.getStatusCode() == HttpURLConnection.HTTP_OK && response.getBody().length > 0) {
										json.put("icondata",Base64.encodeToString(response.getBody(), Base64.DEFAULT));
										AppLog.debug(TAG, ""+json.getString("icondata"));
									}
								} catch (IOException ex) {
								} catch (JSONException ex) {
								} 
								Intent intent = new Intent(CoreService.this.getPackageName()+"action_jiaoyou_message");
								intent.setPackage(CoreService.this.getPackageName());
								intent.putExtra("action", 1);
								intent.putExtra("notify", json.toString());
								pendingIntents.add(intent);
								handler.sendEmptyMessage(10);
							}
						}.start();
					}
				} else if (action.equals("2")) {
					// A missing or non-positive jychatmid leaves the stored chat id unchanged.
					int jychatmid = json.optInt("jychatmid", 0);
					if (jychatmid > 0) {
						JyApplication app = ((JyApplication) getApplication());
						app.setChatId(jychatmid);
					}
				}
			} catch (JSONException e) {
				AppLog.debug(TAG, "GTTransmitMessage json error.");
			}
		}
	}
	@Override
	public void onReceiveOnlineState(Context ctx, boolean online) {
		AppLog.debug(TAG, "GETUI: onReceiveOnlineState = " + (online ? "online" : "offline"));
	}
	@Override
	public void onReceiveServicePid(Context ctx, int pid) {
		AppLog.debug(TAG, "GETUI: pid = " + pid);
	}

}
