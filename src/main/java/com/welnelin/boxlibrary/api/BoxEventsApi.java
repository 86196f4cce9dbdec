/*
 * Retrofit declaration for reading the event stream from a given position, filtered by stream type
 * and capped by limit. BoxClient serves it on its folders adapter. Null query arguments are left
 * out of the URL.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxEventCollection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import retrofit.http.GET;
import retrofit.http.Query;

public interface BoxEventsApi {

    /**
     * Source-only marker listing nothing itself; the intended values are the three constants
     * below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface StreamType {
    }

    String STREAM_TYPE_ALL = "all";
    String STREAM_TYPE_CHANGES = "changes";
    String STREAM_TYPE_SYNC = "sync";

    @GET("/events")
    public BoxEventCollection getEvents(@Query("stream_position") String streamPosition, @Query("stream_type") @StreamType String streamType,
                                         @Query("limit") Integer limit);
}
