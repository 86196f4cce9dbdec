/*
 * Gson fills these public fields from a listing's entries array and total_count number.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxFileCollection {

    @SerializedName("entries")
    public BoxFile[] entries;
    @SerializedName("total_count")
    public int totalCount;
}
