/*
 * Adapts a MEGA account to the app's StorageModel by mapping each FileEntry to a MegaNode through
 * its base64 id on one process-wide MegaCloudApi, calling that API, and turning the nodes that
 * come back into FileEntry values with toItem. The constructor restores the stored session when
 * the shared API is logged out or signed in as another email, and onRequestFinish then fetches the
 * node tree after a successful login. A new account is added through LoginActivity, which
 * bindFragment launches; onActivityResult then starts loadAccountAsync, whose outcome reaches
 * onFolderLoaded and is passed on to the bound listener. downloadFile and cancelDownload share
 * pendingTransfers, and most sync hooks return fixed values.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.LocalFileNotFoundException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.MegaImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.MegaDownloadActivity;
import com.welnelin.unclouded.model.mega.LoginActivity;
import com.welnelin.unclouded.ui.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaGlobalListenerInterface;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;
import nz.mega.sdk.MegaUser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MegaCloud extends StorageModel implements FolderLoadCallback, MegaGlobalListenerInterface, MegaRequestListenerInterface {

    /**
     * Created lazily by getMegaApi and shared by every instance, so a login made by one instance
     * is seen by all of them.
     */
    private static MegaCloudApi megaApi;
    /** The API that an instance of this class already listens to. */
    private static MegaCloudApi listenedApi;
    /**
     * Keyed by FileEntry id; filled by the transfer listener that downloadFile registers, and read
     * and emptied by cancelDownload.
     */
    private HashMap<String, MegaTransfer> pendingTransfers = new HashMap<String, MegaTransfer>();

    public MegaCloud(StorageInfo account) {
        super(account);
        MegaCloudApi api = getMegaApi();
        // Worked case: the account email is a@x while the API is signed in as b@x; isLoggedIn is
        // nonzero but the emails differ, so the API logs out and then fast-logs in with the stored
        // session key. If the API is already signed in as a@x, only the node tree is fetched, and
        // only when there is no root yet.
        if (account != null && account.accessKey != null
                && (api.isLoggedIn() == 0 || api.getMyEmail() == null || !api.getMyEmail().equals(account.email))) {
            // Logout is needed only when another email is signed in; a logged-out API with no
            // email goes straight to fastLogin.
            if (api.getMyEmail() != null && !api.getMyEmail().equals(account.email)) {
                getMegaApi().logout();
            }
            // Passing this as the request listener means onRequestFinish receives the login result
            // and can then fetch the nodes.
            getMegaApi().fastLogin(account.accessKey, this);
        } else if (getMegaApi().getRootNode() == null) {
            getMegaApi().fetchNodes();
        }
        // The shared API keeps every listener it is given, so only the first instance on an API
        // is added; its callbacks use only the API they are given.
        synchronized (MegaCloud.class) {
            if (listenedApi != api) {
                listenedApi = api;
                api.addGlobalListener(this);
            }
        }
    }

    /**
     * Decodes the entry id into a node handle and resolves it on the shared API.
     */
    private static MegaNode getNode(FileEntry item) {
        long id = MegaCloudApi.base64ToHandle(item.id);
        return getMegaApi().getNodeByHandle(id);
    }

    /**
     * Synchronized, so concurrent first calls still build exactly one API. The API is given the
     * app data directory with a trailing slash; if the package lookup fails, the path stays null
     * and the API is built with it anyway.
     */
    public static synchronized MegaCloudApi getMegaApi() {
        if (megaApi == null) {
            PackageManager pm = App.context.getPackageManager();
            String packageName = App.context.getPackageName();
            String path = null;
            try {
                path = pm.getPackageInfo(packageName, 0).applicationInfo.dataDir + "/";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String mKey = App.context.getString(R.string.megaKey);
            String mAppName = App.context.getString(R.string.build_app_name) + " Android App";
            megaApi = new MegaCloudApi(mKey, mAppName, path);
        }
        return megaApi;
    }

    @Override
    public final boolean isShared() {
        return false;
    }

    @Override
    public final void bindFragment(Fragment fragment, FileLoadCallback callback) {
        setFragment(fragment);
        listener = callback;

        Intent intent = new Intent(App.getInstance().currentActivity, LoginActivity.class);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 88);
        } else {
            App.getInstance().currentActivity.startActivityForResult(intent, 88);
        }
    }

    @Override
    public final void emptyTrash() throws CloudException {

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored. A cancelled or failed login is reported
        // as not loaded, with no error and no account.
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
                loadAccountAsync(this);
            } else {
                if (listener != null) {
                    listener.onItemsLoaded(null, false, this, null);
                }
            }
        }
    }

    @Override
    public final void refresh() {
        /** NO-OP */
    }

    @Override
    public final void loadThumbnail(FileEntry item, int defaultIconResId, int requestedWidth, int requestedHeight,
                                    ImageView imageView, boolean forceImage, ImageView.ScaleType scaleType) {
        // Only images are fetched through the MEGA image loader at the requested size; every other
        // type gets a tinted, centred type icon with no network access.
        if (item.fileType == FileTypes.typeImage) {
            imageView.setScaleType(scaleType);
            ChrisImageLoader.enqueue(new MegaImageLoader(getMegaApi(), getNode(item), account, item, imageView, requestedWidth,
                    requestedHeight, defaultIconResId, scaleType, null, null));
        } else {
            imageView.setColorFilter(App.getThemeColor(imageView.getContext(), R.attr.item_icon_color));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(FileTypes.getTypeIcon(item.fileType));
        }
    }

    @Override
    public final FileEntry createFolder(FileEntry parent, String childName) throws CloudException {
        MegaNode parentNode = getNode(parent);
        // The create-folder result's request carries the new node's handle, which is resolved to a
        // node; the known parent node then becomes the entry's path.
        MegaNode child = getMegaApi().getNodeByHandle(getMegaApi().createFolderAt(childName, parentNode).request.getNodeHandle());
        return toItem(parentNode, child);
    }

    @Override
    public final FileEntry uploadItem(final String targetName, long size, String path, Uri source, FileEntry parent) throws CloudException {
        // The content Uri is copied to a cache file because the upload takes a filesystem path.
        // The name joins name, size and a random int, for example "a.txt", 12 and -5 give
        // "a.txt12-5", so uploads with the same name do not share a file.
        File dir = new File(App.context.getExternalCacheDir(), "mega-downloads");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        InputStream is = null;
        File target = new File(dir, targetName + size + new Random().nextInt());
        try {
            is = App.context.getContentResolver().openInputStream(source);
            FileUtils.copyInputStreamToFile(is, target);
            IOUtils.closeQuietly(is);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or copy failure is reported as a missing local file.
            throw new LocalFileNotFoundException(e);
        }

        MegaNode dest = getNode(parent);

        MegaCloudApi.TransferResult result = getMegaApi().uploadFile(target.getAbsolutePath(), dest, targetName);
        // The finished transfer's node handle identifies the uploaded node, whose entry is built
        // before the temporary copy is deleted.
        FileEntry newItem = toItem(dest, getMegaApi().getNodeByHandle(result.transfer.getNodeHandle()));

        target.delete();

        return newItem;
    }

    @Override
    public final void streamItem(FileEntry item) {
    }

    @Override
    protected final void openDownload(FileEntry item) {
        // Downloading happens in MegaDownloadActivity, which receives the entry under
        // "extra_item".
        Intent intent = new Intent(App.getInstance().currentActivity, MegaDownloadActivity.class);
        intent.putExtra("extra_item", item);
        App.getInstance().currentActivity.startActivity(intent);
    }

    @Override
    public final void deleteItem(final FileEntry parent) throws CloudException {
        getMegaApi().deleteNode(getNode(parent));
    }

    @Override
    public final void moveItem(final FileEntry item, final FileEntry target) throws CloudException {
        getMegaApi().moveFile(getNode(item), getNode(target));
    }

    @Override
    protected final void openAsText(FileEntry item) {
        /** NO-OP */
    }

    @Override
    public final void loadImage(FileEntry item, ImageView imageView, final com.squareup.picasso.Callback callback, final ProgressListener listener) {
        // Full-screen images are decoded at the display size, with no default icon (0) and
        // FIT_CENTER scaling.
        int width = App.context.getResources().getDisplayMetrics().widthPixels;
        int height = App.context.getResources().getDisplayMetrics().heightPixels;

        ChrisImageLoader.enqueue(new MegaImageLoader(getMegaApi(), getNode(item), account, item, imageView, width,
                height, 0, ImageView.ScaleType.FIT_CENTER, callback, listener));
    }

    @Override
    public final String downloadFile(final FileEntry item, File dest) throws CloudException {
        // The transfer listener must be registered before downloadFile starts, or the start event
        // carrying the transfer would be missed.
        final MegaNode node = getNode(item);
        // This listener records the transfer for this node, so that cancelDownload can cancel it
        // while it runs. It removes itself after the first matching start, so it never fires for
        // later transfers.
        getMegaApi().addTransferListener(new MegaTransferListenerInterface() {
            @Override
            public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
                if (node.getHandle() == transfer.getNodeHandle()) {
                    pendingTransfers.put(item.id, transfer);
                    getMegaApi().removeTransferListener(this);
                }
            }

            @Override
            public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
            }

            @Override
            public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
            }

            @Override
            public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
            }

            @Override
            public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
                return false;
            }
        });
        // The call passes the entry id and name along with the target path; the MIME type returned
        // below comes from the entry, not from the downloaded data.
        getMegaApi().downloadFile(node, dest.getAbsolutePath(), item.id, item.name);
        // From here on the download can no longer be cancelled through cancelDownload.
        pendingTransfers.remove(item.id);
        return FileTypes.getMimeType(item);
    }

    @Override
    public final void cancelDownload(FileEntry item) {
        // A transfer is cancelled only if its entry is still recorded, which is the case while
        // downloadFile has not returned.
        MegaTransfer transfer = pendingTransfers.get(item.id);
        if (transfer != null) {
            pendingTransfers.remove(item.id);
            getMegaApi().cancelTransfer(transfer);
        }
    }

    @Override
    public final HttpRequest getLink(FileEntry item) throws CloudException {
        return null;
    }

    @Override
    public final String getItemUrl(FileEntry item) throws CloudException {
        // Shares the node and returns the link that the share request carries.
        return getMegaApi().shareNode(getNode(item)).request.getLink();
    }

    @Override
    public final void renameItem(FileEntry item, String newName) throws CloudException {
        getMegaApi().renameFile(getNode(item), newName);
    }

    @Override
    public final boolean canWrite() {
        return true;
    }

    @Override
    public final boolean supportsThumbnails() {
        return true;
    }

    @Override
    public final int getServiceType() {
        return 4;
    }

    @Override
    protected final boolean hasMoreChanges() {
        return false;
    }

    @Override
    protected final String getSyncToken() throws CloudException {
        return null;
    }

    @Override
    protected final List<FileEntry> getPendingItems() throws CloudException {
        return null;
    }

    @Override
    protected final boolean hasPendingDeletes(StorageInfo account) {
        return false;
    }

    @Override
    protected final boolean needsFullSync(StorageInfo account) {
        return false;
    }

    @Override
    protected final boolean needsRootSync(StorageInfo account) {
        return false;
    }

    @Override
    public final void restoreItem(FileEntry item) throws CloudException {

    }

    @Override
    public final void syncAccount() throws CloudException {
        // Refreshes the node tree before the superclass sync runs, so the listings it reads
        // through listFolder are current.
        getMegaApi().fetchNodesSync();
        super.syncAccount();
    }

    @Override
    public final String getRootId() {
        // The root handle is cached in accessSecret and saved on first use, so later calls need no
        // API lookup. That first call needs the root node to be loaded already, because
        // getRootNode is dereferenced directly.
        String rootId = account.accessSecret;
        if (rootId == null) {
            MegaCloudApi megaApi = getMegaApi();
            rootId = megaApi.getRootNode().getBase64Handle();
            account.accessSecret = rootId;
            StorageDbManager.getInstance().saveAccount(account, null);
        }
        return rootId;
    }

    @Override
    public final String getAccountId() {
        return "Mega";
    }

    /**
     * The timestamp is the later of creation and modification time; for example, created at 100
     * and modified at 250 gives 250. The path is the parent's base64 handle, and the API's parent
     * lookup is used when no parent is passed. Folders get size 0 and the folder type; files are
     * typed by FileTypes.getFileType.
     */
    private static FileEntry toItem(MegaNode parent, MegaNode n) {
        FileEntry entry = new FileEntry();
        entry.id = n.getBase64Handle();
        entry.timestamp = Math.max(n.getCreationTime(), n.getModificationTime());
        entry.path = (parent == null ? getMegaApi().getParentNode(n) : parent).getBase64Handle();
        entry.size = n.getSize();
        entry.depth = 4;
        entry.name = n.getName();
        entry.isFolder = n.getType() == MegaNode.TYPE_FOLDER;
        if (entry.isFolder) {
            entry.fileType = FileTypes.typeFolder;
            entry.size = 0L;
        } else {
            entry.fileType = FileTypes.getFileType(entry, null);
        }
        return entry;
    }

    @Override
    protected final boolean shouldSyncFolders() {
        return false;
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final StorageInfo fetchAccount() throws CloudException {
        // The account details come from the fetch-account request. The dumped session becomes
        // accessKey, which the constructor later uses for fastLogin.
        MegaRequest mRequest = getMegaApi().fetchAccountInfo().request;
        StorageInfo info = new StorageInfo();
        info.type = 4;
        info.accessKey = getMegaApi().dumpSession();
        info.email = getMegaApi().getMyEmail();
        info.username = "MEGA";
        info.quotaTotal = mRequest.getMegaAccountDetails().getStorageMax();
        info.quotaUsed = mRequest.getMegaAccountDetails().getStorageUsed();
        // The user id joins type and email, for example "4_a@x".
        info.userId = info.type + "_" + getMegaApi().getMyEmail();
        File dir = new File(App.context.getExternalCacheDir(), "mega-avatars");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return info;
    }

    @Override
    public final List<FileEntry> listFolder(String parentId) throws CloudException {
        // Removed nodes are skipped. The parent node is passed to toItem, so every entry's path is
        // the handle of the listed folder.
        long handle = MegaCloudApi.base64ToHandle(parentId);
        MegaNode n = getMegaApi().getNodeByHandle(handle);
        ArrayList<MegaNode> nodeLists = getMegaApi().getChildren(n);
        List<FileEntry> itemList = new ArrayList<FileEntry>();
        for (MegaNode node : nodeLists) {
            if (!node.isRemoved()) {
                FileEntry item = toItem(n, node);
                itemList.add(item);
            }
        }
        return itemList;
    }

    @Override
    public final void onFolderLoaded(CloudException error, StorageInfo account) {
        // Success needs both no error and an account. The returned account replaces the current
        // one and is logged in through StorageDbManager before the listener is told.
        if (error == null && account != null) {
            this.account = account;
            StorageDbManager.getInstance().login(this.account);
            if (listener != null) {
                listener.onItemsLoaded(null, true, this, account);
            }
        } else {
            if (listener != null) {
                listener.onItemsLoaded(error, false, this, null);
            }
        }
    }

    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {
        // No-op
    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
        // No-op
    }

    @Override
    public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
        // Only login requests are handled; a successful login fetches the nodes on the API that
        // reported it, so the tree is ready for listings.
        if (request.getType() == MegaRequest.TYPE_LOGIN) {
            if (e.getErrorCode() == MegaError.API_OK) {
                api.fetchNodes();
            }
        }
    }

    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
        // No-op
    }

    @Override
    public void onUsersUpdate(MegaApiJava api, ArrayList<MegaUser> users) {
        // No-op
    }

    @Override
    public void onNodesUpdate(MegaApiJava api, ArrayList<MegaNode> nodes) {
        // No-op
    }

    @Override
    public void onReloadNeeded(MegaApiJava api) {
        // When the API reports that its tree is stale, the nodes are fetched again.
        api.fetchNodes();
    }

    @Override
    protected final boolean supportsDelta() {
        return false;
    }

    @Override
    protected final boolean countsChildren() {
        return false;
    }

    @Override
    protected final boolean isIncremental() {
        return false;
    }

    @Override
    protected final StorageModel.SyncPage fetchPage(StorageInfo account, String token) throws CloudException {
        return null;
    }
}
