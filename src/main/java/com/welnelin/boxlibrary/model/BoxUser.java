/*
 * Gson model of a user's identity and storage figures, with FIELDS holding all six keys in one
 * comma-joined string.
 */
package com.welnelin.boxlibrary.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class BoxUser {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LOGIN = "login";
    public static final String FIELD_SPACE_USED = "space_used";
    public static final String FIELD_SPACE_AMOUNT = "space_amount";
    public static final String FIELDS;

    static {
        // Built once at class initialization through Android's TextUtils, giving
        // type,id,name,login,space_amount,space_used; space_amount comes before space_used here,
        // unlike the constant declarations.
        FIELDS = TextUtils.join(",", new String[] {FIELD_TYPE, FIELD_ID, FIELD_NAME, FIELD_LOGIN,
                FIELD_SPACE_AMOUNT, FIELD_SPACE_USED });
    }

    @SerializedName(FIELD_TYPE)
    public String type;
    @SerializedName(FIELD_ID)
    public String id;
    @SerializedName(FIELD_NAME)
    public String name;
    @SerializedName(FIELD_LOGIN)
    public String login;
    /**
     * Boxed Long values, so missing storage figures stay null rather than 0.
     */
    @SerializedName(FIELD_SPACE_AMOUNT)
    public Long spaceAmount;
    @SerializedName(FIELD_SPACE_USED)
    public Long spaceUsed;
}
