/*
 * Gson model of a shared link with its access and url strings.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxSharedLink {

    @SerializedName("access")
    public String access;
    @SerializedName("url")
    public String url;

}
