package com.welnelin.boxlibrary.model;

import com.google.b.a.c_2;

public class BoxError {

    @c_2(a = "code")
    public String code;
    @c_2(a = "status")
    public int status;
    @c_2(a = "request_id")
    public String requestId;
    @c_2(a = "type")
    public String type;
    @c_2(a = "message")
    public String message;
    @c_2(a = "help_url")
    public String helpUrl;

}
