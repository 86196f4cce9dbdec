/*
 * Event that carries the outcome of one download to listeners such as MegaDownloadActivity, which
 * match it on item and model. On success file and mimeType are set and error is null; on failure
 * only error is set.
 */
package com.welnelin.unclouded.downloadstate;

import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;

import java.io.File;

public final class DownloadResult {

    public FileEntry item;
    public StorageModel model;

    public File file;
    public String mimeType;

    public Throwable error;

    public DownloadResult(FileEntry item, StorageModel model, File file, String mimeType) {
        this.item = item;
        this.model = model;
        this.file = file;
        this.mimeType = mimeType;
    }

    public DownloadResult(FileEntry item, StorageModel model, Throwable e) {
        this.error = e;
        this.item = item;
        this.model = model;
    }
}
