package com.welnelin.boxlibrary.model;

import com.google.b.a.c_2;

public class BoxSharedLinkRequest {

    @c_2(a = "shared_link")
    public BoxSharedLink sharedLink;

    public BoxSharedLinkRequest() {
    }

    public BoxSharedLinkRequest(String access) {
        sharedLink = new BoxSharedLink();
        sharedLink.access = access;
    }

}
