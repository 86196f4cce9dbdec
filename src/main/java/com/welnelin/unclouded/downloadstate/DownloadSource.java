/*
 * Plain mutable pair of a FileEntry and a StorageModel, with no behaviour.
 */
package com.welnelin.unclouded.downloadstate;

import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;

public final class DownloadSource {
    public FileEntry item;
    public StorageModel model;
}
