/*
 * Connects the app's storage model to a Box account through one BoxClient shared by all instances.
 * Login is an activity round trip: bindFragment launches the client's login intent with request
 * code 118, and onActivityResult checks the result, loads the account and stores its token as JSON
 * in accessKey. TokenRefreshListener writes refreshed tokens back to the database, and the
 * constructor restores a saved session from that JSON. File operations turn BoxFile records into
 * FileEntry through toCloudItem and rethrow SDK errors as CloudException. Sync reads the events
 * stream and uses its stream position as the cursor.
 */
package com.welnelin.unclouded.model;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welnelin.boxlibrary.api.BoxClient;
import com.welnelin.boxlibrary.model.BoxEvent;
import com.welnelin.boxlibrary.model.BoxEventCollection;
import com.welnelin.boxlibrary.model.BoxFile;
import com.welnelin.boxlibrary.model.BoxFileCollection;
import com.welnelin.boxlibrary.model.BoxSDKException;
import com.welnelin.boxlibrary.model.BoxSharedLinkRequest;
import com.welnelin.boxlibrary.model.BoxToken;
import com.welnelin.boxlibrary.model.BoxUser;
import com.welnelin.boxlibrary.util.BoxDateFormat;
import com.welnelin.boxlibrary.util.Hosts;
import com.welnelin.boxlibrary.util.ProgressInputStream;
import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.boxlibrary.util.TypedStream;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.LocalFileNotFoundException;
import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.DownloadImageLoader;
import com.welnelin.unclouded.chrisloading.ThumbnailImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import retrofit.client.Response;

public class BoxProvider extends StorageModel {

    /**
     * Shared by every instance and by the static helpers. It is created once, by the constructor
     * or by bindFragment, whichever runs first while it is null.
     */
    static BoxClient client;

    /**
     * Listeners for token refreshes. bindFragment empties this list before a new login, and each
     * restored session or successful login adds one.
     */
    static List<BoxProvider.TokenRefreshListener> tokenListeners = new LinkedList<>();

    public BoxProvider(StorageInfo info) {
        super(info);
        // The shared client is built only once. A saved token from the current account restores
        // the session, so calls work without a new login. Without a token the client exists but
        // stays logged out, and isAuthenticated then reports false.
        if(client == null) {
            StorageInfo account = StorageDbManager.getInstance().getAccount();
            String key = App.context.getString(R.string.boxKey);
            String secret = App.context.getString(R.string.boxSecret);
            BoxClient client = new BoxClient(key, secret);
            BoxToken token = parseToken(StorageDbManager.getInstance().getAccount());
            if(token != null) {
                // The listener is keyed by the stored account's userId, so refreshed tokens are
                // saved back to that account.
                TokenRefreshListener tokenListener = new TokenRefreshListener(account.userId);
                tokenListeners.add(tokenListener);
                client.restoreSession(token);
                client.addRefreshListener(tokenListener);
            }
            // The client is set up in a local variable and copied to the static field only after
            // setup is finished.
            BoxProvider.client = client;
        }

    }

    @Override
    public void bindFragment(Fragment fragment, FileLoadCallback listener) {
        // Starts a fresh login. The listener list is emptied, a client is created if none exists
        // yet, and the login intent is launched.
        tokenListeners.clear();
        if(client == null) {
            String key = App.context.getString(R.string.boxKey);
            String secret = App.context.getString(R.string.boxSecret);
            BoxProvider.client = new BoxClient(key, secret);
        }
        this.listener = listener;
        setFragment(fragment);
        App.getInstance().inBackground = true;
        String redirectUrl = App.context.getString(R.string.boxRedirect);
        Intent intent = client
                .login(App.getInstance().currentActivity, redirectUrl);
        // Request code 118 must match the check in onActivityResult. When a fragment is bound, it
        // launches the intent so the result returns to it; otherwise the current activity launches
        // it.
        if (fragment != null) {
            fragment.startActivityForResult(intent, 118);
        } else {
            App.getInstance().currentActivity
                    .startActivityForResult(intent, 118);
        }
    }

