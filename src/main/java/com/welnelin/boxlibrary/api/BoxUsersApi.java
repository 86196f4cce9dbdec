/*
 * Fetches the user who owns the current access token.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxUser;

import retrofit.http.GET;

public interface BoxUsersApi {

    @GET("/users/me")
    public BoxUser getCurrentUser();
}
