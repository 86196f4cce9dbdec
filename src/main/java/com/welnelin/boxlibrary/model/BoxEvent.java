/*
 * Gson model of one event: its event kind, its object type, and the affected item parsed as a
 * BoxFile.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxEvent {

    /**
     * These keys feed the SerializedName annotations below, so a JSON key changes in one place
     * only.
     */
    public static final String FIELD_EVENT_TYPE = "event_type";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SOURCE = "source";
    /**
     * Known event_type values to compare against eventType; the field accepts any string, so kinds
     * not listed here still deserialize.
     */
    public static final String EVENT_TYPE_ITEM_UPLOAD = "ITEM_UPLOAD";
    public static final String EVENT_TYPE_ITEM_COPY = "ITEM_COPY";
    public static final String TEVENT_YPE_ITEM_RENAME = "ITEM_RENAME";
    public static final String EVENT_TYPE_ITEM_CREATE = "ITEM_CREATE";
    public static final String EVENT_TYPE_ITEM_MOVE = "ITEM_MOVE";
    public static final String EVENT_TYPE_ITEM_TRASH = "ITEM_TRASH";
    public static final String EVENT_TYPE_ITEM_UNDELETE_VIA_TRASH = "ITEM_UNDELETE_VIA_TRASH";

    @SerializedName(FIELD_EVENT_TYPE)
    public String eventType;
    @SerializedName(FIELD_TYPE)
    public String type;
    @SerializedName(FIELD_SOURCE)
    public BoxFile source;

    public BoxFile getSource() {
        return source;
    }
}
