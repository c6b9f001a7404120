/*
 * Request body pairing a target token, serialized as "to", with a sync payload serialized as
 * "data"; Gson uses these annotated names instead of the field names.
 */
package com.alvatia.library.pojo;

import com.google.gson.annotations.SerializedName;

public class RequestData{

    @SerializedName("to")
    private String token;

    @SerializedName("data")
    private SendDataModel sendDataModel;

    public SendDataModel getSendNotificationModel() {
        return sendDataModel;
    }

    public void setSendDataModel(SendDataModel sendDataModel) {
        this.sendDataModel = sendDataModel;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
