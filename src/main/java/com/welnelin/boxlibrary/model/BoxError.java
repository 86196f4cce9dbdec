/*
 * Gson mapping of an error body: each field binds to its snake_case JSON key, status stays 0 when
 * the key is absent, and missing strings stay null.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxError {

    @SerializedName("code")
    public String code;
    @SerializedName("status")
    public int status;
    @SerializedName("request_id")
    public String requestId;
    @SerializedName("type")
    public String type;
    @SerializedName("message")
    public String message;
    @SerializedName("help_url")
    public String helpUrl;

}
