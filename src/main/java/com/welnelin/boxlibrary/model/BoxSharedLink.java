package com.welnelin.boxlibrary.model;

import com.google.b.a.c_2;

public class BoxSharedLink {

    @c_2(a = "access")
    public String access;
    @c_2(a = "url")
    public String url;

}
