/*
 * Retrofit declarations for folder operations: info, paged item listing, shared links, updates,
 * creation, deletion, trash listing, trashed-folder lookup, permanent removal and restore.
 * BoxClient uses BASE_URL as the endpoint of one adapter that also serves the files, events and
 * users interfaces, so each call gets the Bearer header, 401 refresh and replay, and error-body
 * parsing. Paging uses limit and offset, and fields narrows the returned attributes. Null
 * arguments for Integer, Boolean or String queries are left out of the URL, so the server's
 * defaults apply.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxFile;
import com.welnelin.boxlibrary.model.BoxFileCollection;
import com.welnelin.boxlibrary.model.BoxSharedLinkRequest;
import com.welnelin.boxlibrary.util.Hosts;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BoxFoldersApi {

    /**
     * BoxClient uses this constant as the endpoint for the folders, files, events and users
     * interfaces.
     */
    final static String BASE_URL = Hosts.url("https://api.box.com/2.0");

    @GET("/folders/{folder_id}")
    public BoxFile getFolderInfo(@Path("folder_id") String folderId, @Query("fields") String fields);

    /**
     * Asynchronous form: the result goes to the callback on the callback executor shared by all
     * adapters.
     */
    @GET("/folders/{folder_id}/items")
    public void getFolderItems(@Path("folder_id") String folderId, @Query("limit") Integer limit,
                                             @Query("offset") Integer offset, @Query("fields") String fields,
                                             Callback<BoxFileCollection> boxFileCollectionCallback);

    /**
     * Blocking form of the same request; errors are thrown as whatever BoxClient.handleError
     * returns.
     */
    @GET("/folders/{folder_id}/items")
    public BoxFileCollection getFolderItems(@Path("folder_id") String folderId, @Query("limit") Integer limit,
                                            @Query("offset") Integer offset, @Query("fields") String fields);

    /**
     * Same PUT path as updateFolderInfo; only the body type distinguishes the two.
     */
    @PUT("/folders/{folder_id}")
    public BoxFile createSharedLink(@Path("folder_id") String folderId, @Body BoxSharedLinkRequest boxSharedLinkRequest);

    @PUT("/folders/{folder_id}")
    public BoxFile updateFolderInfo(@Path("folder_id") String folderId, @Body BoxFile boxFile);

    /**
     * The parent and name are carried in the BoxFile body, since the path has no folder id.
     */
    @POST("/folders")
    public BoxFile createFolder(@Body BoxFile boxFile);

    /**
     * A null recursive flag is omitted, leaving the server's default behaviour for non-empty
     * folders.
     */
    @DELETE("/folders/{folder_id}")
    public Response deleteFolder(@Path("folder_id") String folderId, @Query("recursive") Boolean recursiveDelete);

    /**
     * Lists trashed items across folders with the same paging parameters as getFolderItems.
     */
    @GET("/folders/trash/items")
    public BoxFileCollection getTrashedItems(@Query("limit") Integer limit, @Query("offset") Integer offset,
                                       @Query("fields") String fields);

    @GET("/folders/{folder_id}/trash")
    public BoxFile getTrashedFolder(@Path("folder_id") String folderId, @Query("fields") String fields);

    /**
     * Targets the trash sub-path, unlike deleteFolder, which targets the folder itself.
     */
    @DELETE("/folders/{folder_id}/trash")
    public Response permanentlyDeleteFolder(@Path("folder_id") String folderId);

    /**
     * Posts a BoxFile body to the folder path, which can carry new attributes for the restored
     * folder.
     */
    @POST("/folders/{folder_id}")
    public BoxFile restoreFolder(@Path("folder_id") String folderId, @Body BoxFile boxFile);
}
