/*
 * Hands code outside the retrofit package the defaults Retrofit's Platform picks for the running
 * environment: HTTP client, HTTP executor, callback executor and converter. Each getter asks
 * Platform.get() again on every call.
 */
package retrofit;

import java.util.concurrent.Executor;

import retrofit.client.Client;
import retrofit.converter.Converter;

/**
 * Hands out Retrofit's platform defaults, which are package-private in Retrofit.
 */
public final class RetrofitUtils {

    private RetrofitUtils() {
    }

    public static Client getDefaultClient() {
        // defaultClient() returns a provider, and get() on it produces the Client itself.
        return Platform.get().defaultClient().get();
    }

    public static Executor getDefaultHttpExecutor() {
        return Platform.get().defaultHttpExecutor();
    }

    public static Executor getDefaultCallbackExecutor() {
        return Platform.get().defaultCallbackExecutor();
    }

    public static Converter getDefaultConverter() {
        return Platform.get().defaultConverter();
    }
}
