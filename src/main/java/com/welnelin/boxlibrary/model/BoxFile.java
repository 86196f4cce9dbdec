package com.welnelin.boxlibrary.model;

import com.google.b.a.c_2;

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
    public static final String FIELDS = "type,id,name,size,created_at,modified_at,trashed_at,item_status,parent";

    @c_2(a = FIELD_TYPE)
    public String type;
    @c_2(a = FIELD_ID)
    public String id;
    @c_2(a = FIELD_NAME)
    public String name;
    @c_2(a = FIELD_SIZE)
    public Long size;
    @c_2(a = FIELD_CREATED_AT)
    public String createdAt;
    @c_2(a = FIELD_MODIFIED_AT)
    public String modifiedAt;
    @c_2(a = FIELD_TRASHED_AT)
    public String trashedAt;
    @c_2(a = FIELD_STATUS)
    public String itemStatus;
    @c_2(a = FIELD_SHARED_LINK)
    public BoxSharedLink sharedLink;
    @c_2(a = FIELD_PARENT)
    public BoxFile parent;
}
