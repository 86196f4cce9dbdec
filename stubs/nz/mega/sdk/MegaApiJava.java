// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk, SWIG over a native library; not served
// on Maven Central): there is no MEGA server here, so this works directly on the stand-in's "mega"
// FileStore (standin.StandInServer.get().store("mega")), one folder per account email.
package nz.mega.sdk;

import standin.FileStore;
import standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MEGA API as the app uses it. Requests run one after another on a background thread and
 * transfers each on their own; both report to their listener (and transfers to the listeners added
 * with addTransferListener). Nodes come from the store only after a login and fetchNodes, as with
 * MEGA.
 *
 * <p>Accounts: the password of account EMAIL is the text of the file EMAIL.password in the store's
 * folder (no such file: no such account). Without a running stand-in server every request
 * finishes with API_EACCESS.
 */
public class MegaApiJava {

    public static final long INVALID_HANDLE = ~0L;

    /** What isLoggedIn answers for a signed-in account (MEGA's full account session). */
    private static final int FULL_ACCOUNT = 3;
    private static final int CHUNK = 64 * 1024;
    private static final List<String> PREVIEW_TYPES =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private final ExecutorService requests = Executors.newSingleThreadExecutor(threads("MegaApi-request"));
    private final ExecutorService transfers = Executors.newCachedThreadPool(threads("MegaApi-transfer"));
    private final List<MegaGlobalListenerInterface> globalListeners = new CopyOnWriteArrayList<>();
    private final List<MegaTransferListenerInterface> transferListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, MegaTransfer> activeTransfers = new ConcurrentHashMap<>();
    private final AtomicInteger nextTag = new AtomicInteger(1);
    private volatile String email;
    private volatile boolean nodesFetched;

    /**
     * The arguments are ignored here, while the MEGA SDK hands them to its native client.
     */
    public MegaApiJava(String appKey, String userAgent, String basePath) {
    }

    /** Whether the caller is on the thread that MegaApiAndroid reports to. */
    boolean onMainThread() {
        return false;
    }

    /** Runs a listener callback; here on the SDK's own thread. */
    void runCallback(boolean toMainThread, Runnable callback) {
        callback.run();
    }

    // ---- login ----

    /** 0 when no account is logged in, else MEGA's session type (3). */
    public int isLoggedIn() {
        return email == null ? 0 : FULL_ACCOUNT;
    }

    public String getMyEmail() {
        return email;
    }

    /** A key derived from the password (here: SHA-256 based, 16 bytes, base64). */
    public String getBase64PwKey(String password) {
        return base64(digest("pwkey\n" + password), 16);
    }

    /** A hash of the email under the password key, which fastLogin checks. */
    public String getStringHash(String base64pwkey, String inBuf) {
        return base64(digest("hash\n" + base64pwkey + "\n" + inBuf), 8);
    }

    /** Logs in with the values of getStringHash and getBase64PwKey; API_ENOENT if they don't fit. */
    public void fastLogin(final String email, final String stringHash, final String base64pwkey,
            MegaRequestListenerInterface listener) {
        MegaRequest request = new MegaRequest(MegaRequest.TYPE_LOGIN);
        request(request, listener, () -> {
            FileStore store = store();
            if (store == null) {
                return MegaError.API_EACCESS;
            }
            if (!validEmail(email) || stringHash == null || base64pwkey == null) {
                return MegaError.API_EARGS;
            }
            String password = password(store, email);
            if (password == null) {
                return MegaError.API_ENOENT;
            }
            String key = getBase64PwKey(password);
            if (!key.equals(base64pwkey) || !getStringHash(key, email).equals(stringHash)) {
                return MegaError.API_ENOENT;
            }
            loggedIn(store, email);
            return MegaError.API_OK;
        });
    }

