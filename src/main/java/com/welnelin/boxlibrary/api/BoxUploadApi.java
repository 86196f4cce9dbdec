/*
 * Multipart upload declaration on the separate upload host; one request carries the file
 * attributes, the content and its MD5, and returns a collection.
 */
package com.welnelin.boxlibrary.api;

import com.welnelin.boxlibrary.model.BoxFile;
import com.welnelin.boxlibrary.model.BoxFileCollection;
import com.welnelin.boxlibrary.util.Hosts;

import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedOutput;

public interface BoxUploadApi {

    static final String BASE_URL = Hosts.url("https://upload.box.com/api/2.0");

    @Multipart
    @POST("/files/content")
    public BoxFileCollection uploadFile(@Part("attributes") BoxFile boxFile, @Part("file") TypedOutput fileContent, @Header("Content-MD5") String contentMD5);
}
