/*
 * One page of events with the stream position to resume from and the page size; the boxed types
 * stay null when the JSON omits them.
 */
package com.welnelin.boxlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BoxEventCollection {

    @SerializedName("entries")
    public BoxEvent[] entries;
    @SerializedName("next_stream_position")
    public Long nextStreamPosition;
    @SerializedName("chunk_size")
    public Integer chunkSize;

    public BoxEvent[] getEntries() {
        return entries;
    }
    public Long getNextStreamPosition() {
        return nextStreamPosition;
    }
    public Integer getChunkSize() {
        return chunkSize;
    }
}
