/*
 * Unchecked exception holding a parsed BoxError and its RetrofitError; the no-argument constructor
 * leaves both fields null.
 */
package com.welnelin.boxlibrary.model;

import retrofit.RetrofitError;

public class BoxErrorException extends BoxSDKException {

    public BoxError boxError;

    public RetrofitError retrofitError;

    public BoxErrorException() {}

    public BoxErrorException(BoxError boxError, RetrofitError retrofitError) {
        this.boxError = boxError;
        this.retrofitError = retrofitError;
    }
}
