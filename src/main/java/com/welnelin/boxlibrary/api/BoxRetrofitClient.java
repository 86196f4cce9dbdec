/*
 * Retrofit Client that wraps the default client and hands each response, with the request and
 * itself, to an interceptor. Because it passes itself, a request replayed through the given client
 * is intercepted again.
 */
package com.welnelin.boxlibrary.api;

import java.io.IOException;

import retrofit.RetrofitUtils;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

class BoxRetrofitClient implements Client {

    public interface OnResponseInterceptor {

        Response interceptResponse(Client client, Request request, Response response) throws IOException;
    }

    private final Client client;
    private OnResponseInterceptor onResponseInterceptor;

    /**
     * The wrapped client comes from RetrofitUtils.getDefaultClient and is fixed at construction.
     */
    public BoxRetrofitClient(OnResponseInterceptor onResponseInterceptor) {
        this.onResponseInterceptor = onResponseInterceptor;
        this.client = RetrofitUtils.getDefaultClient();
    }

    @Override
    public Response execute(Request request) throws IOException {
        // The interceptor may return a different Response; with no interceptor the response passes
        // through unchanged.
        Response response = client.execute(request);
        return onResponseInterceptor != null ? onResponseInterceptor.interceptResponse(this, request, response) : response;
    }
}
