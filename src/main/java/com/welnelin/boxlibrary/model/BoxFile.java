/*
 * Gson model of an item whose parent is itself a BoxFile, so a nested parent object parses
 * recursively, while sharedLink holds a nested link object.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxFile {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_MODIFIED_AT = "modified_at";
    public static final String FIELD_TRASHED_AT = "trashed_at";
    public static final String FIELD_STATUS = "item_status";
    public static final String FIELD_SHARED_LINK = "shared_link";
    public static final String FIELD_PARENT = "parent";
    /**
     * Hand-written list of every FIELD_ key except shared_link, in declaration order; it is not
     * built from the constants, so adding or renaming one needs a matching edit here.
     */
    public static final String FIELDS = "type,id,name,size,created_at,modified_at,trashed_at,item_status,parent";

    @SerializedName(FIELD_TYPE)
    public String type;
    @SerializedName(FIELD_ID)
    public String id;
    @SerializedName(FIELD_NAME)
    public String name;
    /**
     * Boxed Long, so a response without size leaves it null instead of 0.
     */
    @SerializedName(FIELD_SIZE)
    public Long size;
    @SerializedName(FIELD_CREATED_AT)
    public String createdAt;
    @SerializedName(FIELD_MODIFIED_AT)
    public String modifiedAt;
    @SerializedName(FIELD_TRASHED_AT)
    public String trashedAt;
    @SerializedName(FIELD_STATUS)
    public String itemStatus;
    @SerializedName(FIELD_SHARED_LINK)
    public BoxSharedLink sharedLink;
    @SerializedName(FIELD_PARENT)
    public BoxFile parent;
}
