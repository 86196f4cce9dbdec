/*
 * Connects the app's storage model to a Dropbox account through the Dropbox SDK session. The
 * constructor rebuilds the session from the token stored on the account. bindFragment starts the
 * OAuth2 flow, and refresh, called afterwards, completes it, writes the token back onto the
 * account and reports to the listener. Sync reads delta pages and turns each entry into a
 * FileEntry whose id is the hash of its lower-cased path and whose path field holds the parent's
 * id in the same form. File operations rebuild Dropbox paths from getFullPath plus names, and
 * transfers post progress on the app event bus.
 */
package com.welnelin.unclouded.model;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.DropboxImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class DropboxProvider extends StorageModel {

    /**
     * Locale.US keeps day and month names parsing the same on every device locale. The one shared
     * instance is used from the static toCloudItem, on any thread, so each use holds its monitor.
     */
    private static SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Thumbnails are loaded for names ending in one of these; the match uses endsWith and is
     * case-sensitive, so "report.PDF" does not count as a document.
     */
    private static final String[] officeExtensions = { ".doc", ".docx", ".docm", ".ppt", ".pps", ".ppsx", ".ppsm",
            ".pptx", ".pptm", ".xls", ".xlsx", ".xlsm", ".rtf", ".pdf" };

    /**
     * Built once per provider around the session; every API call, token read and loader below
     * shares it.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    public DropboxProvider(StorageInfo account) {
        super(account);

        // The app's own key and secret come from string resources; the user's token is layered on
        // top of them below.
        String key = App.context.getString(R.string.dropboxKey);
        String secret = App.context.getString(R.string.dropboxSecret);
        AppKeyPair appKeys = new AppKeyPair(key, secret);

        AndroidAuthSession session = new AndroidAuthSession(appKeys);

        // A null account is allowed and leaves the session without a token, the same as empty
        // credentials.
        String consumerKey = this.account == null ? null : this.account.accessKey;
        String consumerSecret = this.account == null ? null : this.account.accessSecret;

        if (consumerKey == null || consumerSecret == null || consumerKey.length() == 0 || consumerSecret.length() == 0) {
            // not authenticated
        } else {
            // An accessKey equal to the literal "oauth2:" is the marker written by refresh; it
            // means accessSecret holds an OAuth2 access token. Any other non-empty pair is treated
            // as a key/secret token pair.
            if (consumerKey.equals("oauth2:")) {
                session.setOAuth2AccessToken(consumerSecret);
            } else {
                session.setAccessTokenPair(new AccessTokenPair(consumerKey, consumerSecret));
            }
        }
        dropboxApi = new DropboxAPI<>(session);
    }

    @Override
    public final void bindFragment(Fragment fragment, FileLoadCallback listener) {
        // The listener is kept so that refresh, run after the user returns from the auth screen,
        // can report the result.
        this.listener = listener;
        App.getInstance().inBackground = true;
        // Opens the Dropbox authorization screen from the current activity; nothing is stored
        // until refresh calls finishAuthentication.
        dropboxApi.getSession().startOAuth2Authentication(App.getInstance().currentActivity);
    }

    @Override
    public final void refresh() {
        final AndroidAuthSession session = dropboxApi.getSession();
        // authenticationSuccessful is only true after the auth screen has returned successfully;
        // otherwise the listener gets no error and success false.
        if (session.authenticationSuccessful()) {
            try {
                // Must run before the token is read inside the callback, since it is what moves
                // the token into the session; if it fails with IllegalStateException, that is
                // turned into a CloudException for the listener.
                session.finishAuthentication();

                if (listener != null) {
                    loadAccountAsync(new FolderLoadCallback() {

                        @Override
                        public final void onFolderLoaded(CloudException error, StorageInfo account) {
                            boolean success = error == null && account != null;

                            // The account counts as loaded only with no error and a non-null
                            // account; only then are credentials saved and the login recorded.
                            if (success) {
                                // Store it locally in our app for later use
                                String requestToken = session.getOAuth2AccessToken();
                                // An OAuth2 token wins and is saved with the "oauth2:" marker that
                                // the constructor checks; otherwise the older key/secret pair is
                                // saved when present.
                                if (requestToken != null) {
                                    account.accessKey = "oauth2:";
                                    account.accessSecret = requestToken;
                                } else {
                                    AccessTokenPair oauths = session.getAccessTokenPair();
                                    if (oauths != null) {
                                        account.accessKey = oauths.key;
                                        account.accessSecret = oauths.secret;
                                    }
                                }
                                StorageDbManager.getInstance().login(account);
                            }


                            // Called on failure too, with success false, so the caller always
                            // hears back once the account load finishes.
                            listener.onItemsLoaded(error, success, DropboxProvider.this, account);
                        }

                    });
                }
            } catch (IllegalStateException e) {
                if (listener != null) {
                    listener.onItemsLoaded(new CloudException(e), false, this, null);
                }
            }
        } else {
            if (listener != null) {
                listener.onItemsLoaded(null, false, this, null);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public final String getRootId() {
        // Root id is the hash of "/" as a string, which is "47"; toCloudItem gives top-level items
        // this same value as their parent, so they hang off the root.
        return "" + "/".toLowerCase(Locale.US).hashCode();
    }

    @Override
    public final String getAccountId() {
        return "Dropbox";
    }

    @Override
    public final StorageInfo fetchAccount() throws CloudException {
        try {
            DropboxAPI.Account info = dropboxApi.accountInfo();
            StorageInfo storageInfo = new StorageInfo();
            // The same value 1 is returned by getServiceType; the user id is prefixed with it, so
            // uid 1234 gives "1_1234".
            storageInfo.type = 1;
            storageInfo.userId = storageInfo.type + "_" + info.uid;
            storageInfo.email = null;
            storageInfo.username = info.displayName;
            storageInfo.quotaTotal = info.quota;
            // Used quota adds personal and shared usage; 3 GB normal plus 1 GB shared reports 4 GB
            // used.
            storageInfo.quotaUsed = info.quotaNormal + info.quotaShared;
            return storageInfo;
        } catch (DropboxException e) {
            throw CloudException.fromDropboxException(e);
        }
    }

    @Override
    protected final boolean supportsDelta() {
        return false;
    }

    @Override
    protected final String getSyncToken() throws CloudException {
        return null;
    }

    @Override
    protected final SyncPage fetchPage(StorageInfo account, String page_token) throws CloudException {
        try {
            // page_token is the cursor from the previous page, or null to start from the
            // beginning.
            DropboxAPI.DeltaPage<DropboxAPI.Entry> page = dropboxApi.delta(page_token);
            LinkedList<FileEntry> items = new LinkedList<>();
            LinkedList<String> toDelete = new LinkedList<>();
            if (page != null) {
                // A reset page means the stored copy is no longer valid, so all entries of this
                // account are wiped before the page's items are applied.
                if (page.reset) {
                    StorageDbManager.getInstance().deleteAllEntries(account);
                }
                if (page.entries != null) {
                    for (DropboxAPI.DeltaEntry entry : page.entries) {
                        DropboxAPI.Entry e = (DropboxAPI.Entry) entry.metadata;
                        // A delta entry without metadata is a removal; its lower-cased path is
                        // hashed the same way as item ids, so the delete matches the stored id.
                        if (e == null && !TextUtils.isEmpty(entry.lcPath)) { // file removed
                            toDelete.add("" + entry.lcPath.toLowerCase(Locale.US).hashCode());
                        } else if (e != null) {
                            items.add(toCloudItem(e));

                        }
                    }
                    // Returns the server cursor and hasMore so the caller can request the next
                    // page.
                    return new StorageModel.SyncPage(toDelete, items, page.cursor, page.hasMore);
                }

            }

            // With no page or no entries the result is empty, with a null cursor and no further
            // pages.
            return new StorageModel.SyncPage(toDelete, items, null, false);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }

    @Override
    protected final boolean hasMoreChanges() {
        return true;
    }

    @Override
    public final List<FileEntry> listFolder(String folderId) throws CloudException {
        return null;
    }

    private static FileEntry toCloudItem(DropboxAPI.Entry e) {
        FileEntry item = new FileEntry();
        // A trailing slash is stripped first so "/Photos/" and "/Photos" hash to the same id, the
        // hash of "/photos".
        if (e.path.endsWith("/")) {
            e.path = e.path.substring(0, e.path.length() - 1);
        }
        item.id = "" + e.path.toLowerCase(Locale.US).hashCode();
        // The item's path field gets the parent's id, not a path string; a parent of "/" maps to
        // the root id.
        if (e.parentPath().equals("/")) {
            item.path = "" + "/".toLowerCase(Locale.US).hashCode();
        } else {
            String path = e.parentPath();
            // Stripping the slash here keeps the parent hash equal to the id the parent folder got
            // from its own entry.
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            item.path = "" + path.toLowerCase(Locale.US).hashCode();
        }
        item.isFolder = e.isDir;
        item.size = e.bytes;
        item.name = e.fileName();
        try {
            synchronized (httpDateFormat) {
                // The RFC-style modified date becomes epoch seconds, e.g. 1500000000000 ms becomes
                // 1500000000; if parsing fails the timestamp is left unset and the item is still
                // returned.
                item.timestamp = httpDateFormat.parse(e.modified).getTime() / 1000;
            }
        } catch (ParseException parseError) {
            parseError.printStackTrace();
        }

        // Folders get the folder type directly; files are typed from the item together with the
        // server's MIME type.
        if (item.isFolder) {
            item.fileType = FileTypes.typeFolder;
        } else {
            item.fileType = FileTypes.getFileType(item, e.mimeType);
        }

        return item;
    }

    @Override
    public final void loadThumbnail(FileEntry item, int placeholderRes, int width, int height, ImageView imgView, boolean previewNonImages, ScaleType type) {
        boolean isImage = item.fileType == FileTypes.typeImage;
        boolean isVideo = item.fileType == FileTypes.typeVideo;
        boolean isDocument = false;
        for (String extension : officeExtensions) {
            if (item.name != null && item.name.endsWith(extension)) {
                isDocument = true;
                break;
            }
        }

        // Anything that is not an image, video or listed document shows its type icon, tinted with
        // the theme's item icon color and centered.
        if (!isImage && !isVideo && !isDocument) {
            imgView.setColorFilter(
                    App.getThemeColor(imgView.getContext(), R.attr.item_icon_color));
            imgView.setScaleType(ScaleType.CENTER_INSIDE);
            imgView.setImageResource(FileTypes.getTypeIcon(item.fileType));
            return;
        }

        // Images always load through the loader. Videos and documents load only when previews of
        // non-images are requested; otherwise they get the type icon.
        if (previewNonImages || item.fileType == FileTypes.typeImage) {
            // The Dropbox loader fetches the picture through the shared API session and fills
            // imgView at the requested size with the placeholder shown meanwhile.
            ChrisImageLoader.enqueue(new DropboxImageLoader(account, dropboxApi, item, imgView,
                    width, height, placeholderRes, type, null, null));
            return;
        }

        imgView.setColorFilter(
                App.getThemeColor(imgView.getContext(), R.attr.item_icon_color));
        imgView.setScaleType(ScaleType.CENTER_INSIDE);
        imgView.setImageResource(FileTypes.getTypeIcon(item.fileType));
    }

    @Override
    public final void loadImage(FileEntry item, ImageView imgView, com.squareup.picasso.Callback callback, ProgressListener listener) {
        // Full images are requested at the screen's pixel size, with no placeholder and fitted
        // inside the view.
        int width = App.context.getResources().getDisplayMetrics().widthPixels;
        int height = App.context.getResources().getDisplayMetrics().heightPixels;
        ChrisImageLoader.enqueue(new DropboxImageLoader(account, dropboxApi, item, imgView,
                width, height, 0, ScaleType.FIT_CENTER, callback, listener));
    }

    @Override
    public final void streamItem(FileEntry item) {
        String access_token = dropboxApi.getSession().getOAuth2AccessToken();
        // Uri.encode with "/" allowed escapes each path segment but keeps the separators.
        String encodedPath = Uri.encode(getFullPath(item) + item.name, "/");
        // The OAuth2 token goes into the query string, so the URL alone is enough for the player
        // to fetch the file.
        String url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/files/dropbox") + encodedPath
                + "?access_token=" + access_token;

        streamVideo(url);
    }

    @Override
    protected final void openAsText(FileEntry item) {
        String access_token = dropboxApi.getSession().getOAuth2AccessToken();
        String encodedPath = Uri.encode(getFullPath(item) + item.name, "/");
        String url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/files/dropbox") + encodedPath
                + "?access_token=" + access_token;

        openTextFile(url, item);
    }

    @Override
    public final HttpRequest getLink(FileEntry item) {
        String url;
        // On this branch the link is a shared link from getItemUrl; if creating it fails, no
        // request is returned.
        if (App.isChromium) {
            try {
                url = getItemUrl(item);
            } catch (CloudException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            String access_token = dropboxApi.getSession().getOAuth2AccessToken();
            String encodedPath = Uri.encode(getFullPath(item) + item.name, "/");
            url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/files/dropbox") + encodedPath
                    + "?access_token=" + access_token;
        }

        // No headers are passed, since authorization is already carried in the URL.
        return new HttpRequest(url, null);
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final void emptyTrash() throws CloudException {
    }

    @Override
    protected final List<FileEntry> getPendingItems() throws CloudException {
        return null;
    }

    @Override
    protected final boolean needsRootSync(StorageInfo account) {
        return false;
    }

    @Override
    protected final boolean needsFullSync(StorageInfo account) {
        return true;
    }

    @Override
    protected final boolean isIncremental() {
        return false;
    }

    @Override
    protected final boolean countsChildren() {
        return false;
    }

    @Override
    public final boolean isShared() {
        return false;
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
        return 1;
    }

    @Override
    protected final boolean shouldSyncFolders() {
        return false;
    }

    @Override
    protected final boolean hasPendingDeletes(StorageInfo account) {
        return false;
    }

    @Override
    public final void deleteItem(FileEntry parent) throws CloudException {
        String path = getFullPath(parent) + parent.name;
        path = path.replaceAll("'", "\'");
        try {
            // The path is the parent's full path plus the item's name; the Dropbox delete call
            // removes the item at that path.
            dropboxApi.delete(path);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }

    @Override
    public final FileEntry createFolder(FileEntry parent, String name) throws CloudException {
        // In the root case the bare name is sent; otherwise the joined path has its first
        // character dropped so it takes the same form.
        String parentPath = parent.id.equals(getRootId()) ? name : (getFullPath(parent) + parent.name + "/" + name).substring(1);
        try {
            DropboxAPI.Entry e = dropboxApi.createFolder(parentPath);
            // The created entry goes through toCloudItem, so the new folder gets the same hashed
            // id and parent id as synced items.
            return toCloudItem(e);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }

    private String getRevision(FileEntry parent) throws DropboxException {
        // The root is addressed as "/"; any other item by its full path and name.
        String currentPath = getRootId().equals(parent.id) ? "/" : getFullPath(parent) + parent.name;
        // Metadata is asked for with a file limit of 1 and no listing, since only the revision of
        // the entry itself is needed.
        DropboxAPI.Entry existingEntry = dropboxApi.metadata(
                currentPath, 1, null, false, null);
        return existingEntry.rev;
    }

    @Override
    public final FileEntry uploadItem(String name, long size, String contentType,
                                Uri localPath, FileEntry parent) throws CloudException {
        // Upload target is "/name" in the root, otherwise the parent folder's full path plus its
        // name plus the new name.
        String parentPath = getRootId().equals(parent.id) ? "/" + name : (getFullPath(parent) + parent.name + "/" + name);
        InputStream inputStream = null;

        try {
            inputStream = App.context.getContentResolver().openInputStream(localPath);
            // A new file has no base revision; one of the same name already there makes the
            // upload take a free name.
            String rev = null;

            // The file name serves as the progress event's id here, because an upload has no item
            // id yet.
            com.dropbox.client2.ProgressListener listener = new TransferProgressListener(name, name, size);
            DropboxAPI.Entry entry = dropboxApi.putFile(parentPath, inputStream, size, rev, listener);

            // The stream is closed after the upload and also on a DropboxException; a
            // FileNotFoundException means it was never opened.
            IOUtils.closeQuietly(inputStream);
            return toCloudItem(entry);
        } catch (DropboxException e) {
            IOUtils.closeQuietly(inputStream);
            throw CloudException.fromDropboxException(e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new CloudException(e);
        }
    }

    /**
     * Adapts SDK progress callbacks to TransferProgressEvent posts on the app event bus, carrying
     * the given id, name and size.
     */
    final class TransferProgressListener extends com.dropbox.client2.ProgressListener {

        private String name;
        private final String id;
        private long size;

        public TransferProgressListener(String id, String name, long size) {
            this.name = name;
            this.size = size;
            this.id = id;
        }

        @Override
        public final void onProgress(long bytes, long total) {
            // The first value is the fraction done: 512 of 2048 bytes posts 0.25 together with the
            // raw byte count.
            App.getEventBus().post(new TransferProgressEvent((double) bytes / total, id, name, size, bytes));
        }
    }

    @Override
    public final void moveItem(FileEntry from, FileEntry to) throws CloudException {
        // from.path holds the parent's id, so a match with the root id means the item sits in the
        // root and its path is "/name".
        String fromName = getRootId().equals(from.path) ? "/" + from.name : (getFullPath(from) + from.name);
        // The item keeps its own name and lands inside the target folder, or directly under "/"
        // when the target is the root.
        String toPath = getRootId().equals(to.id) ? "/" + from.name : (getFullPath(to) + to.name + "/" + from.name);

        try {
            dropboxApi.move(fromName, toPath);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }

    @Override
    public final void renameItem(FileEntry item, String newName) throws CloudException {
        String currentPath = getFullPath(item) + item.name;
        // A rename is a move within the same parent folder, with only the last name changed.
        String newPath = getFullPath(item) + newName;

        try {
            dropboxApi.move(
                    currentPath, newPath);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }

    @Override
    public final String downloadFile(FileEntry item, File localFile) throws CloudException {
        FileOutputStream outstream = null;
        try {
            String currentPath = getFullPath(item) + item.name;
            // The current revision is read first with a separate metadata request, and the file is
            // then fetched at exactly that revision.
            String rev = getRevision(item);
            outstream = new FileOutputStream(localFile);

            // Download progress events use the item's real id, unlike uploads, which use the name.
            com.dropbox.client2.ProgressListener listener = new TransferProgressListener(item.id, item.name, item.size);
            DropboxAPI.DropboxFileInfo existingEntry = dropboxApi.getFile(
                    currentPath, rev, outstream, listener);

            IOUtils.closeQuietly(outstream);
            // The MIME type reported by the server is returned so the caller can decide how to
            // open the local copy.
            return existingEntry.getMimeType();
        } catch (DropboxException e) {
            IOUtils.closeQuietly(outstream);
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new CloudException(e);
        }
    }

    @Override
    public final void restoreItem(FileEntry item) throws CloudException {

    }

    @Override
    public final String getItemUrl(FileEntry item) throws CloudException {
        String path = getFullPath(item) + item.name;

        try {
            // Creates a Dropbox shared link for the item; its URL is returned and failures become
            // CloudException.
            DropboxAPI.DropboxLink link = dropboxApi.share(path);
            return link.url;
        } catch (DropboxException e) {
            e.printStackTrace();
            throw CloudException.fromDropboxException(e);
        }
    }
}
