/*
 * Stand-in for the Getui push SDK's intent service: each Intent it is started with is handed to
 * the matching callback, on the main thread.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public static final String EXTRA_CLIENT_ID = "clientid";
    /** a GTTransmitMessage or a GTCmdMessage */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ONLINE = "online";
    public static final String EXTRA_PID = "pid";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
            if (intent.hasExtra(EXTRA_CLIENT_ID)) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            } else if (message instanceof GTTransmitMessage) {
                onReceiveMessageData(this, (GTTransmitMessage) message);
            } else if (message instanceof GTCmdMessage) {
                onReceiveCommandResult(this, (GTCmdMessage) message);
            } else if (intent.hasExtra(EXTRA_ONLINE)) {
                onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
            } else if (intent.hasExtra(EXTRA_PID)) {
                onReceiveServicePid(this, intent.getIntExtra(EXTRA_PID, 0));
            }
        }
        return START_NOT_STICKY;
    }

    public abstract void onReceiveClientId(Context ctx, String clientid);

    public abstract void onReceiveMessageData(Context ctx, GTTransmitMessage msg);

    public abstract void onReceiveCommandResult(Context ctx, GTCmdMessage msg);

    public abstract void onReceiveOnlineState(Context ctx, boolean online);

    public abstract void onReceiveServicePid(Context ctx, int pid);
}
