package com.welnelin.boxlibrary.model;

import com.google.b.a.c_2;

public class BoxEventCollection {

    @c_2(a = "entries")
    public BoxEvent[] entries;
    @c_2(a = "next_stream_position")
    public Long nextStreamPosition;
    @c_2(a = "chunk_size")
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
