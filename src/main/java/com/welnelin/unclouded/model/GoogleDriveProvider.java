package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.DriveImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.task.ProgressEvent2;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.StreamCopier;
import com.f.c.r;
import com.f.c.v;
import com.google.a.a.a.a.m;
import com.google.a.a.d.u;
import com.google.a.a.d.w;
import com.google.a.a.g.o;
import com.google.a.a.g.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage backend for Google Drive. It authenticates either through the device account chooser
 * (request code 1) or through a browser OAuth flow (request code 239812), then reads account and
 * file data from the Drive service.
 */
public class GoogleDriveProvider extends StorageModel implements FolderLoadCallback, com.google.a.a.a.a.h {

    private static String driveKey;
    private static String driveSecret;
    private static String redirectUri;
    /**
     * One shared HTTP transport and one JSON factory are used by every credential and service this
     * class builds.
     */
    private static final u transport = com.google.a.a.b.a.a.a_2.a();
    private static final com.google.a.a.e.c_2 jsonFactory = new com.google.a.a.e.a.a_2();
    private static final List<String> scopes = Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.metadata.readonly", "https://www.googleapis.com/auth/drive.readonly"});
    /**
     * Account loads run on this single thread, so two loads never overlap and they finish in the
     * order they were started.
     */
    private static final Executor executor3 = Executors.newSingleThreadExecutor();
    // File types for which no remote thumbnail is requested
    private static int[] thumbnailTypes = {FileTypes.AUDIO, FileTypes.ARCHIVE, FileTypes.APK, FileTypes.TEXT,
            FileTypes.FOLDER, FileTypes.CODE, FileTypes.BINARY};
    protected FolderLoadCallback fallbackProvider;
    private com.google.a.a.c.a.a.b_2 authFlow;
    private com.google.a.a.c.a.a.f pendingCredential;
    private com.google.a.a.c.b.a.b.a.a_2 accountManager;
    private com.google.a.b.a.a_2 driveService;
    private com.google.a.a.c.a.a.e credential;
    public String accessToken;

