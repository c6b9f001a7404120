/*
 * Holds a response status code and error message; success means the code equals "200", ignoring
 * case.
 */
package com.alvatia.library.pojo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse {
    @SerializedName("code")
    public String code;
    public String error_message;

    public boolean isSuccessful() {
        // A null or empty code counts as failure before any comparison runs.
        if (TextUtils.isEmpty(code))
            return false;
        return code.equalsIgnoreCase("200");
    }
}
