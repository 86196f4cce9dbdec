// Part of the cloud services' stand-in server (see StandInServer): the files of one service.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of one service, kept as real files: one folder per account, trashed items under the
 * account's ".trash" folder. Each file and folder gets a stable id the first time it is seen; what
 * is added to or removed from the folders from outside shows up on the next listing or change
 * query, as a change.
 */
public final class FileStore {

    public static final String TRASH = ".trash";

    /** A file or folder of an account. */
    public static final class Item {
        public final String id;
        public final String account;
        public String parentId;
        public String name;
        public boolean folder;
        public boolean trashed;
        public File file;

        Item(String id, String account, String parentId, File file) {
            this.id = id;
            this.account = account;
            this.parentId = parentId;
            this.file = file;
            this.name = file.getName();
            this.folder = file.isDirectory();
        }

        public boolean isRoot() {
            return parentId == null;
        }

        public long size() {
            return folder ? 0 : file.length();
        }

        /** Last modification in milliseconds. */
        public long modified() {
            return file.lastModified();
        }
    }

    /** One change of the change feed: the item's id and whether it is gone. */
    public static final class Change {
        public final long seq;
        public final String id;
        public final boolean deleted;

        Change(long seq, String id, boolean deleted) {
            this.seq = seq;
            this.id = id;
            this.deleted = deleted;
        }
    }

    public final File dir;
    private final Map<String, Item> items = new HashMap<>();
    private final Map<String, Item> byPath = new HashMap<>();
    private final Map<String, Item> roots = new HashMap<>();
    private final Map<String, Long> quotas = new HashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private long nextId = 1000;

    public FileStore(File dir) {
        this.dir = dir;
    }

    /** The folder that holds an account's files; files put there belong to the account. */
    public File folder(String account) {
        File folder = new File(dir, account);
        folder.mkdirs();
        return folder;
    }

    /** The account's root folder, indexed with everything under it. */
    public synchronized Item root(String account) {
        Item root = roots.get(account);
        if (root == null) {
            root = new Item(newId(), account, null, folder(account));
            index(root);
            roots.put(account, root);
            scan(root);
        }
        return root;
    }

    public synchronized Item get(String id) {
        return id == null ? null : items.get(id);
    }

