package com.alvatia.library.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Push notification body. The target token goes under "to" and the payload under
 * "notification".
 */
public class RequestNotification {

    @SerializedName("to")
    private String token;

    @SerializedName("notification")
    private SendDataModel sendNotificationModel;

    public SendDataModel getSendNotificationModel() {
        return sendNotificationModel;
    }

    public void setSendNotificationModel(SendDataModel sendNotificationModel) {
        this.sendNotificationModel = sendNotificationModel;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
