/*
 * Holds one connected storage account: its identity fields, access credentials, paging cursor,
 * quota figures, sync time, file and folder counts, and a selection flag. The two key methods
 * build string identifiers from the service type and a hash of a name field, and toString prints
 * everything but hides the credentials. equals and hashCode compare the same twelve fields,
 * leaving out hasNumFiles, numFiles and numFolders.
 */
package com.welnelin.unclouded.data;

import com.welnelin.unclouded.model.StorageModel;

import java.io.Serializable;

public final class StorageInfo implements Serializable {

    public String email;
    public String userId;
    public String username;
    public String nextCursor;

    public String accessKey;
    public String accessSecret;
    public int type;
    public long quotaTotal;
    public long quotaUsed;
    public long lastSyncTs;
    public boolean hasNumFiles;
    public int numFiles;
    public int numFolders;
    public String quotaByService;

    public boolean selected;

    @Override
    public String toString() {
        // Prints the key and secret as '***' when set and as null when unset, so logs show only
        // whether they exist.
        return "StorageInfo{" +
                "email='" + email + '\'' +
               ", userid='" + userId + '\'' +
                ", username='" + username + '\'' +
                ", nextCursor='" + nextCursor + '\'' +
                ", accessKey=" + (accessKey == null ? null : "'***'") +
                ", accessSecret=" + (accessSecret == null ? null : "'***'") +
                ", type=" + type +
                ", quotaTotal=" + quotaTotal +
                ", quotaUsed=" + quotaUsed +
                ", lastSyncTs=" + lastSyncTs +
                ", selected=" + selected +
                ", quotaByService='" + quotaByService + '\'' +
                ", numFiles=" + numFiles +
                ", numFolders=" + numFolders +
                ", hasNumFiles=" + hasNumFiles +
                '}';
    }

    private static final long serialVersionUID = -1645224318395277474L;

    /**
     * Requires a non-null username. The type key is joined with the name's String hash and every
     * '-' in the result becomes 'n', including any in the type key: a hash of -42 gives the type
     * key followed by "n42", a hash of 42 gives "42".
     */
    public String getUsernameKey() {
        return (StorageModel.getTypeKey(type) + username.hashCode()).replace("-", "n");
    }

    /**
     * Same scheme as getUsernameKey, but hashes userId, which must not be null.
     */
    public String getUserIdKey() {
        return (StorageModel.getTypeKey(type) + userId.hashCode()).replace("-", "n");
    }

    /**
     * Because selected, quota and cursor fields are part of the hash, changing any of them while
     * the object sits in a HashSet or as a HashMap key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessKey == null) ? 0 : accessKey.hashCode());
        result = prime * result + ((accessSecret == null) ? 0 : accessSecret.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        // Folds the 64-bit value into 32 bits by XOR of its halves, the same result as
        // Long.hashCode.
        result = prime * result + (int) (lastSyncTs ^ (lastSyncTs >>> 32));
        result = prime * result + ((nextCursor == null) ? 0 : nextCursor.hashCode());
        result = prime * result + ((quotaByService == null) ? 0 : quotaByService.hashCode());
        result = prime * result + (int) (quotaTotal ^ (quotaTotal >>> 32));
        result = prime * result + (int) (quotaUsed ^ (quotaUsed >>> 32));
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (selected ? 1231 : 1237);
        result = prime * result + type;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StorageInfo other = (StorageInfo) obj;
        if (accessKey == null) {
            if (other.accessKey != null)
                return false;
        } else if (!accessKey.equals(other.accessKey))
            return false;
        if (accessSecret == null) {
            if (other.accessSecret != null)
                return false;
        } else if (!accessSecret.equals(other.accessSecret))
            return false;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (lastSyncTs != other.lastSyncTs)
            return false;
        if (nextCursor == null) {
            if (other.nextCursor != null)
                return false;
        } else if (!nextCursor.equals(other.nextCursor))
            return false;
        if (quotaByService == null) {
            if (other.quotaByService != null)
                return false;
        } else if (!quotaByService.equals(other.quotaByService))
            return false;
        if (quotaTotal != other.quotaTotal)
            return false;
        if (quotaUsed != other.quotaUsed)
            return false;
        if (selected != other.selected)
            return false;
        if (type != other.type)
            return false;
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }
}