    /**
     * A null account leaves driveService unset, so any call that reaches the service must wait
     * until bindFragment and onActivityResult have built it.
     */
    public GoogleDriveProvider(final StorageInfo account) {
        super(account);
        final Context context = App.context;
        final Collection scopeList = GoogleDriveProvider.scopes;
        // Fails at once if the scope list is empty, because an empty oauth2 scope string would be
        // useless.
        x.a(scopeList != null && scopeList.iterator().hasNext());
        final String joinedScopes = String.valueOf(o.a().a(scopeList));
        final String scope = joinedScopes.length() != 0 ? "oauth2: ".concat(joinedScopes) : new String("oauth2: ");
        this.accountManager = new com.google.a.a.c.b.a.b.a.a_2(context, scope);
        if (account != null) {
            this.accountManager.a(account.email);
            final int playServices = com.google.android.gms.common.e.a(App.context);
            // The same Play Services check appears in bindFragment. Results 0 and 2 use the device
            // account manager. Any other result restores the OAuth token saved as JSON in
            // accessKey.
            if (playServices != 0 && playServices != 2) {
                try {
                    final JSONObject jsonObject = new JSONObject(account.accessKey);
                    final com.google.a.a.c.a.a.f tokenResponse = new com.google.a.a.c.a.a.f();
                    tokenResponse.a = GoogleDriveProvider.jsonFactory;
                    tokenResponse.e(jsonObject.optString("accessToken"));
                    // optLong returns 0 when the key is missing, so a record saved without
                    // expiresIn is treated as carrying an expiry of zero seconds.
                    tokenResponse.b(Long.valueOf(jsonObject.optLong("expiresIn")));
                    tokenResponse.idToken = com.google.a.a.f.a.a.a.a.c_2.a(jsonObject.optString("idToken"));
                    tokenResponse.g(jsonObject.optString("refreshToken"));
                    tokenResponse.h(jsonObject.optString("scope"));
                    tokenResponse.f(jsonObject.optString("tokenType"));
                    // Passing this as the refresh listener means every refreshed token is written
                    // back to the account through a(m).
                    this.credential = new com.google.a.a.c.a.a.e.a_2().b(GoogleDriveProvider.jsonFactory).b(GoogleDriveProvider.transport).a(getDriveKey(), getDriveSecret()).b(this).a().b(tokenResponse);
                    this.driveService = new com.google.a.b.a.a_2.b_2(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, this.credential).a();
                    this.accessToken = this.credential.a();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                this.driveService = buildDriveService(this.accountManager);
            }
        }
    }

    /**
     * The three getters below prefer the static override when it is set and otherwise read the
     * bundled string resource on every call.
     */
    private static String getRedirectUri() {
        if (GoogleDriveProvider.redirectUri != null) {
            return GoogleDriveProvider.redirectUri;
        }
        return App.context.getString(R.string.driveRedirect);
    }

    private static String getDriveSecret() {
        if (GoogleDriveProvider.driveSecret != null) {
            return GoogleDriveProvider.driveSecret;
        }
        return App.context.getString(R.string.driveSecret);
    }

    private static String getDriveKey() {
        if (GoogleDriveProvider.driveKey != null) {
            return GoogleDriveProvider.driveKey;
        }
        return App.context.getString(R.string.driveKey);
    }

    /**
     * Builds a second transport and JSON factory instead of using the shared statics, and sets the
     * application name.
     */
    private static com.google.a.b.a.a_2 buildDriveService(final com.google.a.a.c.b.a.b.a.a_2 httpRequestInitializer) {
        return new com.google.a.b.a.a_2.b_2(com.google.a.a.b.a.a.a_2.a(), new com.google.a.a.e.a.a_2(), httpRequestInitializer).g(App.context.getString(R.string.build_app_name)).a();
    }

    /**
     * Request codes 1 and 4 come from bindFragment, 2 from startLogin, and 239812 from the browser
     * login activity. Other codes are ignored.
     */
    @Override
    public final void onActivityResult(final int n, final int resultCode, final Intent intent) {
        switch (n) {
            case 1: {
                // -1 is Activity.RESULT_OK. A cancelled chooser or missing extras reports a failed
                // load to the listener.
                if (resultCode == -1 && intent != null && intent.getExtras() != null) {
                    final String stringExtra = intent.getStringExtra("authAccount");
                    if (stringExtra != null) {
                        this.accountManager.a(stringExtra);
                        this.driveService = buildDriveService(this.accountManager);
                        this.loadAccountAsync((FolderLoadCallback) this);
                    }
                    // When the result has extras but no account name, nothing is reported and the
                    // listener is left waiting.
                    break;
                }
                if (this.listener != null) {
                    this.listener.onItemsLoaded(null, false, this, null);
                }
                break;
            }
            case 2: {
                if (resultCode == -1) {
                    this.loadAccountAsync((FolderLoadCallback) this);
                    break;
                }
                if (this.listener != null) {
                    this.listener.onItemsLoaded(null, false, this, null);
                    break;
                }
                // Nobody is listening for the outcome, so the user is told directly.
                Toast.makeText(App.getInstance().currentActivity, "Not...", 0).show();
                break;
            }
            case 4: {
                this.bindFragment(this.getFragment(), this.listener);
                break;
            }
            case 239812: {
                // intent is not checked for null here, unlike case 1.
                if (resultCode == -1 && intent.hasExtra("code")) {
                    final String code = intent.getStringExtra("code");
                    // Exchanging the code for a token needs network access, so it runs on a new
                    // thread and never on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                final GoogleDriveProvider provider = GoogleDriveProvider.this;
                                final com.google.a.a.a.a.a_2 flow = GoogleDriveProvider.this.authFlow;
                                final String authCode = code;
                                // The exchange must use the same redirect URI that was sent in the
                                // authorization URL built in bindFragment.
                                provider.pendingCredential = new com.google.a.a.c.a.a.d_2(flow.a, flow.b, flow.c, "", "", authCode, "").c(flow.d).c(flow.g).c(flow.h_2).e(GoogleDriveProvider.getRedirectUri()).c();
                                GoogleDriveProvider.this.credential = new com.google.a.a.c.a.a.e.a_2().b(GoogleDriveProvider.jsonFactory).b(GoogleDriveProvider.transport).a(GoogleDriveProvider.getDriveKey(), GoogleDriveProvider.getDriveSecret()).b(GoogleDriveProvider.this).a().b(GoogleDriveProvider.this.pendingCredential);
                                // These StringBuilders are built and then dropped, so nothing is
                                // logged.
                                new StringBuilder("Credential account id: ").append(GoogleDriveProvider.this.credential.g);
                                StorageModel.getLogTag();
                                new StringBuilder("Credential account user: ").append(GoogleDriveProvider.this.credential.h);
                                StorageModel.getLogTag();
                                // The service is rebuilt only after the new credential exists, so
                                // loadAccountAsync sees the signed-in service.
                                GoogleDriveProvider.this.driveService = new com.google.a.b.a.a_2.b_2(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, GoogleDriveProvider.this.credential).a();
                                GoogleDriveProvider.this.loadAccountAsync((FolderLoadCallback) GoogleDriveProvider.this);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                if (GoogleDriveProvider.this.listener != null) {
                                    // The failure is delivered on this worker thread and not
                                    // posted to the main handler.
                                    GoogleDriveProvider.this.listener.onItemsLoaded(CloudException.fromIOException(ex), false, GoogleDriveProvider.this, null);
                                }
                            }
                        }
                    }).start();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts sign-in. With Play Services result 0 or 2 it shows the account chooser. Otherwise it
     * opens the OAuth URL in DriveLoginActivity.
     */
    @Override
    public final void bindFragment(final Fragment fragment, final FileLoadCallback listener) {
        this.listener = listener;
        this.setFragment(fragment);
        final int playServices = com.google.android.gms.common.e.a(App.context);
        if (playServices == 0 || playServices == 2) {
            try {
                // Set before the external activity opens, probably so the app does not treat the
                // switch as leaving the app.
                App.getInstance().inBackground = true;
                if (fragment != null) {
                    // Launching from the fragment sends the result to the fragment's
                    // onActivityResult.
                    fragment.startActivityForResult(this.accountManager.a(), 1);
                    return;
                }
                ((Activity) App.getInstance().currentActivity).startActivityForResult(this.accountManager.a(), 1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Any failure to launch the chooser is reported as a missing account, whatever the
                // real cause.
                Toast.makeText(App.getInstance().currentActivity, "No Google account on your device.", 0).show();
            }
            return;
        }
        final com.google.a.a.c.a.a.b_2.a_2 flowBuilder = new com.google.a.a.c.a.a.b_2.a_2(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, getDriveKey(), getDriveSecret(), GoogleDriveProvider.scopes);
        // offline access asks for a refresh token, and the auto prompt avoids asking for consent
        // again when it was already given.
        flowBuilder.p = "offline";
        flowBuilder.o = "auto";
        // authFlow is kept because the 239812 result needs it to exchange the code.
        this.authFlow = flowBuilder.a();
        final com.google.a.a.c.a.a.b_2 flow = this.authFlow;
        final com.google.a.a.c.a.a.c_2 urlBuilder = new com.google.a.a.c.a.a.c_2(flow.f, flow.e_3, "", flow.h_2);
        urlBuilder.accessType = flow.j;
        urlBuilder.approvalPrompt = flow.i;
        final String url = urlBuilder.e(getRedirectUri()).e();
        final Intent intent = new Intent(App.getInstance().currentActivity, DriveLoginActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_redirect", getRedirectUri());
        if (fragment != null) {
            fragment.startActivityForResult(intent, 239812);
            return;
        }
        ((Activity) App.getInstance().currentActivity).startActivityForResult(intent, 239812);
    }

    /**
     * Only a non-null account together with a null error counts as success. Success is stored in
     * the database before the listener hears of it. With no listener, the callback saved by a
     * session-expired retry receives the result instead.
     */
    @Override
    public final void onFolderLoaded(final CloudException ex, final StorageInfo storageInfo) {
        if (this.listener != null) {
            final boolean b = storageInfo != null && ex == null;
            if (b) {
                StorageDbManager.getInstance().login(storageInfo);
            }
            this.listener.onItemsLoaded(ex, b, this, storageInfo);
            return;
        }
        if (this.fallbackProvider != null) {
            this.fallbackProvider.onFolderLoaded(ex, storageInfo);
        }
    }

    @Override
    public final String getRootId() {
        return "root";
    }

    @Override
    public final String getAccountId() {
        return "Google Drive";
    }

    @Override
    public final void loadAccountAsync(final FolderLoadCallback callback) {
        // The account is fetched off the main thread, and the result or error is posted back to
        // the main thread.
        GoogleDriveProvider.executor3.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    final StorageInfo fetchAccount = GoogleDriveProvider.this.fetchAccount();
                    App.getMainHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFolderLoaded(null, fetchAccount);
                        }
                    });
                }
                catch (SessionExpiredException ex) {
                    // Saved so that onFolderLoaded can pass the result to this callback after
                    // re-login.
                    GoogleDriveProvider.this.fallbackProvider = callback;
                    try {
                        GoogleDriveProvider.this.startLogin(ex);
                    }
                    catch (Exception e) {
                        // If the login screen cannot start from this background thread, it is
                        // tried again once on the main thread after 250 ms, and only if a fragment
                        // has been attached since.
                        App.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (GoogleDriveProvider.this.fragmentAttached) {
                                    GoogleDriveProvider.this.fragmentAttached = false;
                                    GoogleDriveProvider.this.startLogin(ex);
                                }
                            }
                        }, 250L);
                    }
                }
                catch (CloudException ex2) {
                    App.getMainHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFolderLoaded(ex2, null);
                        }
                    });
                    ex2.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes a blocking network call. It records the email on the account manager, and a non-null
     * pendingCredential is saved into accessKey once and then cleared.
     */
    @Override
    public final StorageInfo fetchAccount() throws CloudException {
        try {
            final com.google.a.b.a.a_2 service = this.driveService;
            final com.google.a.b.a.a.a_2 about = service.new a_3().a().b();
            this.accountManager.a(about.user.emailAddress);
            final StorageInfo account = new StorageInfo();
            account.type = 0;
            if (about.user.emailAddress != null) {
                account.userId = account.type + "_" + about.user.emailAddress;
            }
            else {
                // Without an email, a timestamp is appended, so the id changes on every fetch.
                account.userId = account.type + "_" + about.name + System.currentTimeMillis();
            }
            account.username = about.name;
            account.email = about.user.emailAddress;
            account.quotaTotal = about.quotaBytesTotal;
            account.quotaUsed = about.quotaBytesUsedAggregate;
            if (this.pendingCredential != null) {
                account.accessKey = tokenToJson(this.pendingCredential);
                this.pendingCredential = null;
            }
            final List<FileSizeEntry> list = new LinkedList<FileSizeEntry>();
            for (final com.google.a.b.a.a.a_2.f f : about.quotaBytesByService) {
                long n2 = f.bytesUsed;
                // Drive can report 0 bytes for its own service entry. The total usedBytes figure
                // is used instead.
                if ("drive".equalsIgnoreCase(f.serviceName) && n2 == 0L) {
                    n2 = about.quotaBytesUsed;
                }
                list.add(new FileSizeEntry(f.serviceName, n2));
            }
            // The per-service sizes are stored as JSON, which getTotalSize reads back.
            account.quotaByService = new com.google.gson.Gson().toJson(list);
            if (account.userId == null) {
                account.userId = account.username;
            }
            return account;
        }
        catch (IOException ex) {
            throw CloudException.fromIOException(ex);
        }
    }

    /**
     * Request code 2 sends the result to case 2 of onActivityResult. The fallback path assumes
     * getContext() is an Activity.
     */
    private void startLogin(final SessionExpiredException ex) {
        App.getInstance().inBackground = true;
        if (this.getFragment() != null) {
            this.getFragment().startActivityForResult(ex.intent, 2);
            return;
        }
        ((Activity) getContext()).startActivityForResult(ex.intent, 2);
    }

    /**
     * Serializes a generic token response without idToken. It returns null if JSON building fails.
     */
    private static String credentialToJson(final m tokenResponse) {
        String string = null;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", tokenResponse.accessToken);
            jsonObject.put("expiresIn", tokenResponse.expiresInSeconds);
            jsonObject.put("refreshToken", tokenResponse.refreshToken);
            jsonObject.put("scope", tokenResponse.scope);
            jsonObject.put("tokenType", tokenResponse.tokenType);
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return string;
        }
    }

    /**
     * Uses the same keys that the constructor reads back, plus idToken.
     */
    private static String tokenToJson(final com.google.a.a.c.a.a.f f) {
        String string = null;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", f.accessToken);
            jsonObject.put("expiresIn", f.expiresInSeconds);
            jsonObject.put("idToken", f.idToken);
            jsonObject.put("refreshToken", f.refreshToken);
            jsonObject.put("scope", f.scope);
            jsonObject.put("tokenType", f.tokenType);
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return string;
        }
    }

    @Override
    public final void refresh() {
    }

    /**
     * A token that is not numeric is treated as no token, which starts the change feed from the
     * beginning.
     */
    @Override
    protected final SyncPage fetchPage(final StorageInfo storageInfo, final String s) throws CloudException {
        String nextSyncToken = null;
        boolean hasMore = false;
        final List<FileEntry> list = new LinkedList<FileEntry>();
        final List<String> list2 = new LinkedList<String>();
        Long startChangeId;
        if (s != null) {
            try {
                startChangeId = Long.parseLong(s);
            }
            catch (Exception ex) {
                startChangeId = null;
            }
        }
        else {
            startChangeId = null;
        }
        final long lastSyncTs = storageInfo.lastSyncTs;
        try {
            // A full sync (1) is done unless there was an earlier sync timestamp and a valid
            // change id. Only an incremental sync asks for deleted entries.
            final int fullSync = lastSyncTs != 0L && startChangeId != null ? 0 : 1;
            final com.google.a.b.a.a_2 service = this.driveService;
            final com.google.a.b.a.a_2.c_2.a_3 request = service.new c_2().a();
            request.includeDeleted = fullSync == 0;
            request.maxResults = 1000;
            request.includeSubscribed = false;
            if (startChangeId != null) {
                request.startChangeId = startChangeId;
            }
            final com.google.a.b.a.a.c_2 changes = request.b();
            for (final com.google.a.b.a.a.b_2 change : changes.items) {
                final com.google.a.b.a.a.d_2 file = change.file;
                // Deleted changes are sent as ids only. A deletion without a fileId is dropped.
                if (change.deleted != null && change.deleted) {
                    if (change.fileId != null) {
                        list2.add(change.fileId);
                    }
                    continue;
                }
                if (file != null) {
                    final FileEntry entry = toFileEntry(file);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
            }
            // On the last page, the next token is largestChangeId + 1, so for example 500 becomes
            // "501" and change 500 is not fetched again. Otherwise the page token is passed back
            // and hasMore is set.
            if (TextUtils.isEmpty(changes.nextPageToken)) {
                if (changes.largestChangeId != null) {
                    nextSyncToken = "" + (changes.largestChangeId + 1L);
                }
            }
            else {
                nextSyncToken = changes.nextPageToken;
                hasMore = true;
            }
            return new SyncPage(list2, list, nextSyncToken, hasMore);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    /**
     * Returns null for a parentless file that the user does not own, and for trashed items the
     * user does not own. A parentless file the user owns goes under "root". Only the first parent
     * is used.
     */
    private static FileEntry toFileEntry(final com.google.a.b.a.a.d_2 f) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.id = f.id;
        com.google.a.b.a.a.f parent;
        if (f.parents != null && f.parents.size() > 0) {
            parent = f.parents.get(0);
        }
        else {
            if (!isOwnedByUser(f)) {
                return null;
            }
            parent = new com.google.a.b.a.a.f();
            parent.isRoot = true;
        }
        if (parent.isRoot) {
            fileEntry.path = "root";
        }
        else {
            fileEntry.path = parent.id;
        }
        // The timestamp is converted from milliseconds to seconds, for example 1500000000123
        // becomes 1500000000. A missing date gives 0.
        fileEntry.timestamp = f.modifiedDate == null ? 0L : f.modifiedDate.a / 1000L;
        fileEntry.isFolder = f.mimeType.equals("application/vnd.google-apps.folder");
        fileEntry.size = f.quotaBytesUsed;
        fileEntry.name = f.title;
        fileEntry.sortOrder = 0;
        // Explicit trashing is checked first, so it takes priority over the trashed label when
        // choosing sortOrder.
        if (f.explicitlyTrashed != null && f.explicitlyTrashed) {
            fileEntry.sortOrder = FileEntry.kindFolder;
        }
        else if (f.labels != null && f.labels.trashed != null && f.labels.trashed) {
            fileEntry.sortOrder = FileEntry.kindLink;
        }
        if (fileEntry.sortOrder > 0 && !isOwnedByUser(f)) {
            fileEntry = null;
        }
        else if (fileEntry.isFolder) {
            fileEntry.fileType = FileTypes.FOLDER;
        }
        else {
            fileEntry.fileType = FileTypes.fromMimeType(fileEntry, f.mimeType);
        }
        return fileEntry;
    }

    /**
     * True only if some owner entry is marked as the authenticated user. A null file or null
     * owners gives false.
     */
    private static boolean isOwnedByUser(final com.google.a.b.a.a.d_2 f) {
        boolean b2;
        if (f == null) {
            b2 = false;
        }
        else {
            final List<com.google.a.b.a.a.i> owners = f.owners;
            b2 = false;
            if (owners != null) {
                for (final com.google.a.b.a.a.i owner : owners) {
                    if (owner != null && owner.isAuthenticatedUser != null && owner.isAuthenticatedUser) {
                        return true;
                    }
                }
            }
        }
        return b2;
    }

    /**
     * A remote thumbnail is loaded only for a non-null entry whose type is not in thumbnailTypes,
     * and only when b is true or the entry is an image. Every other case shows the type icon.
     */
    @Override
    public final void loadThumbnail(final FileEntry fileEntry, final int n, final int n2, final int n3, final ImageView imageView, final boolean b, final ImageView.ScaleType scaleType) {
        // The entry is set as the view tag before the async loader is queued.
        imageView.setTag(fileEntry);
        int n4;
        if (fileEntry != null) {
            n4 = 1;
            final int[] thumbnailTypes = GoogleDriveProvider.thumbnailTypes;
            for (int length = thumbnailTypes.length, i = 0; i < length; ++i) {
                if (thumbnailTypes[i] == fileEntry.fileType) {
                    n4 = 0;
                    break;
                }
            }
        }
        else {
            n4 = 0;
        }
        if (n4 != 0 && (b || fileEntry.fileType == FileTypes.IMAGE)) {
            ChrisImageLoader.enqueue(new DriveImageLoader(this.credential, this.account, this.accountManager, this.driveService, fileEntry, imageView, n2, n3, n, scaleType, null, null));
        }
        else {
            imageView.setColorFilter(App.getThemeColor(imageView.getContext(), R.attr.item_icon_color));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A null fileEntry reaches this line and throws a NullPointerException.
            imageView.setImageResource(FileTypes.getTypeIcon(fileEntry.fileType));
        }
    }

    /**
     * The token is looked up only once and then cached. The OAuth credential is preferred, and the
     * account manager is asked only when there is no credential token. On failure it returns
     * whatever is cached, which may be null.
     */
    private String getAccessToken() {
        if (TextUtils.isEmpty(this.accessToken)) {
            if (this.credential == null || TextUtils.isEmpty(this.credential.a())) {
                try {
                    this.accessToken = this.accountManager.b();
                    return this.accessToken;
                }
                catch (com.google.android.gms.auth.a_2 ex2) {
                    ex2.printStackTrace();
                    return this.accessToken;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return this.accessToken;
                }
            }
            this.accessToken = this.credential.a();
        }
        return this.accessToken;
    }

    @Override
    public final void loadImage(final FileEntry fileEntry, final ImageView imageView, final com.f.c.e imageCallback, final ProgressListener progressListener) {
        final int n = App.context.getResources().getDisplayMetrics().widthPixels;
        final int n2 = App.context.getResources().getDisplayMetrics().heightPixels;
        // The icon size is capped at 720 px or the shorter screen side, whichever is smaller.
        final int min = Math.min(720, Math.min(n, n2));
        if (fileEntry.fileType == FileTypes.VIDEO || fileEntry.fileType == FileTypes.IMAGE) {
            ChrisImageLoader.enqueue(new DriveImageLoader(this.credential, this.account, this.accountManager, this.driveService, fileEntry, imageView, n, n2, 0, ImageView.ScaleType.FIT_CENTER, imageCallback, progressListener));
            return;
        }
        final v load = r.a(App.context).a(FileTypes.getTypeIcon(fileEntry.fileType)).a(min, min);
        final com.f.c.u.a_2 requestData = load.b;
        // Centering inside cannot be combined with a center crop already set on the same request,
        // so this mirrors the library's own check.
        if (requestData.e) {
            throw new IllegalStateException("Center inside can not be used after calling centerCrop");
        }
        requestData.f = true;
        load.a(imageView, imageCallback);
    }

    @Override
    public final void deleteItem(final FileEntry fileEntry) {
        this.openLinkAndOpen(fileEntry);
    }

    @Override
    protected final void openLocal(final FileEntry fileEntry) {
        this.openDownload(fileEntry);
    }

    @Override
    public final HttpRequest getLink(final FileEntry fileEntry) throws CloudException {
        try {
            final com.google.a.b.a.a.d_2 b = this.driveService.d().b(fileEntry.id).b();
            String s;
            String s2;
            // Chromium builds open in the browser, so they use the web links. Other builds use the
            // direct download URL first.
            if (App.isChromium) {
                s = b.alternateLink;
                s2 = b.webContentLink;
            }
            else {
                s = b.downloadUrl;
                s2 = b.alternateLink;
            }
            if (this.getAccessToken() != null) {
                if (s != null) {
                    // Appending with "&" assumes the URL already has a query string.
                    s = s + "&access_token=" + this.getAccessToken();
                }
                if (s2 != null) {
                    s2 = s2 + "&access_token=" + this.getAccessToken();
                }
            }
            return new HttpRequest(s, s2, b.mimeType);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final int getServiceType() {
        return 0;
    }

    @Override
    public final void createFolder2(final FileEntry fileEntry) throws CloudException {
        try {
            this.driveService.d().a(fileEntry.id).b();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final FileEntry findChild(final FileEntry fileEntry, final String title) throws CloudException {
        final com.google.a.b.a.a.d_2 d = new com.google.a.b.a.a.d_2();
        d.title = title;
        d.mimeType = "application/vnd.google-apps.folder";
        final com.google.a.b.a.a.f[] parents = new com.google.a.b.a.a.f[1];
        final com.google.a.b.a.a.f a = new com.google.a.b.a.a.f();
        a.id = fileEntry.id;
        parents[0] = a;
        d.parents = Arrays.asList(parents);
        try {
            return toFileEntry(this.driveService.d().a(d).b());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final FileEntry uploadItem(final String title, final long c, final String mimeType, final Uri uri, final FileEntry fileEntry) throws CloudException {
        final com.google.a.b.a.a.d_2 d = new com.google.a.b.a.a.d_2();
        d.title = title;
        d.mimeType = mimeType;
        final com.google.a.b.a.a.f[] parents = new com.google.a.b.a.a.f[1];
        final com.google.a.b.a.a.f a = new com.google.a.b.a.a.f();
        a.id = fileEntry.id;
        parents[0] = a;
        d.parents = Arrays.asList(parents);
        InputStream openInputStream = null;
        try {
            openInputStream = App.context.getContentResolver().openInputStream(uri);
            final w content2 = new w(mimeType, openInputStream);
            // A length of 0 or less leaves the content length unset. The upload progress listener
            // reports only when the length is greater than 1.
            if (c > 0L) {
                content2.c = c;
            }
            final com.google.a.b.a.a_2.d_2.d_3 insert = this.driveService.d().a(d, content2);
            insert.d.f = new UploadProgressListener(title, title, c);
            final com.google.a.b.a.a.d_2 b = insert.b();
            // The stream is closed on both success and IOException. Any other exception leaves it
            // open.
            IOUtils.closeQuietly(openInputStream);
            return toFileEntry(b);
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(openInputStream);
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void syncItem(final FileEntry fileEntry, final FileEntry fileEntry2) throws CloudException {
        try {
            final com.google.a.b.a.a.d_2 b = this.driveService.d().b(fileEntry.id).b();
            final com.google.a.b.a.a.f[] parents = new com.google.a.b.a.a.f[1];
            final com.google.a.b.a.a.f a = new com.google.a.b.a.a.f();
            a.id = fileEntry2.id;
            parents[0] = a;
            b.parents = Arrays.asList(parents);
            this.driveService.d().a(fileEntry.id, b).b();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void renameItem(final FileEntry fileEntry, final String title) throws CloudException {
        try {
            final com.google.a.b.a.a.d_2 b = this.driveService.d().b(fileEntry.id).b();
            b.title = title;
            this.driveService.d().a(fileEntry.id, b).b();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final String downloadFile2(final FileEntry fileEntry, final File file) throws CloudException {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            final com.google.a.b.a.a.d_2 b = this.driveService.d().b(fileEntry.id).b();
            String s;
            if (b.downloadUrl != null && b.downloadUrl.length() > 0) {
                // The GET goes through the service's request factory, so the credential's
                // authorization is applied.
                final com.google.a.a.d.r response = this.driveService.b.a("GET", new com.google.a.a.d.g(b.downloadUrl), null).a();
                inputStream = response.b();
                fileOutputStream = new FileOutputStream(file);
                // The written file is only complete if the copy returns without error. A failure
                // leaves a partial file.
                StreamCopier.copy(inputStream, fileOutputStream, new DownloadProgressListener(fileEntry.id, fileEntry.name, fileEntry.size), fileEntry.size);
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
                // Returns the response's a field. It is null when the file has no download URL,
                // which is the case for native Drive documents.
                s = response.a;
            }
            else {
                s = null;
            }
            return s;
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final String getItemUrl(final FileEntry fileEntry) throws CloudException {
        try {
            final com.google.a.b.a.a.d_2 b = this.driveService.d().b(fileEntry.id).b();
            String defaultOpenWithLink;
            // Links are tried in this order: open-with, web content, alternate, download. If none
            // exist, a CloudException is thrown.
            if (b.defaultOpenWithLink != null) {
                defaultOpenWithLink = b.defaultOpenWithLink;
            }
            else if (b.webContentLink != null) {
                defaultOpenWithLink = b.webContentLink;
            }
            else if (b.alternateLink != null) {
                defaultOpenWithLink = b.alternateLink;
            }
            else {
                if (b.downloadUrl == null) {
                    throw new CloudException((Throwable) null);
                }
                defaultOpenWithLink = b.downloadUrl;
            }
            return defaultOpenWithLink;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void refreshItem(final FileEntry fileEntry) throws CloudException {
        try {
            this.driveService.d().c(fileEntry.id).b();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void connect() throws CloudException {
        try {
            this.driveService.d().a().b();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final boolean isAuthenticated() {
        return true;
    }

    @Override
    public final boolean canWrite() {
        return false;
    }

    @Override
    public final boolean supportsThumbnails() {
        return false;
    }

    @Override
    protected final boolean needsFullSync(final StorageInfo storageInfo) {
        return true;
    }

    @Override
    public final List<FileEntry> listFolder(final String s) throws CloudException {
        try {
            final List<FileEntry> list = new LinkedList<FileEntry>();
            // s is quoted without escaping, so an id containing a quote would break the query.
            final String query = "'" + s + "' in parents";
            final com.google.a.b.a.a_2.d_2.e request = this.driveService.d().b();
            request.q = query;
            // Only the first page of results is read, and nextPageToken is not followed.
            for (final com.google.a.b.a.a.d_2 d : ((com.google.a.b.a.a.e) request.b()).items) {
                if (d != null) {
                    final FileEntry entry = toFileEntry(d);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
            }
            return list;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    protected final boolean shouldSyncFolders() {
        return false;
    }

    @Override
    protected final boolean hasPendingDeletes(final StorageInfo storageInfo) {
        return false;
    }

    @Override
    protected final List<FileEntry> getPendingItems() throws CloudException {
        return null;
    }

    @Override
    protected final boolean needsRootSync(final StorageInfo storageInfo) {
        return false;
    }

    @Override
    protected final String getSyncToken() throws CloudException {
        return null;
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
    protected final boolean hasMoreChanges() {
        return true;
    }

    /**
     * The Drive entry from the stored per-service JSON is preferred. Without it, the total used
     * quota is returned.
     */
    @Override
    protected final long getTotalSize(final StorageInfo info) {
        if (info.quotaByService != null) {
            final List<FileSizeEntry> list = new com.google.gson.Gson().fromJson(info.quotaByService, new com.google.gson.reflect.TypeToken<List<FileSizeEntry>>() {}.getType());
            for (final FileSizeEntry fileSizeEntry : list) {
                if ("drive".equalsIgnoreCase(fileSizeEntry.name)) {
                    return fileSizeEntry.bytes;
                }
            }
            return info.quotaUsed;
        }
        return info.quotaUsed;
    }

    @Override
    public final boolean isShared() {
        return false;
    }

    /**
     * The credential refresh callback. It saves the new token and a time-stamped note to the
     * database. It does nothing when there is no account.
     */
    @Override
    public final void a(final m tokenResponse) throws IOException {
        if (this.account != null) {
            if (tokenResponse instanceof com.google.a.a.c.a.a.f) {
                this.account.accessKey = tokenToJson((com.google.a.a.c.a.a.f) tokenResponse);
            }
            else {
                this.account.accessKey = credentialToJson(tokenResponse);
            }
            final long currentTimeMillis = System.currentTimeMillis();
            final DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
            this.account.accessSecret = "Refresh at " + dateTimeInstance.format(new Date(currentTimeMillis));
            StorageDbManager.getInstance().saveAccount(this.account, (SQLiteDatabase) null);
        }
    }

    /**
     * Sends upload progress events on the App.getEventBus() bus.
     */
    final class UploadProgressListener implements com.google.a.a.c.d.c_2
    {
        private String displayName;
        private long totalBytes;
        private final String title;

        public UploadProgressListener(final String title, final String displayName, final long totalBytes) {
            this.displayName = displayName;
            this.totalBytes = totalBytes;
            this.title = title;
        }

        @Override
        public final void a(final com.google.a.a.c.d.b_2 uploader) throws IOException {
            if (uploader.a == com.google.a.a.c.d.b_2.a_2.MEDIA_IN_PROGRESS && this.totalBytes > 1L) {
                final de.greenrobot.event.EventBus eventBus = App.getEventBus();
                // Checks that the upload has a content length before progress is computed from it.
                x.a(uploader.a(), "Cannot call getProgress() if the specified AbstractInputStreamContent has no content length. Use  getNumBytesUploaded() to denote progress instead.");
                // Progress is the fraction of bytes uploaded, for example 250 of 1000 gives 0.25.
                // A zero total gives 0.
                final double progress = uploader.b() == 0L ? 0.0 : (double) uploader.h / uploader.b();
                eventBus.post(new ProgressEvent2(progress, this.title, this.displayName, this.totalBytes, 0L));
            }
        }
    }

    final class DownloadProgressListener implements StreamCopier.ProgressListener2
    {
        private String fileName;
        private long totalBytes;
        private final String title;

        public DownloadProgressListener(final String title, final String fileName, final long totalBytes) {
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.title = title;
        }

        @Override
        public final void onProgress(final long n, final long n2) {
            // n2 = 0 makes the fraction NaN or infinite, because floating-point division does not
            // throw.
            App.getEventBus().post(new ProgressEvent2((double) n / n2, this.title, this.fileName, this.totalBytes, n));
        }
    }
}
