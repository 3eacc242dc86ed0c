/*
 * Stand-in for the Getui push SDK's pass-through message.
 */
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTTransmitMessage implements Serializable {

    private final String messageId, appid, taskId, pkgName, clientId;
    private final byte[] payload;

    public GTTransmitMessage(String messageId, String appid, String taskId, byte[] payload, String pkgName, String clientId) {
        this.messageId = messageId;
        this.appid = appid;
        this.taskId = taskId;
        this.payload = payload;
        this.pkgName = pkgName;
        this.clientId = clientId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAppid() {
        return appid;
    }

    public String getTaskId() {
        return taskId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getClientId() {
        return clientId;
    }
}
