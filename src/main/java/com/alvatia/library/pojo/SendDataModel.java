/*
 * Carries one sync string, set by the constructor and replaceable through its setter.
 */
package com.alvatia.library.pojo;

public class SendDataModel {
    private String sync;

    public SendDataModel(String syncKey) {
        sync = syncKey;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }
}
