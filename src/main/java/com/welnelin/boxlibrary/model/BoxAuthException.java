/*
 * Unchecked exception pairing a BoxToken with a RetrofitError; both public fields are set only
 * through the constructor.
 */
package com.welnelin.boxlibrary.model;

import retrofit.RetrofitError;

public class BoxAuthException extends BoxSDKException {

    public BoxToken boxToken;

    public RetrofitError retrofitError;

    public BoxAuthException(BoxToken boxToken, RetrofitError retrofitError) {
        this.boxToken = boxToken;
        this.retrofitError = retrofitError;
    }
}
