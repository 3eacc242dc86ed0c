/*
 * Stand-in for the Getui push SDK's PushManager (no push server here): initialize gives this
 * device a client id, kept across starts, and delivers it to the registered intent service by
 * starting it, as the SDK does. Messages reach that service the same way, from a test or a run.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();
    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * userServiceClass is ignored; the Getui SDK starts it as its push service.
     */
    public void initialize(final Context context, Class<?> userServiceClass) {
        SharedPreferences prefs = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", "");
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).apply();
        }
        final String cid = clientId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (serviceClass != null) {
                    context.startService(new Intent(context, serviceClass).putExtra(GTIntentService.EXTRA_CLIENT_ID, cid));
                }
            }
        });
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Only logs and returns true; the Getui SDK reports the action to its server.
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        Log.d("PushManager", "feedback task " + taskId + " message " + messageId + " action " + actionId);
        return true;
    }
}
