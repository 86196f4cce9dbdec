/*
 * Retrofit declarations for the OAuth token endpoint. BoxClient builds a dedicated adapter on this
 * endpoint that shares its HTTP client, interceptors and error handler. Each method posts a
 * form-encoded body to the same path. The grant type passed in selects between exchanging an
 * authorization code and refreshing a token.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxToken;
import com.welnelin.boxlibrary.util.Hosts;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface BoxAuthApi {

    /**
     * Marker for grant-type parameters; it declares no values, so nothing checks that callers pass
     * one of the two constants below.
     */
    @interface GrantType {
    }

    /**
     * The single "/token" path declared below is appended to this value.
     */
    static final String BASE_URL = Hosts.url("https://app.box.com/api/oauth2");
    static final String GRANT_TYPE_REFRESH = "refresh_token";
    static final String GRANT_TYPE_CODE = "authorization_code";

    /**
     * Asynchronous variant: the parsed BoxToken or the error goes to the callback on the callback
     * executor configured in BoxClient.
     */
    @FormUrlEncoded
    @POST("/token")
    public void getAccessToken(@Field("grant_type") @GrantType String grantType,
                        @Field("code") String code, @Field("client_id") String clientId,
                        @Field("client_secret") String clientSecret,
                        @Field("redirect_uri") String redirectUrl,
                        Callback<BoxToken> callback);

    /**
     * Blocking variant; on failure it throws whatever BoxClient.handleError returns for the
     * RetrofitError.
     */
    @FormUrlEncoded
    @POST("/token")
    public BoxToken getAccessToken(@Field("grant_type") @GrantType String grantType,
                                   @Field("code") String code, @Field("client_id") String clientId,
                                   @Field("client_secret") String clientSecret,
                                   @Field("redirect_uri") String redirectUrl);

    /**
     * Used by BoxClient.refreshToken with GRANT_TYPE_REFRESH; the refresh token is sent in the
     * refresh_token field and no redirect_uri is posted.
     */
    @FormUrlEncoded
    @POST("/token")
    public BoxToken refreshToken(@Field("grant_type") @GrantType String grantType,
                            @Field("refresh_token") String code, @Field("client_id") String clientId,
                            @Field("client_secret") String clientSecret);
}
