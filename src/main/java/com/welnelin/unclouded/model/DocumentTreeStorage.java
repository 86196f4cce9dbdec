package com.welnelin.unclouded.model;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.StorageVolumeUtils;

import java.io.File;

/**
 * The removable storage (SD card) as an account of its own, browsed like the device storage.
 */
public class DocumentTreeStorage extends LocalStorageProvider {

    public DocumentTreeStorage(StorageInfo account) {
        super(account);
    }

    @Override
    public int getServiceType() {
        return 6;
    }

    /**
     * The first removable volume, else the app's folder on the second external storage, else on
     * the first.
     */
    @Override
    public String getRootId() {
        StorageVolumeUtils.StorageVolume[] volumes = StorageVolumeUtils.getStorageVolumes(App.context);
        if (volumes != null) {
            for (StorageVolumeUtils.StorageVolume volume : volumes) {
                // A removable volume without a path is skipped.
                if (volume.removable && volume.path != null) {
                    return volume.path.getAbsolutePath();
                }
            }
        }
        // The primary storage comes first; a null second entry means that storage is not
        // available, so the first is used.
        File[] dirs = App.context.getExternalFilesDirs(null);
        File dir = dirs.length > 1 && dirs[1] != null ? dirs[1] : dirs[0];
        return dir.getAbsolutePath();
    }

    @Override
    protected String getDisplayName() {
        return App.context.getString(R.string.external_storage);
    }

    @Override
    protected String getAccountType() {
        return "externalsd";
    }
}
