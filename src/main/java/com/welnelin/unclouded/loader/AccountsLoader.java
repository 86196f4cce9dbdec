/*
 * Loads the stored account list from the StorageDbManager singleton on DataLoader's background
 * thread, wrapping it in a LoadResult whose error is never set here.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;

import java.util.List;

public final class AccountsLoader extends DataLoader<Void, List<StorageInfo>> {

    public AccountsLoader(Context context) {
        super(context);
    }

    @Override protected final LoadResult<List<StorageInfo>> load() {
        LoadResult<List<StorageInfo>> loadResult = new LoadResult<List<StorageInfo>>();
        loadResult.data = StorageDbManager.getInstance().getAccounts();
        return loadResult;
    }

}