    /** An item by its slash path from the account root ("" or "/" is the root); null if none. */
    public synchronized Item find(String account, String path) {
        Item item = root(account);
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            Item next = null;
            for (Item child : children(item.id)) {
                if (child.name.equalsIgnoreCase(part)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            item = next;
        }
        return item;
    }

    /** The slash path of an item from its account root, "/" for the root. */
    public synchronized String path(Item item) {
        if (item.isRoot()) {
            return "/";
        }
        String parent = path(items.get(item.parentId));
        return (parent.equals("/") ? "" : parent) + "/" + item.name;
    }

    /** The items in a folder that are not trashed, as the folder holds them now. */
    public synchronized List<Item> children(String folderId) {
        Item folder = items.get(folderId);
        List<Item> result = new ArrayList<>();
        if (folder == null || !folder.folder || folder.trashed) {
            return result;
        }
        scanFolder(folder);
        for (File file : list(folder.file)) {
            result.add(byPath.get(file.getPath()));
        }
        return result;
    }

    /** Every trashed item of an account. */
    public synchronized List<Item> trashed(String account) {
        root(account);
        List<Item> result = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.trashed && item.account.equals(account) && !items.get(item.parentId).trashed) {
                result.add(item);
            }
        }
        return result;
    }

    public synchronized Item createFolder(String parentId, String name) throws IOException {
        Item parent = folderOf(parentId);
        File file = new File(parent.file, name);
        if (file.exists() || !file.mkdir()) {
            throw new IOException("exists: " + name);
        }
        return added(parent, file);
    }

    /** Writes a file into a folder, replacing the content of one of the same name. */
    public synchronized Item write(String parentId, String name, InputStream content) throws IOException {
        Item parent = folderOf(parentId);
        File file = new File(parent.file, name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = content.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        Item item = byPath.get(file.getPath());
        if (item != null) {
            changed(item.id, false);
            return item;
        }
        return added(parent, file);
    }

    /** Moves and/or renames an item; a null parent or name keeps the current one. */
    public synchronized Item move(String id, String parentId, String name) throws IOException {
        Item item = existing(id);
        Item parent = parentId == null ? items.get(item.parentId) : folderOf(parentId);
        File target = new File(parent.file, name == null ? item.name : name);
        if (!target.equals(item.file)) {
            if (target.exists() || !item.file.renameTo(target)) {
                throw new IOException("can't move to " + target.getName());
            }
            relocate(item, item.file, target);
            item.parentId = parent.id;
            item.name = target.getName();
        }
        changed(item.id, false);
        return item;
    }

    /** Moves an item into the account's trash; its id and parent are kept for a restore. */
    public synchronized void trash(String id) throws IOException {
        Item item = existing(id);
        File holder = new File(new File(folder(item.account), TRASH), item.id);
        holder.mkdirs();
        File target = new File(holder, item.name);
        if (!item.file.renameTo(target)) {
            throw new IOException("can't trash " + item.name);
        }
        relocate(item, item.file, target);
        setTrashed(item, true);
        changed(item.id, true);
    }

    /** Puts a trashed item back into its folder. */
    public synchronized Item restore(String id) throws IOException {
        Item item = items.get(id);
        if (item == null || !item.trashed) {
            throw new IOException("not in trash: " + id);
        }
        Item parent = folderOf(item.parentId);
        File target = new File(parent.file, item.name);
        File holder = item.file.getParentFile();
        if (target.exists() || !item.file.renameTo(target)) {
            throw new IOException("can't restore " + item.name);
        }
        holder.delete();
        relocate(item, item.file, target);
        setTrashed(item, false);
        changed(item.id, false);
        return item;
    }

    /** Deletes an item and everything in it for good. */
    public synchronized void delete(String id) throws IOException {
        Item item = items.get(id);
        if (item == null || item.isRoot()) {
            throw new IOException("not found: " + id);
        }
        deleteFile(item.file);
        forget(item);
    }

    /** The changes after the given sequence number, after a look for changes made from outside. */
    public synchronized List<Change> changesSince(String account, long seq) {
        scan(root(account));
        List<Change> result = new ArrayList<>();
        for (Change change : changes) {
            Item item = items.get(change.id);
            boolean ours = item == null ? true : item.account.equals(account);
            if (change.seq > seq && ours) {
                result.add(change);
            }
        }
        return result;
    }

    /** The sequence number of the newest change. */
    public synchronized long lastChange() {
        return changes.isEmpty() ? 0 : changes.get(changes.size() - 1).seq;
    }

    /** Bytes used by an account's files, the trash included. */
    public synchronized long used(String account) {
        return size(folder(account));
    }

    public synchronized long quota(String account) {
        Long quota = quotas.get(account);
        return quota == null ? 10L * 1024 * 1024 * 1024 : quota;
    }

    public synchronized void setQuota(String account, long bytes) {
        quotas.put(account, bytes);
    }

    private Item folderOf(String id) throws IOException {
        Item item = existing(id);
        if (!item.folder) {
            throw new IOException("not a folder: " + id);
        }
        return item;
    }

    private Item existing(String id) throws IOException {
        Item item = items.get(id);
        if (item == null || item.trashed || !item.file.exists()) {
            throw new IOException("not found: " + id);
        }
        return item;
    }

    private Item added(Item parent, File file) {
        Item item = new Item(newId(), parent.account, parent.id, file);
        index(item);
        changed(item.id, false);
        return item;
    }

    private void index(Item item) {
        items.put(item.id, item);
        byPath.put(item.file.getPath(), item);
    }

    private void forget(Item item) {
        for (Item other : new ArrayList<>(items.values())) {
            if (item.id.equals(other.parentId)) {
                forget(other);
            }
        }
        items.remove(item.id);
        byPath.remove(item.file.getPath());
        changed(item.id, true);
    }

    /** Indexes what a folder holds now and forgets what is gone from it, recursively. */
    private void scan(Item folder) {
        scanFolder(folder);
        for (File file : list(folder.file)) {
            Item child = byPath.get(file.getPath());
            if (child.folder) {
                scan(child);
            }
        }
    }

    private void scanFolder(Item folder) {
        for (File file : list(folder.file)) {
            if (!byPath.containsKey(file.getPath())) {
                added(folder, file);
            }
        }
        for (Item item : new ArrayList<>(items.values())) {
            if (folder.id.equals(item.parentId) && !item.trashed && !item.file.exists()) {
                forget(item);
            }
        }
    }

    private List<File> list(File folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(TRASH)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private void relocate(Item item, File from, File to) {
        String old = from.getPath();
        for (Item other : new ArrayList<>(items.values())) {
            String path = other.file.getPath();
            if (path.equals(old) || path.startsWith(old + File.separator)) {
                byPath.remove(path);
                other.file = new File(to.getPath() + path.substring(old.length()));
                byPath.put(other.file.getPath(), other);
            }
        }
    }

    private void setTrashed(Item item, boolean trashed) {
        item.trashed = trashed;
        for (Item other : items.values()) {
            if (item.id.equals(other.parentId)) {
                setTrashed(other, trashed);
            }
        }
    }

    private void changed(String id, boolean deleted) {
        changes.add(new Change(lastChange() + 1, id, deleted));
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                total += size(child);
            }
        }
        return total;
    }

    private static void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
