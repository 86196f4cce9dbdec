/*
 * Request body wrapping a BoxSharedLink under the shared_link key; the string constructor fills
 * only access and leaves url null.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxSharedLinkRequest {

    @SerializedName("shared_link")
    public BoxSharedLink sharedLink;

    public BoxSharedLinkRequest() {
    }

    public BoxSharedLinkRequest(String access) {
        sharedLink = new BoxSharedLink();
        sharedLink.access = access;
    }

}
