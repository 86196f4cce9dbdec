/*
 * Callback that receives the outcome of loading items: a CloudException, a success flag, the
 * loaded StorageModel and the account it concerns.
 */
package com.welnelin.unclouded.callback;

import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;

public interface FileLoadCallback {
    public void onItemsLoaded(CloudException exception, boolean success, StorageModel model, StorageInfo account);
}
