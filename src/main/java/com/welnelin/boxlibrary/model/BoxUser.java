package com.welnelin.boxlibrary.model;

import android.text.TextUtils;

import com.google.b.a.c_2;

public class BoxUser {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LOGIN = "login";
    public static final String FIELD_SPACE_USED = "space_used";
    public static final String FIELD_SPACE_AMOUNT = "space_amount";
    public static final String FIELDS;

    static {
        FIELDS = TextUtils.join(",", new String[] {FIELD_TYPE, FIELD_ID, FIELD_NAME, FIELD_LOGIN,
                FIELD_SPACE_AMOUNT, FIELD_SPACE_USED });
    }

    @c_2(a = FIELD_TYPE)
    public String type;
    @c_2(a = FIELD_ID)
    public String id;
    @c_2(a = FIELD_NAME)
    public String name;
    @c_2(a = FIELD_LOGIN)
    public String login;
    @c_2(a = FIELD_SPACE_AMOUNT)
    public Long spaceAmount;
    @c_2(a = FIELD_SPACE_USED)
    public Long spaceUsed;
}
