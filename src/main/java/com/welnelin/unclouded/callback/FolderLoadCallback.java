/*
 * Callback told when a folder load finishes, with a CloudException and the account it concerns.
 */
package com.welnelin.unclouded.callback;

import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.StorageInfo;

public interface FolderLoadCallback {
    public void onFolderLoaded(CloudException exception, StorageInfo account);
}
