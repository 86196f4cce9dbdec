/*
 * Lists the device's storage volumes by reflectively calling StorageManager.getVolumeList and
 * copying selected private fields of each returned object into the plain StorageVolume holder.
 * uuid and label each accept several alternative field names. Any reflection or cast failure is
 * printed and turns the whole result into null rather than a partial array.
 */
package com.welnelin.unclouded.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StorageVolumeUtils {

    /**
     * Plain data holder. Fields not found on the source object keep their defaults, null or false.
     */
    public final static class StorageVolume {
        public File path;
        public String uuid;
        public String label;
        public boolean primary;
        public boolean removable;
        public boolean emulated;

        @Override
        public final String toString() {
            return "StorageVolume{" +
                    "mPath=" + path +
                    ", mPrimary=" + primary +
                    ", mRemovable=" + removable +
                    ", mEmulated=" + emulated +
                    ", mUuid='" + uuid + '\'' +
                    ", mUserLabel='" + label + '\'' +
                    '}';
        }
    }

    public static StorageVolume[] getStorageVolumes(Context mContext) {
        StorageVolume[] volumes = null;

        try {

            StorageManager sm = (StorageManager) mContext
                    .getSystemService(Context.STORAGE_SERVICE);
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, and
            // setAccessible allows the call even if the method is not public.
            Method method_getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            method_getVolumeList.setAccessible(true);
            Object[] params = {};
            Object[] invokedVolumeList = ((Object[]) method_getVolumeList.invoke(sm, params));
            volumes = new StorageVolume[invokedVolumeList.length];

            for (int i = 0; i < invokedVolumeList.length; i++) {
                Object o = invokedVolumeList[i];
                StorageVolume v = new StorageVolume();

                // Only fields declared on the volume's own class are seen, not inherited ones.
                Field[] fields = o.getClass().getDeclaredFields();
                for (Field field : fields) {
                    String fieldName = field.getName();

                    field.setAccessible(true);
                    if ("mPath".equals(fieldName)) {
                        v.path = (File) field.get(o);
                    }
                    if ("mFsUuid".equals(fieldName) || "mUuid".equals(fieldName)) {
                        v.uuid = (String) field.get(o);
                    }
                    if ("mPrimary".equals(fieldName)) {
                        // Field.get returns primitive booleans boxed, hence the Boolean cast.
                        v.primary = (Boolean) field.get(o);
                    }
                    if ("mRemovable".equals(fieldName)) {
                        v.removable = (Boolean) field.get(o);
                    }
                    if ("mEmulated".equals(fieldName)) {
                        v.emulated = (Boolean) field.get(o);
                    }
                    // When more than one alternative name is present, the one met last wins, and
                    // getDeclaredFields gives no guaranteed order.
                    if ("mUserLabel".equals(fieldName) || "mDescription".equals(fieldName) || "mId".equals(fieldName)) {
                        v.label = (String) field.get(o);
                    }
                }
                volumes[i] = v;
            }
        } catch (Exception e) {
            // Discards any volumes already built, so callers get either a complete array or null.
            e.printStackTrace();
            volumes = null;
        }
        return volumes;
    }

}
