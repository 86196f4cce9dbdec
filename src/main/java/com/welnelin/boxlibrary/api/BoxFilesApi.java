/*
 * Retrofit declarations for a single file: its metadata, content, thumbnail, shared link, updates,
 * deletion, permanent removal from trash, and restore. BoxClient serves them on the adapter whose
 * endpoint is BoxFoldersApi.BASE_URL. Blocking methods return parsed BoxFile objects or raw
 * Responses, and each request passes through BoxClient's header, refresh and error handling.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxFile;
import com.welnelin.boxlibrary.model.BoxSharedLinkRequest;
import com.welnelin.boxlibrary.util.Hosts;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BoxFilesApi {

    static final String BASE_URL = Hosts.url("https://api.box.com/2.0");

    @GET("/files/{file_id}")
    public BoxFile getFileInfo(@Path("file_id") String fileId, @Query("fields") String fields);

    /**
     * Returns the raw Response, so the caller reads the content stream from its body.
     */
    @GET("/files/{file_id}/content")
    public Response downloadFile(@Path("file_id") String fileId);

    /**
     * Each size bound is optional; a null Integer is left out of the query.
     */
    @GET("/files/{file_id}/thumbnail.png")
    public Response getThumbnail(@Path("file_id") String fileId, @Query("min_width") Integer minWidth,
                                 @Query("min_height") Integer minHeight, @Query("max_width") Integer maxWidth,
                                 @Query("max_height") Integer maxHeight);

    /**
     * Same PUT path as updateFileInfo; only the body type differs, which makes this call carry a
     * shared-link request.
     */
    @PUT("/files/{file_id}")
    public BoxFile createSharedLink(@Path("file_id") String fileId, @Body BoxSharedLinkRequest request);

    @PUT("/files/{file_id}")
    public BoxFile updateFileInfo(@Path("file_id") String fileId, @Body BoxFile fileInfo);

    @DELETE("/files/{file_id}")
    public Response deleteFile(@Path("file_id") String fileId);

    /**
     * Targets the trash sub-path of the file instead of the file itself.
     */
    @DELETE("/files/{file_id}/trash")
    public Response permanentlyDelete(@Path("file_id") String fileId);

    /**
     * Restore posts a BoxFile body to the file path, which can carry new attributes for the
     * restored file.
     */
    @POST("/files/{file_id}")
    public BoxFile restoreFile(@Path("file_id") String fileId, @Body BoxFile boxFile);
}