    @Override
    public void refresh() {}

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        // Only the login round trip started in bindFragment is handled here; other request codes
        // are ignored.
        if (code == 118) {
            client.onActivityResult(code, resultCode, data);
            if (!client.isLoggedIn()) {
                // A failed or cancelled login reports no items and success false to the bound
                // callback.
                if (this.listener != null) {
                    listener.onItemsLoaded(null, false, this, null);
                }
            } else {
                // The token from the login result is restored onto the client before the account
                // request uses it.
                final BoxToken token = client.getToken();
                client.restoreSession(token);
                // Account details are fetched in the background. The callback stores the token
                // only when no exception occurred and an account came back.
                loadAccountAsync(new FolderLoadCallback() {
                    @Override
                    public void onFolderLoaded(CloudException exception, StorageInfo info) {
                        boolean success = exception == null
                                && info != null;

                        if (success) {
                            TokenRefreshListener listener = new TokenRefreshListener(
                                    info.userId);
                            tokenListeners.add(listener);
                            StorageInfo oldInfo = StorageDbManager
                                    .getInstance().getAccountById(info.userId);
                            // If an account is already stored under this userId, it is reused so
                            // its saved fields survive, and only its accessKey is replaced.
                            if (oldInfo != null) {
                                info = oldInfo;
                            }
                            Gson gson = new Gson();
                            try {
                                // The token is stored as JSON so that parseToken and the
                                // constructor can restore the session later.
                                info.accessKey = gson.toJson(token);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The account is logged in and made the provider's current account,
                            // and its accessKey column is then written again explicitly.
                            StorageDbManager.getInstance().login(info);

                            account = info;
                            ContentValues values = new ContentValues();
                            values.put("accessKey", info.accessKey);
                            StorageDbManager.getInstance()
                                    .updateAccount(account, values);

                            // From here on, each token refresh is written to this account by the
                            // listener.
                            client.addRefreshListener(listener);
                        }

                        // The callback runs on both success and failure. It receives the exception
                        // and the account, and either may be null.
                        if (BoxProvider.this.listener != null) {
                            BoxProvider.this.listener.onItemsLoaded(exception, success, BoxProvider.this, info);
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves each refreshed token to the account it was created for, so a later start can restore a
     * working session. StorageModel.init() runs before the database is read.
     */
    static final class TokenRefreshListener implements
            BoxClient.OnTokenRefreshListener {

        private String accountId;

        public TokenRefreshListener(String userId) {
            this.accountId = userId;
        }

        @Override
        public void onTokenRefreshed(BoxToken token) {
            StorageModel.init();
            StorageInfo oldInfo = StorageDbManager.getInstance().getAccount();
            // The current account is used when its userId matches. Otherwise the account is looked
            // up by id, and if none is found the refreshed token is not saved.
            if (oldInfo == null || oldInfo.userId == null
                    || !oldInfo.userId.equals(accountId)) {
                oldInfo = StorageDbManager.getInstance().getAccountById(
                        accountId);
            }

            if (oldInfo != null) {
                Gson gson = new Gson();
                try {
                    oldInfo.accessKey = gson.toJson(token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StorageDbManager.getInstance().saveAccount(oldInfo, null);
            }
        }

    };

    @Override
    public String getRootId() {
        // Box uses "0" as the id of a user's root folder.
        return "0";
    }

    @Override
    public String getAccountId() {
        return "Box";
    }

    @Override
    public boolean supportsThumbnails() {
        return true;
    }

    @Override
    public StorageInfo fetchAccount() throws CloudException {
        try {
            BoxUser user = client.getUsersApi().getCurrentUser();
            StorageInfo info = new StorageInfo();
            info.email = user.login;
            info.quotaTotal = user.spaceAmount;
            info.quotaUsed = user.spaceUsed;
            info.type = 2;
            info.userId = info.type + "_" + user.id;
            info.username = user.name;

            return info;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public List<FileEntry> listFolder(String id) throws CloudException {
        try {
            List<FileEntry> listing = new LinkedList<>();
            int offset = 0;
            int totalCount = 0;
            do {
                // The requested fields include everything toCloudItem reads: type, id, name, size,
                // modified date, item status and parent.
                BoxFileCollection entries = client.getFoldersApi()
                        .getFolderItems(id, 1000, offset,
                        "type,id,name,size,created_at,modified_at,trashed_at,item_status,parent");
                for (BoxFile boxFile : entries.entries) {
                    listing.add(toCloudItem(boxFile));
                }

                totalCount = entries.totalCount;
                offset += 1000;
            } while (totalCount > offset);

            return listing;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public FileEntry createFolder(FileEntry parent, String name) throws CloudException {
        try {
            BoxFile requestToUpdate = new BoxFile();
            requestToUpdate.name = name;
            requestToUpdate.parent = new BoxFile();
            requestToUpdate.parent.id = parent.id;
            BoxFile file = client.getFoldersApi()
                    .createFolder(requestToUpdate);
            return toCloudItem(file);
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public FileEntry uploadItem(String fileName, long size, String mimeType, Uri uri,
                                FileEntry folder) throws CloudException {
        InputStream fis = null;
        try {
            fis = App.context.getContentResolver().openInputStream(uri);
            TypedStream file = new TypedStream.Builder()
                    .withInputStream(fis)
                    .withName(fileName)
                    .withMimeType(mimeType)
                    .withSize(size)
                    .withProgressListener(new TransferProgressListener(null, fileName, size))
                    .build();

            BoxFile metadata = new BoxFile();
            metadata.name = fileName;
            metadata.parent = new BoxFile();
            metadata.parent.id = folder.id;

            String digest = null;
            return toCloudItem(client.getUploadApi().uploadFile(metadata, file, digest).entries[0]);
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new LocalFileNotFoundException(e);
        } finally {
            // Runs on every path; closeQuietly ignores a null stream when opening failed.
            IOUtils.closeQuietly(fis);
        }
    }


    @Override
    public void deleteItem(FileEntry item) throws CloudException {
        try {
            if(item.sortOrder > 0) {
                permanentlyDelete(item);
            } else {
                if (item.isFolder) {
                    client.getFoldersManager().deleteFolder(item.id, true);
                } else {
                    client.getFilesApi().deleteFile(item.id);
                }
            }
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public void moveItem(FileEntry item, FileEntry destination)
            throws CloudException {
        try {
            if(item.isFolder) {
                BoxFile requestToUpdate = new BoxFile();
                requestToUpdate.parent = new BoxFile();
                requestToUpdate.parent.id = destination.id;
                client.getFoldersManager().updateFolderInfo(item.id,
                        requestToUpdate);
            } else {
                BoxFile requestToUpdate = new BoxFile();
                requestToUpdate.parent = new BoxFile();
                requestToUpdate.parent.id = destination.id;
                client.getFilesApi().updateFileInfo(item.id, requestToUpdate);
            }
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }

    }

    @Override
    public String downloadFile(FileEntry item, File fileToWrite)
            throws CloudException {
        InputStream fis = null;
        ProgressInputStream is = null;
        try {
            Response response = client.getFilesApi().downloadFile(item.id);
            fis = response.getBody().in();
            String mimeType = response.getBody().mimeType();
            if(TextUtils.isEmpty(mimeType)) {
                mimeType = FileTypes.getMimeType(item);
            }
            // The stream counts against the body length from the response, while the progress
            // events use item.size as the total.
            long size = response.getBody().length();
            is = new ProgressInputStream(fis,
                    new TransferProgressListener(item.id, item.name, item.size), size);
            FileUtils.copyInputStreamToFile(is, fileToWrite);
            return mimeType;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            throw new NoConnectionException(e);
        } finally {
            // Closes the progress wrapper if it was created, otherwise the raw body stream.
            IOUtils.closeQuietly(is != null ? is : fis);
        }
    }

    @Override
    protected void openAsText(FileEntry item) {
        openTextFile(getDownloadUrl(item), item);
    }

    @Override
    public void renameItem(FileEntry item, String newName)
            throws CloudException {
        try {
            BoxFile fileToUpdate = new BoxFile();
            fileToUpdate.name = newName;
            if(item.isFolder) {
                client.getFoldersManager().updateFolderInfo(item.id, fileToUpdate);
            } else {
                client.getFilesApi().updateFileInfo(item.id, fileToUpdate);
            }
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public int getServiceType() {
        return 2;
    }

    @Override
    public void streamItem(FileEntry item) {
        streamVideo(getDownloadUrl(item));
    }

    @Override
    public String getItemUrl(FileEntry item) throws CloudException {
        try {
            BoxSharedLinkRequest request = new BoxSharedLinkRequest("open");
            return (item.isFolder ? client.getFoldersManager().createSharedLink(item.id, request)
                    : client.getFilesApi().createSharedLink(item.id, request)).sharedLink.url;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public HttpRequest getLink(FileEntry item) throws CloudException {
        HttpRequest link = new HttpRequest();
        link.url = getDownloadUrl(item);
        return link;
    }

    /**
     * Outside Chromium, the URL points at the file's content endpoint, with the stored account's
     * access token in the query, and is passed through Hosts.url. In Chromium a shared link from
     * getItemUrl is used instead, and if creating it fails the result is null.
     */
    private String getDownloadUrl(FileEntry item) {
        String url = null;
        if(!App.isChromium) {
            url = Hosts.url("https://api.box.com/2.0/files/" + item.id + "/content?access_token=" + parseToken(StorageDbManager.getInstance().getAccount()).accessToken);
        } else {
            try {
                url = getItemUrl(item);
            } catch (CloudException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    @Override
    public void loadImage(FileEntry item, ImageView view, com.squareup.picasso.Callback callback, ProgressListener listener) {
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = Math.min(App.context.getResources().getDisplayMetrics().widthPixels, App.context.getResources().getDisplayMetrics().heightPixels);
        ChrisImageLoader.enqueue(new DownloadImageLoader(account, client, item, view,
                size, size, callback, listener));
    }

    @Override
    public void loadThumbnail(FileEntry item, int placeholderRes, int width, int height, ImageView view,
                              boolean previewNonImages, ImageView.ScaleType scaleType) {
        // Images always get thumbnails. Video thumbnails are fetched only when previews of
        // non-images are asked for. Every other type shows a tinted type icon.
        if(item.fileType == FileTypes.typeImage || (previewNonImages && item.fileType == FileTypes.typeVideo)) {
            view.setScaleType(scaleType);
            ChrisImageLoader.enqueue(new ThumbnailImageLoader(account, client, item,
                    view, width, height, placeholderRes, scaleType));
        } else {
            // Type icons are tinted with the theme's item icon color and centered without being
            // scaled up.
            view.setColorFilter(App.getThemeColor(view.getContext(), R.attr.item_icon_color));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageResource(FileTypes.getTypeIcon(item.fileType));
        }
    }

    /**
     * Converts one API record into a FileEntry. It is used for listings, uploads, created folders,
     * trash listings and event sources.
     */
    private static FileEntry toCloudItem(BoxFile meta) {
        FileEntry item = new FileEntry();
        item.id = meta.id;
        item.name = meta.name;
        // A nonzero sortOrder marks the item as trashed; deleteItem reads this marker.
        if("trashed".equals(meta.itemStatus) || "deleted".equals(meta.itemStatus)) {
            item.sortOrder = FileEntry.trashedExplicitly;
        }
        try {
            // modifiedAt becomes seconds since the epoch. If the date cannot be parsed, the error
            // is logged and this method does not set timestamp.
            item.timestamp = BoxDateFormat.parse(meta.modifiedAt).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(meta.parent != null) {
            // path holds the parent folder's id, not a path string.
            item.path = meta.parent.id;
        }
        item.size = meta.size;
        item.depth = 2;
        item.isFolder = "folder".equals(meta.type);
        if(item.isFolder) {
            item.fileType = FileTypes.typeFolder;
        } else {
            // A non-folder gets its type from the entry and the record's type string.
            item.fileType = FileTypes.getFileType(item, meta.type);
        }

        return item;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public void restoreItem(FileEntry item) throws CloudException {
        try {
            if(item.isFolder) {
                client.getFoldersManager().restoreFolder(item.id, new BoxFile());
            } else {
                client.getFilesApi().restoreFile(item.id, new BoxFile());
            }
        } catch (BoxSDKException e) {
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    public void emptyTrash() throws CloudException {
        for (FileEntry item : StorageDbManager.cursorToEntries(
                StorageDbManager.getInstance().getTrashed(account, (String) null))) {
            try {
                permanentlyDelete(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static because it needs only the shared client. It is called by deleteItem for items with a
     * positive sortOrder and by emptyTrash.
     */
    private static void permanentlyDelete(FileEntry item) throws BoxSDKException {
        if (item.isFolder) {
            client.getFoldersManager().permanentlyDeleteFolder(item.id);
        } else {
            client.getFilesApi().permanentlyDelete(item.id);
        }
    }


    @Override
    protected SyncPage fetchPage(StorageInfo account, String cursor) throws CloudException {
        // The cursor is the event stream position
        Long position = TextUtils.isEmpty(cursor) ? 0 : Long.parseLong(cursor);
        List<FileEntry> changes = new LinkedList<>();
        List<String> deletedIds = new LinkedList<>();

        try {
            final BoxEventCollection collection = client.getEventsApi()
                    .getEvents(String.valueOf(position), "changes", 800);
            String newCursor = null;
            boolean shouldContinue = false;

            if (collection != null) {
                final Long nextPosition = collection.getNextStreamPosition();
                // The next position becomes the new cursor; if there is none, the cursor is null.
                newCursor = nextPosition == null ? null : String.valueOf(nextPosition);

                // Paging continues only while this page held events and the stream gave a next
                // position. An empty chunk, or a null collection, ends paging.
                shouldContinue = collection.getChunkSize().intValue() > 0 && nextPosition != null;

                if (collection.getEntries() != null) {
                    for (BoxEvent event : collection.getEntries()) {
                        // An event without a source names no item to store.
                        if(event == null || event.getSource() == null) {
                            continue;
                        }

                        FileEntry file = toCloudItem(event.getSource());

                        boolean isDeleted = false;
                        // An ITEM_TRASH event, or a source whose status is trashed or deleted, is
                        // reported as a deletion by id. All other events are stored as changed
                        // items.
                        if ("ITEM_TRASH".equals(event.type)) {
                            isDeleted = true;
                        } else if(event.getSource() != null) {
                            final BoxFile boxFile = event.getSource();
                            if("trashed".equals(boxFile.itemStatus) || "deleted".equals(boxFile.itemStatus)) {
                                isDeleted = true;
                            }
                        }

                        if(isDeleted) {
                            deletedIds.add(file.id);
                        } else {
                            changes.add(file);
                        }

                    }
                }

            }

            return new SyncPage(deletedIds, changes, newCursor, shouldContinue);
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    protected boolean supportsDelta() {
        return true;
    }

    @Override
    protected boolean countsChildren() {
        return false;
    }

    @Override
    protected boolean isIncremental() {
        return false;
    }

    @Override
    protected boolean needsFullSync(StorageInfo account) {
        // Returns true while the last sync is no more than seven days old, which is the reverse of
        // isStale.
        return !isStale(account);
    }

    @Override
    protected boolean shouldSyncFolders() {
       return true;
    }

    private static boolean isStale(StorageInfo account) {
        // True once more than seven days (604,800,000 ms) have passed since lastSyncTs.
        // hasPendingDeletes and needsRootSync return this value directly.
        return System.currentTimeMillis() - account.lastSyncTs > AlarmManager.INTERVAL_DAY * 7;
    }

    @Override
    protected boolean hasPendingDeletes(StorageInfo account) {
        return isStale(account);
    }

    @Override
    protected List<FileEntry> getPendingItems()
            throws CloudException {
        try {
            List<FileEntry> listing = new LinkedList<>();
            int offset = 0;
            BoxFileCollection entries = null;
            do {
                entries = client.getFoldersManager()
                        .getTrashedItems(1000, offset,
                        "type,id,name,size,created_at,modified_at,trashed_at,item_status,parent");
                for (BoxFile boxFile : entries.entries) {
                    listing.add(toCloudItem(boxFile));
                }

                offset += 1000;
            } while (entries.totalCount > offset);

            return listing;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    @Override
    protected boolean needsRootSync(StorageInfo account) {
        return isStale(account);
    }

    @Override
    public boolean isShared() {
       return false;
    }

    @Override
    protected String getSyncToken() throws CloudException {
        try {
            // Ask the events API for a starting position.
            BoxEventCollection events = client.getEventsApi()
                    .getEvents("now", "changes", 800);
            // Get the next stream position
            return events != null && events.getNextStreamPosition() != null ? "" + events.getNextStreamPosition() : null;
        } catch (BoxSDKException e) {
            e.printStackTrace();
            throw CloudException.fromBoxException(e);
        }
    }

    protected boolean supportsTrash() {
        return true;
    }

    @Override
    public final boolean isAuthenticated() {
        // False before any client exists, and whenever the shared client has no active session.
        return client != null && client.isLoggedIn();
    }

    @Override
    public boolean hasMoreChanges() {
        return true;
    }

    /**
     * Returns null for a null account, an empty accessKey, or JSON that Gson cannot parse. Parse
     * errors are logged, not thrown.
     */
    private static BoxToken parseToken(StorageInfo account) {
        BoxToken token = null;
        if (account != null && !TextUtils.isEmpty(account.accessKey)) {
            try {
                Gson gson = new Gson();
                token = gson.fromJson(account.accessKey,
                        BoxToken.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Turns byte counts into TransferProgressEvent posts on the app bus, with progress as a
     * fraction of the size given at construction. For a size of 1000 and 250 bytes transferred,
     * progress is 0.25.
     */
    static final class TransferProgressListener implements ProgressListener {

        private String name;
        private long size;
        private final String itemId;

        public TransferProgressListener(String id, String name, long size) {
            super();
            this.name = name;
            this.size = size;
            this.itemId = id;
        }

        @Override
        public void onProgressChanged(long numBytes, long totalBytes) {
            // The totalBytes argument is not used; the size given to the constructor is the
            // denominator.
            double progress = (double)numBytes / size;
            App.postBusEvent(new TransferProgressEvent(progress, itemId, name, size, numBytes));
        }
    }

}