    /** Restores a login from a dumpSession string; API_ESID once the password has changed. */
    public void fastLogin(final String session, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_LOGIN);
        request(request, listener, () -> {
            FileStore store = store();
            if (store == null) {
                return MegaError.API_EACCESS;
            }
            String[] parts = parseSession(session);
            if (parts == null || !validEmail(parts[0])) {
                return MegaError.API_EARGS;
            }
            String password = password(store, parts[0]);
            if (password == null || !sessionKey(parts[0], password).equals(parts[1])) {
                return MegaError.API_ESID;
            }
            loggedIn(store, parts[0]);
            return MegaError.API_OK;
        });
    }

    /** A session string for fastLogin(session), or null when not logged in. */
    public String dumpSession() {
        String current = email;
        FileStore store = store();
        String password = current == null || store == null ? null : password(store, current);
        if (password == null) {
            return null;
        }
        String session = current + "\n" + sessionKey(current, password);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(session.getBytes(StandardCharsets.UTF_8));
    }

    public void logout() {
        request(new MegaRequest(MegaRequest.TYPE_LOGOUT), null, () -> {
            if (email == null) {
                return MegaError.API_ESID;
            }
            email = null;
            nodesFetched = false;
            return MegaError.API_OK;
        });
    }

    // ---- nodes ----

    public void fetchNodes() {
        fetchNodes(null);
    }

    /** Loads the account's node tree; its progress counts nodes. */
    public void fetchNodes(final MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_FETCH_NODES);
        request(request, listener, () -> {
            FileStore store = store();
            String account = email;
            if (store == null || account == null) {
                return MegaError.API_EACCESS;
            }
            long count = count(store, store.root(account));
            request.totalBytes = count;
            request.transferredBytes = count;
            update(request, listener);
            nodesFetched = true;
            return MegaError.API_OK;
        });
    }

    /** The account's root folder, or null before the nodes are fetched. */
    public MegaNode getRootNode() {
        FileStore store = store();
        String account = email;
        if (store == null || account == null || !nodesFetched) {
            return null;
        }
        return node(store.root(account));
    }

    /** The node with that handle in the logged-in account, or null. */
    public MegaNode getNodeByHandle(long handle) {
        FileStore store = store();
        FileStore.Item item = store == null ? null : item(store, handle);
        return item == null ? null : node(item);
    }

    public MegaNode getParentNode(MegaNode node) {
        return node == null ? null : getNodeByHandle(node.getParentHandle());
    }

    /** The files and folders in a folder, folders first, each group by name. */
    public ArrayList<MegaNode> getChildren(MegaNode parent) {
        ArrayList<MegaNode> result = new ArrayList<>();
        FileStore store = store();
        FileStore.Item folder = store == null || parent == null ? null : item(store, parent.getHandle());
        if (folder == null) {
            return result;
        }
        for (FileStore.Item child : store.children(folder.id)) {
            result.add(node(child));
        }
        Collections.sort(result, (a, b) -> {
            boolean aFile = a.getType() == MegaNode.TYPE_FILE;
            boolean bFile = b.getType() == MegaNode.TYPE_FILE;
            return aFile != bFile ? (aFile ? 1 : -1) : a.getName().compareToIgnoreCase(b.getName());
        });
        return result;
    }

    /** The handle of MEGA's 8-character base64 form, or INVALID_HANDLE. */
    public static long base64ToHandle(String base64Handle) {
        if (base64Handle == null) {
            return INVALID_HANDLE;
        }
        byte[] bytes;
        try {
            bytes = Base64.getUrlDecoder().decode(base64Handle);
        } catch (IllegalArgumentException e) {
            return INVALID_HANDLE;
        }
        if (bytes.length != 6) {
            return INVALID_HANDLE;
        }
        long handle = 0;
        for (int i = 0; i < 6; i++) {
            handle |= (bytes[i] & 0xFFL) << (8 * i);
        }
        return handle;
    }

    /** A node handle in MEGA's form: its 6 low bytes, little-endian, in URL-safe base64. */
    public static String handleToBase64(long handle) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) (handle >>> (8 * i));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Creates a folder; its handle is the request's node handle. A folder of that name that is
     * already there is answered with its handle (MEGA would make a second one); a file of that
     * name gives API_EEXIST.
     */
    public void createFolder(final String name, final MegaNode parent, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_CREATE_FOLDER);
        request(request, listener, onNode(parent, true, (store, folder) -> {
            if (!validName(name) || !folder.folder) {
                return MegaError.API_EARGS;
            }
            FileStore.Item existing = child(store, folder, name);
            if (existing != null) {
                if (!existing.folder) {
                    return MegaError.API_EEXIST;
                }
                request.nodeHandle = handle(existing);
                return MegaError.API_OK;
            }
            FileStore.Item created = store.createFolder(folder.id, name);
            request.nodeHandle = handle(created);
            nodesChanged(request.toMainThread, node(created));
            return MegaError.API_OK;
        }));
    }

    /** Moves a node into another folder; API_EEXIST if that folder has one of the same name. */
    public void moveNode(final MegaNode node, final MegaNode newParent, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_MOVE);
        request.nodeHandle = node == null ? INVALID_HANDLE : node.getHandle();
        request(request, listener, onNode(node, false, (store, item) -> {
            FileStore.Item target = newParent == null ? null : item(store, newParent.getHandle());
            if (target == null) {
                return MegaError.API_ENOENT;
            }
            if (!target.folder) {
                return MegaError.API_EACCESS;
            }
            for (FileStore.Item up = target; up != null; up = store.get(up.parentId)) {
                if (up.id.equals(item.id)) {
                    return MegaError.API_ECIRCULAR;
                }
            }
            if (!target.id.equals(item.parentId)) {
                if (child(store, target, item.name) != null) {
                    return MegaError.API_EEXIST;
                }
                store.move(item.id, target.id, null);
                nodesChanged(request.toMainThread, node(item));
            }
            return MegaError.API_OK;
        }));
    }

    /** Renames a node; API_EEXIST if its folder has another of that name. */
    public void renameNode(final MegaNode node, final String newName, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_RENAME);
        request.nodeHandle = node == null ? INVALID_HANDLE : node.getHandle();
        request(request, listener, onNode(node, false, (store, item) -> {
            if (!validName(newName)) {
                return MegaError.API_EARGS;
            }
            if (!newName.equals(item.name)) {
                FileStore.Item other = child(store, store.get(item.parentId), newName);
                if (other != null && other != item) {
                    return MegaError.API_EEXIST;
                }
                store.move(item.id, null, newName);
                nodesChanged(request.toMainThread, node(item));
            }
            return MegaError.API_OK;
        }));
    }

    /** Deletes a node and all it holds for good, as MEGA's remove does (no rubbish bin). */
    public void remove(final MegaNode node, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_REMOVE);
        request.nodeHandle = node == null ? INVALID_HANDLE : node.getHandle();
        request(request, listener, onNode(node, false, (store, item) -> {
            MegaNode gone = node(item).asRemoved();
            store.delete(item.id);
            nodesChanged(request.toMainThread, gone);
            return MegaError.API_OK;
        }));
    }

    /** Makes a public link to a node: https://mega.nz/#!HANDLE, or #F!HANDLE for a folder. */
    public void exportNode(final MegaNode node, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_EXPORT);
        request.nodeHandle = node == null ? INVALID_HANDLE : node.getHandle();
        request(request, listener, onNode(node, false, (store, item) -> {
            // The link carries no decryption key, unlike MEGA's public links, which include the
            // node's key.
            request.link = "https://mega.nz/#" + (item.folder ? "F!" : "!") + handleToBase64(handle(item));
            return MegaError.API_OK;
        }));
    }

    /** Writes the preview of an image file (here: its own bytes) to a local file; else API_ENOENT. */
    public void getPreview(final MegaNode node, final String dstFilePath, MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_GET_ATTR_FILE);
        request.nodeHandle = node == null ? INVALID_HANDLE : node.getHandle();
        request(request, listener, onNode(node, true, (store, item) -> {
            if (dstFilePath == null) {
                return MegaError.API_EARGS;
            }
            if (item.folder || !PREVIEW_TYPES.contains(extension(item.name))) {
                return MegaError.API_ENOENT;
            }
            try (InputStream in = new FileInputStream(item.file);
                    OutputStream out = new FileOutputStream(dstFilePath)) {
                copy(in, out, null);
            } catch (IOException e) {
                return MegaError.API_EWRITE;
            }
            return MegaError.API_OK;
        }));
    }

    /** The storage quota and usage of the store's account. */
    public void getAccountDetails(MegaRequestListenerInterface listener) {
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_ACCOUNT_DETAILS);
        request(request, listener, () -> {
            FileStore store = store();
            String account = email;
            if (store == null || account == null) {
                return MegaError.API_EACCESS;
            }
            request.accountDetails = new MegaAccountDetails(store.quota(account), store.used(account));
            return MegaError.API_OK;
        });
    }

    // ---- listeners and transfers ----

    public void addGlobalListener(MegaGlobalListenerInterface listener) {
        globalListeners.add(listener);
    }

    /** Adds a listener that is told about every transfer. */
    public void addTransferListener(MegaTransferListenerInterface listener) {
        transferListeners.add(listener);
    }

    public void removeTransferListener(MegaTransferListenerInterface listener) {
        transferListeners.remove(listener);
    }

    /** Stops a running transfer; it finishes with API_EINCOMPLETE. */
    public void cancelTransfer(MegaTransfer transfer) {
        MegaTransfer active = transfer == null ? null : activeTransfers.get(transfer.getTag());
        if (active != null) {
            active.cancelled = true;
        }
    }

    /**
     * Uploads a local file into a folder under fileName (or the file's own name). A file of that
     * name there gets the new content (MEGA would add a second node); over the quota gives
     * API_EOVERQUOTA. The transfer's node handle is the new node's once finished.
     */
    public void startUpload(final String localPath, final MegaNode parent, final String fileName,
            MegaTransferListenerInterface listener) {
        final File local = new File(String.valueOf(localPath));
        final String name = fileName != null ? fileName : local.getName();
        final MegaTransfer transfer = new MegaTransfer(nextTag.getAndIncrement(), INVALID_HANDLE);
        transfer.totalBytes = local.length();
        transfer(transfer, listener, () -> {
            FileStore store = store();
            String account = email;
            if (store == null || account == null) {
                return MegaError.API_EACCESS;
            }
            FileStore.Item folder = parent == null ? null : item(store, parent.getHandle());
            if (localPath == null || !validName(name) || folder == null || !folder.folder) {
                return MegaError.API_EARGS;
            }
            if (!local.isFile()) {
                return MegaError.API_EREAD;
            }
            FileStore.Item existing = child(store, folder, name);
            if (existing != null && existing.folder) {
                return MegaError.API_EEXIST;
            }
            long replaced = existing == null ? 0 : existing.size();
            if (store.used(account) - replaced + local.length() > store.quota(account)) {
                return MegaError.API_EOVERQUOTA;
            }
            File part = File.createTempFile("mega-upload", ".part");
            try {
                try (InputStream in = new FileInputStream(local); OutputStream out = new FileOutputStream(part)) {
                    if (!copy(in, out, bytes -> progress(transfer, bytes, listener))) {
                        return MegaError.API_EINCOMPLETE;
                    }
                } catch (IOException e) {
                    return MegaError.API_EREAD;
                }
                FileStore.Item item;
                try (InputStream in = new FileInputStream(part)) {
                    item = store.write(folder.id, name, in);
                }
                item.file.setLastModified(local.lastModified());
                transfer.nodeHandle = handle(item);
                nodesChanged(transfer.toMainThread, node(item));
                return MegaError.API_OK;
            } finally {
                part.delete();
            }
        });
    }

    /**
     * Downloads a file node to localPath: a folder path (ending in a separator, or an existing
     * folder) gets the node's name, any other path is the file to write.
     */
    public void startDownload(final MegaNode node, final String localPath, MegaTransferListenerInterface listener) {
        final MegaTransfer transfer = new MegaTransfer(nextTag.getAndIncrement(),
                node == null ? INVALID_HANDLE : node.getHandle());
        transfer.totalBytes = node == null ? 0 : node.getSize();
        transfer(transfer, listener, onNode(node, true, (store, item) -> {
            if (item.folder || localPath == null) {
                return MegaError.API_EARGS;
            }
            File target = new File(localPath);
            if (localPath.endsWith(File.separator) || target.isDirectory()) {
                target = new File(target, item.name);
            }
            File part = new File(target.getAbsoluteFile().getParentFile(), "." + target.getName() + ".mega");
            transfer.totalBytes = item.size();
            try {
                try (InputStream in = new FileInputStream(item.file); OutputStream out = new FileOutputStream(part)) {
                    if (!copy(in, out, bytes -> progress(transfer, bytes, listener))) {
                        return MegaError.API_EINCOMPLETE;
                    }
                }
                target.delete();
                if (!part.renameTo(target)) {
                    return MegaError.API_EWRITE;
                }
                target.setLastModified(item.modified());
                return MegaError.API_OK;
            } catch (IOException e) {
                return MegaError.API_EWRITE;
            } finally {
                part.delete();
            }
        }));
    }

    // ---- the work behind requests and transfers ----

    /** The work of a request or transfer: a MegaError code. */
    private interface Work {
        int run() throws IOException;
    }

    private void request(final MegaRequest request, final MegaRequestListenerInterface listener, final Work work) {
        final boolean toMain = onMainThread();
        request.toMainThread = toMain;
        requests.execute(() -> {
            if (listener != null) {
                callback(toMain, () -> listener.onRequestStart(this, request));
            }
            final MegaError error = new MegaError(run(work));
            if (listener != null) {
                callback(toMain, () -> listener.onRequestFinish(this, request, error));
            }
        });
    }

    /** The work of a request on one node of the signed-in account: a MegaError code. */
    private interface NodeWork {
        int run(FileStore store, FileStore.Item item) throws IOException;
    }

    /**
     * The work on a node of the signed-in account: API_EACCESS when signed out or, unless
     * rootToo, for the root; API_ENOENT when the account has no such node.
     */
    private Work onNode(final MegaNode node, final boolean rootToo, final NodeWork work) {
        return () -> {
            FileStore store = store();
            if (store == null || email == null) {
                return MegaError.API_EACCESS;
            }
            FileStore.Item item = node == null ? null : item(store, node.getHandle());
            if (item == null) {
                return MegaError.API_ENOENT;
            }
            if (item.isRoot() && !rootToo) {
                return MegaError.API_EACCESS;
            }
            return work.run(store, item);
        };
    }

    private void update(final MegaRequest request, final MegaRequestListenerInterface listener) {
        if (listener != null) {
            callback(request.toMainThread, () -> listener.onRequestUpdate(this, request));
        }
    }

    private void transfer(final MegaTransfer transfer, final MegaTransferListenerInterface listener, final Work work) {
        final boolean toMain = onMainThread();
        transfer.toMainThread = toMain;
        activeTransfers.put(transfer.getTag(), transfer);
        transfers.execute(() -> {
            try {
                final MegaTransfer started = transfer.copy();
                for (MegaTransferListenerInterface each : transferListeners(listener)) {
                    callback(toMain, () -> each.onTransferStart(this, started));
                }
                final MegaError error = new MegaError(transfer.cancelled ? MegaError.API_EINCOMPLETE : run(work));
                final MegaTransfer finished = transfer.copy();
                for (MegaTransferListenerInterface each : transferListeners(listener)) {
                    callback(toMain, () -> each.onTransferFinish(this, finished, error));
                }
            } finally {
                activeTransfers.remove(transfer.getTag());
            }
        });
    }

    /** Reports a transfer's progress; false once it has been cancelled. */
    private boolean progress(MegaTransfer transfer, int bytes, MegaTransferListenerInterface listener) {
        if (transfer.cancelled) {
            return false;
        }
        transfer.transferredBytes += bytes;
        final MegaTransfer now = transfer.copy();
        for (MegaTransferListenerInterface each : transferListeners(listener)) {
            callback(transfer.toMainThread, () -> each.onTransferUpdate(this, now));
        }
        return true;
    }

    private List<MegaTransferListenerInterface> transferListeners(MegaTransferListenerInterface listener) {
        List<MegaTransferListenerInterface> all = new ArrayList<>(transferListeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    private void nodesChanged(boolean toMain, MegaNode node) {
        final ArrayList<MegaNode> nodes = new ArrayList<>(Collections.singletonList(node));
        for (MegaGlobalListenerInterface each : globalListeners) {
            callback(toMain, () -> each.onNodesUpdate(this, nodes));
        }
    }

    private static int run(Work work) {
        try {
            return work.run();
        } catch (IOException e) {
            return MegaError.API_EFAILED;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MegaError.API_EINTERNAL;
        }
    }

    private void callback(boolean toMain, Runnable callback) {
        runCallback(toMain, () -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    // ---- the store ----

    private static FileStore store() {
        StandInServer server = StandInServer.get();
        return server == null ? null : server.store("mega");
    }

    private void loggedIn(FileStore store, String account) {
        store.root(account);
        email = account;
        nodesFetched = false;
    }

    /** The logged-in account's item with that handle, or null (also before fetchNodes). */
    private FileStore.Item item(FileStore store, long handle) {
        String account = email;
        if (account == null || !nodesFetched || handle < 0) {
            return null;
        }
        FileStore.Item item = store.get(String.valueOf(handle));
        if (item == null || item.trashed || !item.account.equals(account) || !item.file.exists()) {
            return null;
        }
        return item;
    }

    private static FileStore.Item child(FileStore store, FileStore.Item folder, String name) {
        for (FileStore.Item child : store.children(folder.id)) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    private static MegaNode node(FileStore.Item item) {
        int type = item.isRoot() ? MegaNode.TYPE_ROOT : item.folder ? MegaNode.TYPE_FOLDER : MegaNode.TYPE_FILE;
        long modified = item.modified() / 1000;
        long created = modified;
        try {
            created = Files.readAttributes(item.file.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
        } catch (IOException e) {
            // keep the modification time
        }
        long parent = item.isRoot() ? INVALID_HANDLE : Long.parseLong(item.parentId);
        String name = item.isRoot() ? "Cloud Drive" : item.name;
        return new MegaNode(handle(item), parent, name, type, item.size(), created, modified, false);
    }

    private static long handle(FileStore.Item item) {
        return Long.parseLong(item.id);
    }

    private static long count(FileStore store, FileStore.Item folder) {
        long count = 1;
        for (FileStore.Item child : store.children(folder.id)) {
            count += child.folder ? count(store, child) : 1;
        }
        return count;
    }

    /** The password kept in EMAIL.password in the store's folder, or null if there is none. */
    private static String password(FileStore store, String account) {
        File file = new File(store.dir, account + ".password");
        if (!file.isFile()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return text.replaceAll("[\r\n]+$", "");
        } catch (IOException e) {
            return null;
        }
    }

    private static String sessionKey(String account, String password) {
        return base64(digest("session\n" + account + "\n" + password), 16);
    }

    /** The email and key of a session string, or null if it is not one. */
    private static String[] parseSession(String session) {
        if (session == null) {
            return null;
        }
        try {
            String text = new String(Base64.getUrlDecoder().decode(session), StandardCharsets.UTF_8);
            int newline = text.indexOf('\n');
            return newline < 0 ? null : new String[] {text.substring(0, newline), text.substring(newline + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean validEmail(String account) {
        return account != null && !account.isEmpty() && !account.startsWith(".")
                && account.indexOf('/') < 0 && account.indexOf('\\') < 0;
    }

    private static boolean validName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && !name.equals(FileStore.TRASH) && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Copies in chunks, asking the progress hook after each; false if it said stop. */
    private static boolean copy(InputStream in, OutputStream out, Progress progress) throws IOException {
        byte[] buffer = new byte[CHUNK];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (progress != null && !progress.chunk(n)) {
                return false;
            }
        }
        return true;
    }

    private interface Progress {
        boolean chunk(int bytes);
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes, int length) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(bytes, length));
    }

    private static ThreadFactory threads(final String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
