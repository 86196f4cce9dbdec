/*
 * Connects the app's storage model to a Google Drive account through the Drive API client,
 * covering sign-in, account and quota lookup, change and folder listing, conversion of Drive files
 * into FileEntry records, and file operations. Sign-in takes one of two paths, chosen by the Play
 * services status: the device account chooser (request code 1) or a web authorization-code flow in
 * DriveLoginActivity (request code 239812). Both paths end in onActivityResult, which rebuilds
 * driveService and calls loadAccountAsync. That method runs fetchAccount on a single-thread
 * executor and posts the result to onFolderLoaded, which records the login and tells the bound
 * listener. Every remote call goes through the shared driveService field, so a provider can only
 * talk to Drive after the constructor or a sign-in has set it. Token refreshes come back through
 * onTokenResponse, which writes them into the account's accessKey JSON.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnelin.boxlibrary.util.Hosts;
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
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.StreamCopier;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements FolderLoadCallback so it can pass itself to loadAccountAsync after a
 * sign-in. It implements CredentialRefreshListener so token refreshes done by the Drive client are
 * saved to the account.
 */
public class GoogleDriveProvider extends StorageModel implements FolderLoadCallback, com.google.api.client.auth.oauth2.CredentialRefreshListener {

    /**
     * These three static values are read only through their getters; while a value is null, its
     * getter reads the matching string resource instead.
     */
    private static String driveKey;
    private static String driveSecret;
    private static String redirectUri;
    /**
     * The token-based credential and its Drive service share this transport and JSON factory;
     * buildDriveService creates its own instead.
     */
    private static final HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
    private static final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();
    /**
     * The same scope list is requested by the account-chooser credential and by the web
     * authorization flow.
     */
    private static final List<String> scopes = Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.metadata.readonly", "https://www.googleapis.com/auth/drive.readonly"});
    /**
     * A single worker thread runs account loads one at a time, in the order they are submitted.
     */
    private static final Executor accountExecutor = Executors.newSingleThreadExecutor();
    // File types for which no remote thumbnail is requested
    private static int[] thumbnailTypes = {FileTypes.typeAudio, FileTypes.typeArchive, FileTypes.typeApplication, FileTypes.typeText,
            FileTypes.typeFolder, FileTypes.typeSourceCode, FileTypes.typeOther};
    /**
     * Set when fetchAccount reports an expired session; onFolderLoaded forwards to it only while
     * no listener is bound.
     */
    protected FolderLoadCallback pendingCallback;
    /**
     * Built by bindFragment on the web sign-in path and used in onActivityResult to exchange the
     * returned code, so bindFragment must run before that result arrives.
     */
    private com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow authFlow;
    /**
     * Holds the token response from the code exchange until the next fetchAccount copies it into
     * the account's accessKey and clears it, so only the first account fetch after a web sign-in
     * stores it.
     */
    private com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse pendingCredential;
    /**
     * Device-account credential: it backs driveService on the chooser path, supplies getToken in
     * getAccessToken and is handed to DriveImageLoader.
     */
    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential accountManager;
    /**
     * Null until the constructor or a sign-in builds it; every remote method dereferences it.
     */
    private com.google.api.services.drive.Drive driveService;
    /**
     * Only the restored-token and web sign-in paths set this, so on the chooser path it stays null
     * and getAccessToken falls back to accountManager.
     */
    private com.google.api.client.googleapis.auth.oauth2.GoogleCredential credential;
    /**
     * Cached token that getLink appends to links; getAccessToken fills it on first use.
     */
    public String accessToken;

    /**
     * With a null account only accountManager is prepared, and the provider waits for bindFragment
     * to sign in. With an account, the Play services status decides which kind of credential is
     * restored.
     */
    public GoogleDriveProvider(final StorageInfo account) {
        super(account);
        this.accountManager = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(App.context, GoogleDriveProvider.scopes);
        if (account != null) {
            this.accountManager.setSelectedAccountName(account.email);
            final int playServices = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.context);
            // bindFragment uses the same status test, so a saved account is restored with the same
            // kind of credential it was created with: status 0 or 2 uses the chooser credential,
            // any other status the saved token JSON.
            if (playServices != 0 && playServices != 2) {
                try {
                    // accessKey must hold the JSON written by tokenToJson or credentialToJson.
                    // Missing keys yield empty values, and a non-JSON string throws JSONException,
                    // which leaves credential and driveService null.
                    final JSONObject jsonObject = new JSONObject(account.accessKey);
                    final com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse tokenResponse = new com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse();
                    tokenResponse.setFactory(GoogleDriveProvider.jsonFactory);
                    tokenResponse.setAccessToken(jsonObject.optString("accessToken"));
                    // setFromTokenResponse turns this seconds value into an expiry counted from
                    // the moment of restoring.
                    tokenResponse.setExpiresInSeconds(Long.valueOf(jsonObject.optLong("expiresIn")));
                    tokenResponse.setIdToken(jsonObject.optString("idToken"));
                    tokenResponse.setRefreshToken(jsonObject.optString("refreshToken"));
                    tokenResponse.setScope(jsonObject.optString("scope"));
                    tokenResponse.setTokenType(jsonObject.optString("tokenType"));
                    // Passing this as the refresh listener means every refreshed token is written
                    // back to the account through onTokenResponse.
                    this.credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential.Builder().setJsonFactory(GoogleDriveProvider.jsonFactory).setTransport(GoogleDriveProvider.transport).setClientSecrets(getDriveKey(), getDriveSecret()).addRefreshListener(this).setTokenServerEncodedUrl(Hosts.url(GoogleOAuthConstants.TOKEN_SERVER_URL)).build().setFromTokenResponse(tokenResponse);
                    // The credential acts as the request initializer, so every Drive request
                    // carries the access token and the client can refresh it when the server
                    // rejects it.
                    this.driveService = new com.google.api.services.drive.Drive.Builder(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, this.credential).setRootUrl(Hosts.url(com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
                    // Caching the token here lets getAccessToken and getLink skip the network.
                    this.accessToken = this.credential.getAccessToken();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On this path the account credential obtains tokens itself for each request, so
                // nothing is restored from accessKey.
                this.driveService = buildDriveService(this.accountManager);
            }
        }
    }

    /**
     * The value must equal the redirect URI of the authorization URL, because the code exchange in
     * onActivityResult sends it again.
     */
    private static String getRedirectUri() {
        if (GoogleDriveProvider.redirectUri != null) {
            return GoogleDriveProvider.redirectUri;
        }
        return App.context.getString(R.string.driveRedirect);
    }

    /**
     * Client secret used by both the credential builders and the authorization flow.
     */
    private static String getDriveSecret() {
        if (GoogleDriveProvider.driveSecret != null) {
            return GoogleDriveProvider.driveSecret;
        }
        return App.context.getString(R.string.driveSecret);
    }

    /**
     * Client id used together with getDriveSecret wherever the secrets are set.
     */
    private static String getDriveKey() {
        if (GoogleDriveProvider.driveKey != null) {
            return GoogleDriveProvider.driveKey;
        }
        return App.context.getString(R.string.driveKey);
    }

    /**
     * Builds a service on a fresh transport and JSON factory, sets the application name from
     * resources, and lets the given account credential authorize each request.
     */
    private static com.google.api.services.drive.Drive buildDriveService(final com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential httpRequestInitializer) {
        return new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), httpRequestInitializer).setApplicationName(App.context.getString(R.string.build_app_name)).setRootUrl(Hosts.url(com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request codes: 1 is the account chooser from bindFragment, 2 the recovery intent from
        // startLogin, 4 a rebind request, and 239812 the DriveLoginActivity page from
        // bindFragment.
        switch (requestCode) {
            case 1: {
                // A cancelled chooser or missing extras reports a failed load to the listener.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                    // "authAccount" is the account manager's extra for the chosen account name.
                    final String stringExtra = intent.getStringExtra("authAccount");
                    // A result without a name ends here without notifying the listener.
                    if (stringExtra != null) {
                        this.accountManager.setSelectedAccountName(stringExtra);
                        this.driveService = buildDriveService(this.accountManager);
                        // Passing this as the callback routes the result through onFolderLoaded to
                        // the bound listener.
                        this.loadAccountAsync(this);
                    }
                    break;
                }
                if (this.listener != null) {
                    this.listener.onItemsLoaded(null, false, this, null);
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // The user approved the recovery intent, so the account load is retried with
                    // this as the callback rather than with pendingCallback.
                    this.loadAccountAsync(this);
                    break;
                }
                if (this.listener != null) {
                    this.listener.onItemsLoaded(null, false, this, null);
                    break;
                }
                // With no listener bound, a cancelled recovery is only shown as a short toast on
                // the current activity.
                Toast.makeText(App.getInstance().currentActivity, "Not...", Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                // Re-runs sign-in from the start with the current fragment and listener.
                this.bindFragment(this.getFragment(), this.listener);
                break;
            }
            case 239812: {
                // A cancelled page or a result without a "code" extra ends here, and no listener
                // is told.
                if (resultCode == Activity.RESULT_OK && intent.hasExtra("code")) {
                    final String code = intent.getStringExtra("code");
                    // The code exchange is network I/O, so it runs on a new thread; the failure
                    // callback below therefore runs on that thread, not on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // The code is traded for tokens; the response is kept in
                                // pendingCredential so fetchAccount can save it with the account.
                                GoogleDriveProvider.this.pendingCredential = GoogleDriveProvider.this.authFlow.newTokenRequest(code).setRedirectUri(GoogleDriveProvider.getRedirectUri()).execute();
                                // Built the same way as in the constructor, with this provider
                                // registered as refresh listener.
                                GoogleDriveProvider.this.credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential.Builder().setJsonFactory(GoogleDriveProvider.jsonFactory).setTransport(GoogleDriveProvider.transport).setClientSecrets(GoogleDriveProvider.getDriveKey(), GoogleDriveProvider.getDriveSecret()).addRefreshListener(GoogleDriveProvider.this).setTokenServerEncodedUrl(Hosts.url(GoogleOAuthConstants.TOKEN_SERVER_URL)).build().setFromTokenResponse(GoogleDriveProvider.this.pendingCredential);
                                GoogleDriveProvider.this.driveService = new com.google.api.services.drive.Drive.Builder(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, GoogleDriveProvider.this.credential).setRootUrl(Hosts.url(com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
                                // Field order matters: driveService must hold the new credential
                                // before fetchAccount runs on the executor.
                                GoogleDriveProvider.this.loadAccountAsync(GoogleDriveProvider.this);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                if (GoogleDriveProvider.this.listener != null) {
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

    @Override
    public final void bindFragment(final Fragment fragment, final FileLoadCallback listener) {
        // The listener is stored first because every sign-in path later reports through it.
        this.listener = listener;
        this.setFragment(fragment);
        // Status 0 or 2 uses the device account chooser; any other status uses the web
        // authorization-code flow.
        final int playServices = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.context);
        if (playServices == 0 || playServices == 2) {
            try {
                // The app's inBackground flag is raised before another activity is opened.
                App.getInstance().inBackground = true;
                if (fragment != null) {
                    // When a fragment is bound it receives the result, otherwise the current
                    // activity does; either way it arrives in onActivityResult with code 1.
                    fragment.startActivityForResult(this.accountManager.newChooseAccountIntent(), 1);
                    return;
                }
                App.getInstance().currentActivity.startActivityForResult(this.accountManager.newChooseAccountIntent(), 1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(App.getInstance().currentActivity, "No Google account on your device.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        final com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow.Builder flowBuilder = new com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow.Builder(GoogleDriveProvider.transport, GoogleDriveProvider.jsonFactory, getDriveKey(), getDriveSecret(), GoogleDriveProvider.scopes);
        // Offline access asks the token server for a refresh token, which the credential needs to
        // renew access later.
        flowBuilder.setAccessType("offline");
        flowBuilder.setApprovalPrompt("auto");
        // Token and authorization endpoints both pass through Hosts.url.
        flowBuilder.setTokenServerUrl(new com.google.api.client.http.GenericUrl(Hosts.url(GoogleOAuthConstants.TOKEN_SERVER_URL)));
        flowBuilder.setAuthorizationServerEncodedUrl(Hosts.url(GoogleOAuthConstants.AUTHORIZATION_SERVER_URL));
        this.authFlow = flowBuilder.build();
        // The authorization URL carries the redirect URI that getRedirectUri returns, and the code
        // exchange repeats the same value.
        final String url = this.authFlow.newAuthorizationUrl().setRedirectUri(getRedirectUri()).build();
        final Intent intent = new Intent(App.getInstance().currentActivity, DriveLoginActivity.class);
        // DriveLoginActivity receives the URL to open and the redirect to watch for; its result
        // returns with code 239812 and a "code" extra.
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_redirect", getRedirectUri());
        if (fragment != null) {
            fragment.startActivityForResult(intent, 239812);
            return;
        }
        App.getInstance().currentActivity.startActivityForResult(intent, 239812);
    }

    @Override
    public final void onFolderLoaded(final CloudException ex, final StorageInfo storageInfo) {
        if (this.listener != null) {
            final boolean b = storageInfo != null && ex == null;
            if (b) {
                // The login is recorded before the listener hears of it, so the listener sees the
                // saved account.
                StorageDbManager.getInstance().login(storageInfo);
            }
            this.listener.onItemsLoaded(ex, b, this, storageInfo);
            return;
        }
        if (this.pendingCallback != null) {
            this.pendingCallback.onFolderLoaded(ex, storageInfo);
        }
    }

    @Override
    public final String getRootId() {
        // Drive's alias for the top folder; toFileEntry gives the same path to items whose parent
        // is the root.
        return "root";
    }

    @Override
    public final String getAccountId() {
        // A fixed label, the same for every Drive account.
        return "Google Drive";
    }

    @Override
    public final void loadAccountAsync(final FolderLoadCallback callback) {
        GoogleDriveProvider.accountExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Blocking network call, so it stays on the executor thread.
                    final StorageInfo fetchAccount = GoogleDriveProvider.this.fetchAccount();
                    App.getMainHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFolderLoaded(null, fetchAccount);
                        }
                    });
                }
                catch (SessionExpiredException ex) {
                    // Stored so the result of the retried load after login can still reach this
                    // caller through onFolderLoaded.
                    GoogleDriveProvider.this.pendingCallback = callback;
                    try {
                        // startLogin is first tried from the executor thread.
                        GoogleDriveProvider.this.startLogin(ex);
                    }
                    catch (Exception e) {
                        // If launching fails, a single retry runs on the main thread after 250 ms,
                        // and only when fragmentAttached is true. Clearing the flag keeps one
                        // attach from starting more than one retry.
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
                    // Any other cloud error reaches the callback with a null account.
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

    @Override
    public final StorageInfo fetchAccount() throws CloudException {
        try {
            final com.google.api.services.drive.model.About about = this.driveService.about().get().execute();
            // Selecting the reported email keeps getToken and the image loader on the same account
            // that answered.
            this.accountManager.setSelectedAccountName(about.getUser().getEmailAddress());
            final StorageInfo account = new StorageInfo();
            account.type = 0;
            if (about.getUser().getEmailAddress() != null) {
                // userId joins the type and the email, giving "0_" followed by the email, so the
                // same Drive user maps to the same id.
                account.userId = account.type + "_" + about.getUser().getEmailAddress();
            }
            else {
                // Without an email the id takes the name plus the current time in milliseconds, so
                // every fetch produces a different id.
                account.userId = account.type + "_" + about.getName() + System.currentTimeMillis();
            }
            account.username = about.getName();
            account.email = about.getUser().getEmailAddress();
            account.quotaTotal = about.getQuotaBytesTotal();
            // Used space is the aggregate across services; getTotalSize later prefers the
            // Drive-only figure.
            account.quotaUsed = about.getQuotaBytesUsedAggregate();
            // Only the first fetch after a web sign-in carries new tokens; clearing the field
            // keeps later fetches from writing them again.
            if (this.pendingCredential != null) {
                account.accessKey = tokenToJson(this.pendingCredential);
                this.pendingCredential = null;
            }
            final List<FileSizeEntry> list = new LinkedList<FileSizeEntry>();
            for (final com.google.api.services.drive.model.About.QuotaBytesByService f : about.getQuotaBytesByService()) {
                long bytesUsed = f.getBytesUsed();
                // A Drive entry that reports 0 bytes takes the account's overall used bytes
                // instead; for example, drive 0 with a 5000-byte total becomes a drive entry of
                // 5000.
                if ("drive".equalsIgnoreCase(f.getServiceName()) && bytesUsed == 0L) {
                    bytesUsed = about.getQuotaBytesUsed();
                }
                list.add(new FileSizeEntry(f.getServiceName(), bytesUsed));
            }
            // Stored as JSON so getTotalSize can read it back with Gson.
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
     * The exception's intent is launched with code 2, so onActivityResult retries the load when
     * the user approves. Without a fragment the context is cast to Activity; a failing cast throws
     * into the retry path of loadAccountAsync.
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
     * Writes the same keys as tokenToJson except idToken, for a plain TokenResponse from a
     * refresh. On a JSON error it returns null, which then becomes the stored accessKey.
     */
    private static String credentialToJson(final TokenResponse tokenResponse) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", tokenResponse.getAccessToken());
            jsonObject.put("expiresIn", tokenResponse.getExpiresInSeconds());
            jsonObject.put("refreshToken", tokenResponse.getRefreshToken());
            jsonObject.put("scope", tokenResponse.getScope());
            jsonObject.put("tokenType", tokenResponse.getTokenType());
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Produces the accessKey JSON that the constructor reads back, key for key. On a JSON error it
     * returns null.
     */
    private static String tokenToJson(final com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse f) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", f.getAccessToken());
            jsonObject.put("expiresIn", f.getExpiresInSeconds());
            jsonObject.put("idToken", f.getIdToken());
            jsonObject.put("refreshToken", f.getRefreshToken());
            jsonObject.put("scope", f.getScope());
            jsonObject.put("tokenType", f.getTokenType());
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public final void refresh() {
    }

    @Override
    protected final SyncPage fetchPage(final StorageInfo storageInfo, final String cursor) throws CloudException {
        String nextSyncToken = null;
        boolean hasMore = false;
        final List<FileEntry> list = new LinkedList<FileEntry>();
        final List<String> deletedIds = new LinkedList<String>();
        Long startChangeId;
        if (cursor != null) {
            try {
                startChangeId = Long.parseLong(cursor);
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
            // Incremental mode (0) needs both an earlier sync time and a numeric cursor. A full
            // listing (1) leaves out deleted entries, because nothing is stored yet that they
            // could remove.
            final int fullSync = lastSyncTs != 0L && startChangeId != null ? 0 : 1;
            final com.google.api.services.drive.Drive.Changes.List request = this.driveService.changes().list();
            request.setIncludeDeleted(fullSync == 0);
            // At most 1000 changes are returned per request.
            request.setMaxResults(1000);
            request.setIncludeSubscribed(false);
            if (startChangeId != null) {
                request.setStartChangeId(startChangeId);
            }
            final com.google.api.services.drive.model.ChangeList changes = request.execute();
            for (final com.google.api.services.drive.model.Change change : changes.getItems()) {
                final com.google.api.services.drive.model.File file = change.getFile();
                // getDeleted is a Boolean, so a null counts as not deleted; for a deletion only
                // the file id is kept.
                if (change.getDeleted() != null && change.getDeleted()) {
                    if (change.getFileId() != null) {
                        deletedIds.add(change.getFileId());
                    }
                    continue;
                }
                if (file != null) {
                    // toFileEntry returns null for items it rejects, and those are dropped from
                    // the page.
                    final FileEntry entry = toFileEntry(file);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
            }
            // On the last page the next cursor is one past the largest change id; for example, a
            // largest id of 4210 gives "4211", so the next sync starts after the last change seen.
            if (TextUtils.isEmpty(changes.getNextPageToken())) {
                if (changes.getLargestChangeId() != null) {
                    nextSyncToken = "" + (changes.getLargestChangeId() + 1L);
                }
            }
            else {
                // When more pages remain, the page token is returned as the cursor and hasMore is
                // set.
                nextSyncToken = changes.getNextPageToken();
                hasMore = true;
            }
            return new SyncPage(deletedIds, list, nextSyncToken, hasMore);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    /**
     * Converts one Drive file into a FileEntry, or null when the file has no parent and is not
     * owned by the user, or is in the trash and not owned by the user.
     */
    private static FileEntry toFileEntry(final com.google.api.services.drive.model.File f) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.id = f.getId();
        com.google.api.services.drive.model.ParentReference parent;
        // Only the first parent is used, so a file with several parents appears under one folder.
        if (f.getParents() != null && f.getParents().size() > 0) {
            parent = f.getParents().get(0);
        }
        else {
            // A parentless file owned by the user is placed under the root; one owned by someone
            // else is rejected.
            if (!isOwnedByUser(f)) {
                return null;
            }
            parent = new com.google.api.services.drive.model.ParentReference();
            parent.setIsRoot(true);
        }
        if (parent.getIsRoot()) {
            // Root children get the path "root" to match getRootId; other items store their
            // parent's id.
            fileEntry.path = "root";
        }
        else {
            fileEntry.path = parent.getId();
        }
        // Drive's milliseconds become seconds; 1,500,000 ms gives 1500. A missing date gives 0.
        fileEntry.timestamp = f.getModifiedDate() == null ? 0L : f.getModifiedDate().getValue() / 1000L;
        // Folders are recognised only by Drive's folder MIME type.
        fileEntry.isFolder = f.getMimeType().equals("application/vnd.google-apps.folder");
        // Size comes from the quota bytes the file uses.
        fileEntry.size = f.getQuotaBytesUsed();
        fileEntry.name = f.getTitle();
        fileEntry.sortOrder = 0;
        // sortOrder records trash state, and an explicit trash takes precedence over a trashed
        // label.
        if (f.getExplicitlyTrashed() != null && f.getExplicitlyTrashed()) {
            fileEntry.sortOrder = FileEntry.trashedExplicitly;
        }
        else if (f.getLabels() != null && f.getLabels().getTrashed() != null && f.getLabels().getTrashed()) {
            fileEntry.sortOrder = FileEntry.trashedByLabel;
        }
        // Trashed items are kept only when the user owns them.
        if (fileEntry.sortOrder > 0 && !isOwnedByUser(f)) {
            fileEntry = null;
        }
        else if (fileEntry.isFolder) {
            fileEntry.fileType = FileTypes.typeFolder;
        }
        else {
            fileEntry.fileType = FileTypes.getFileType(fileEntry, f.getMimeType());
        }
        return fileEntry;
    }

    /**
     * Returns true as soon as any owner is marked as the authenticated user. A null file, a null
     * owner list or owners without that mark give false.
     */
    private static boolean isOwnedByUser(final com.google.api.services.drive.model.File f) {
        boolean owned;
        if (f == null) {
            owned = false;
        }
        else {
            final List<com.google.api.services.drive.model.User> owners = f.getOwners();
            owned = false;
            if (owners != null) {
                for (final com.google.api.services.drive.model.User owner : owners) {
                    if (owner != null && owner.getIsAuthenticatedUser() != null && owner.getIsAuthenticatedUser()) {
                        return true;
                    }
                }
            }
        }
        return owned;
    }

    /**
     * A remote thumbnail is loaded only for a non-null entry whose type is not in thumbnailTypes,
     * and only when previewNonImages is true or the entry is an image. Every other case shows the
     * type icon.
     */
    @Override
    public final void loadThumbnail(final FileEntry fileEntry, final int placeholderRes, final int width, final int height, final ImageView imageView, final boolean previewNonImages, final ImageView.ScaleType scaleType) {
        // The tag is set before either branch runs, so the view's tag always names the latest
        // request, even when only an icon is shown.
        imageView.setTag(fileEntry);
        int hasPreview;
        if (fileEntry != null) {
            hasPreview = 1;
            final int[] thumbnailTypes = GoogleDriveProvider.thumbnailTypes;
            for (int length = thumbnailTypes.length, i = 0; i < length; ++i) {
                if (thumbnailTypes[i] == fileEntry.fileType) {
                    hasPreview = 0;
                    break;
                }
            }
        }
        else {
            hasPreview = 0;
        }
        // For example, an image loads remotely even when previewNonImages is false, while a video
        // in that case shows its type icon.
        if (hasPreview != 0 && (previewNonImages || fileEntry.fileType == FileTypes.typeImage)) {
            // Both the token credential, which can be null, and the account credential are passed,
            // so the loader has whichever one is set.
            ChrisImageLoader.enqueue(new DriveImageLoader(this.credential, this.account, this.accountManager, this.driveService, fileEntry, imageView, width, height, placeholderRes, scaleType, null, null));
        }
        else {
            // The icon is tinted with the theme's item icon colour and shown unscaled inside the
            // view.
            imageView.setColorFilter(App.getThemeColor(imageView.getContext(), R.attr.item_icon_color));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A null fileEntry shows the icon of other files.
            imageView.setImageResource(FileTypes.getTypeIcon(fileEntry == null ? FileTypes.typeOther : fileEntry.fileType));
        }
    }

    /**
     * Looks in three places in order: the cached field, the token credential, then a blocking
     * getToken on the device account. A getToken failure returns whatever is cached.
     */
    private String getAccessToken() {
        if (TextUtils.isEmpty(this.accessToken)) {
            if (this.credential == null || TextUtils.isEmpty(this.credential.getAccessToken())) {
                try {
                    // Blocking network call, so callers must stay off the main thread.
                    this.accessToken = this.accountManager.getToken();
                    return this.accessToken;
                }
                catch (com.google.android.gms.auth.GoogleAuthException ex2) {
                    ex2.printStackTrace();
                    return this.accessToken;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return this.accessToken;
                }
            }
            this.accessToken = this.credential.getAccessToken();
        }
        return this.accessToken;
    }

    @Override
    public final void loadImage(final FileEntry fileEntry, final ImageView imageView, final com.squareup.picasso.Callback imageCallback, final ProgressListener progressListener) {
        // The full screen size is the target for images and videos.
        final int width = App.context.getResources().getDisplayMetrics().widthPixels;
        final int height = App.context.getResources().getDisplayMetrics().heightPixels;
        // The icon edge is the shorter screen side capped at 720; 1080x1920 gives 720, and 480x800
        // gives 480.
        final int min = Math.min(720, Math.min(width, height));
        // Images and videos go to DriveImageLoader at screen size with no placeholder and
        // FIT_CENTER, passing the callback and progress listener through.
        if (fileEntry.fileType == FileTypes.typeVideo || fileEntry.fileType == FileTypes.typeImage) {
            ChrisImageLoader.enqueue(new DriveImageLoader(this.credential, this.account, this.accountManager, this.driveService, fileEntry, imageView, width, height, 0, ImageView.ScaleType.FIT_CENTER, imageCallback, progressListener));
            return;
        }
        // Any other type shows its type icon through Picasso in a square of min pixels.
        final RequestCreator load = Picasso.with(App.context).load(FileTypes.getTypeIcon(fileEntry.fileType)).resize(min, min);
        load.centerInside();
        load.into(imageView, imageCallback);
    }

    @Override
    public final void streamItem(final FileEntry fileEntry) {
        // Delegates to the inherited openLinkAndOpen.
        this.openLinkAndOpen(fileEntry);
    }

    @Override
    protected final void openAsText(final FileEntry fileEntry) {
        // Text is opened by downloading it with the inherited openDownload.
        this.openDownload(fileEntry);
    }

    @Override
    public final HttpRequest getLink(final FileEntry fileEntry) throws CloudException {
        try {
            final com.google.api.services.drive.model.File file = this.driveService.files().get(fileEntry.id).execute();
            String url;
            String webUrl;
            if (App.isChromium) {
                url = file.getAlternateLink();
                webUrl = file.getWebContentLink();
            }
            else {
                url = file.getDownloadUrl();
                webUrl = file.getAlternateLink();
            }
            // When a token is available, it is appended as an access_token parameter to each
            // non-null link.
            if (this.getAccessToken() != null) {
                if (url != null) {
                    url = url + "&access_token=" + this.getAccessToken();
                }
                if (webUrl != null) {
                    webUrl = webUrl + "&access_token=" + this.getAccessToken();
                }
            }
            // The MIME type is passed along so the caller can choose how to open the link.
            return new HttpRequest(url, webUrl, file.getMimeType());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final int getServiceType() {
        // Returns 0, the same value fetchAccount stores in account.type.
        return 0;
    }

    @Override
    public final void deleteItem(final FileEntry fileEntry) throws CloudException {
        try {
            this.driveService.files().delete(fileEntry.id).execute();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final FileEntry createFolder(final FileEntry fileEntry, final String title) throws CloudException {
        final com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
        folder.setTitle(title);
        folder.setMimeType("application/vnd.google-apps.folder");
        final com.google.api.services.drive.model.ParentReference[] parents = new com.google.api.services.drive.model.ParentReference[1];
        final com.google.api.services.drive.model.ParentReference parent = new com.google.api.services.drive.model.ParentReference();
        parent.setId(fileEntry.id);
        parents[0] = parent;
        folder.setParents(Arrays.asList(parents));
        try {
            return toFileEntry(this.driveService.files().insert(folder).execute());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final FileEntry uploadItem(final String title, final long size, final String mimeType, final Uri uri, final FileEntry fileEntry) throws CloudException {
        final com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setTitle(title);
        metadata.setMimeType(mimeType);
        final com.google.api.services.drive.model.ParentReference[] parents = new com.google.api.services.drive.model.ParentReference[1];
        final com.google.api.services.drive.model.ParentReference parent = new com.google.api.services.drive.model.ParentReference();
        parent.setId(fileEntry.id);
        parents[0] = parent;
        metadata.setParents(Arrays.asList(parents));
        InputStream openInputStream = null;
        try {
            openInputStream = App.context.getContentResolver().openInputStream(uri);
            final InputStreamContent content = new InputStreamContent(mimeType, openInputStream);
            // The length is set only for a positive size; otherwise the upload goes ahead with an
            // unknown length.
            if (size > 0L) {
                content.setLength(size);
            }
            final com.google.api.services.drive.Drive.Files.Insert insert = this.driveService.files().insert(metadata, content);
            // The title serves as both the event title and the display name.
            insert.getMediaHttpUploader().setProgressListener(new UploadProgressListener(title, title, size));
            final com.google.api.services.drive.model.File uploaded = insert.execute();
            // The stream is closed on both the success path and the failure path.
            IOUtils.closeQuietly(openInputStream);
            return toFileEntry(uploaded);
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(openInputStream);
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void moveItem(final FileEntry fileEntry, final FileEntry target) throws CloudException {
        try {
            final com.google.api.services.drive.model.File file = this.driveService.files().get(fileEntry.id).execute();
            final com.google.api.services.drive.model.ParentReference[] parents = new com.google.api.services.drive.model.ParentReference[1];
            final com.google.api.services.drive.model.ParentReference parent = new com.google.api.services.drive.model.ParentReference();
            parent.setId(target.id);
            parents[0] = parent;
            file.setParents(Arrays.asList(parents));
            this.driveService.files().update(fileEntry.id, file).execute();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void renameItem(final FileEntry fileEntry, final String title) throws CloudException {
        try {
            final com.google.api.services.drive.model.File file = this.driveService.files().get(fileEntry.id).execute();
            file.setTitle(title);
            this.driveService.files().update(fileEntry.id, file).execute();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final String downloadFile(final FileEntry fileEntry, final File file) throws CloudException {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            final com.google.api.services.drive.model.File driveFile = this.driveService.files().get(fileEntry.id).execute();
            String contentType;
            if (driveFile.getDownloadUrl() != null && driveFile.getDownloadUrl().length() > 0) {
                final com.google.api.client.http.HttpResponse response = this.driveService.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(driveFile.getDownloadUrl())).execute();
                inputStream = response.getContent();
                fileOutputStream = new FileOutputStream(file);
                // Progress events use the file id as title and the entry's size as the total, so
                // that size must be set for the fractions to mean anything.
                StreamCopier.copy(inputStream, fileOutputStream, new DownloadProgressListener(fileEntry.id, fileEntry.name, fileEntry.size), fileEntry.size);
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
                // Returns the response's content type. It is null when the file has no download URL,
                // which is the case for native Drive documents.
                contentType = response.getContentType();
            }
            else {
                contentType = null;
            }
            return contentType;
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
            final com.google.api.services.drive.model.File file = this.driveService.files().get(fileEntry.id).execute();
            String link;
            if (file.getDefaultOpenWithLink() != null) {
                link = file.getDefaultOpenWithLink();
            }
            else if (file.getWebContentLink() != null) {
                link = file.getWebContentLink();
            }
            else if (file.getAlternateLink() != null) {
                link = file.getAlternateLink();
            }
            else {
                if (file.getDownloadUrl() == null) {
                    throw new CloudException((Throwable) null);
                }
                link = file.getDownloadUrl();
            }
            return link;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void restoreItem(final FileEntry fileEntry) throws CloudException {
        try {
            this.driveService.files().untrash(fileEntry.id).execute();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw CloudException.fromIOException(ex);
        }
    }

    @Override
    public final void emptyTrash() throws CloudException {
        try {
            this.driveService.files().emptyTrash().execute();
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
    public final List<FileEntry> listFolder(final String folderId) throws CloudException {
        try {
            final List<FileEntry> list = new LinkedList<FileEntry>();
            // folderId is quoted without escaping, so an id containing a quote would break the
            // query.
            final String query = "'" + folderId + "' in parents";
            final com.google.api.services.drive.Drive.Files.List request = this.driveService.files().list();
            request.setQ(query);
            // Every page is read, following nextPageToken.
            com.google.api.services.drive.model.FileList page;
            do {
                page = request.execute();
                for (final com.google.api.services.drive.model.File file : page.getItems()) {
                    if (file != null) {
                        final FileEntry entry = toFileEntry(file);
                        if (entry != null) {
                            list.add(entry);
                        }
                    }
                }
                // The token is set before the loop test, so the next execute requests the
                // following page; an empty token ends the loop.
                request.setPageToken(page.getNextPageToken());
            } while (!TextUtils.isEmpty(page.getNextPageToken()));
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

    @Override
    public final void onTokenResponse(final Credential credential, final TokenResponse tokenResponse) throws IOException {
        if (this.account != null) {
            // A refresh answer carries no refresh token; the credential keeps the one in use.
            tokenResponse.setRefreshToken(credential.getRefreshToken());
            // A Google token response keeps the id token; a plain response is stored without it.
            if (tokenResponse instanceof com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse) {
                this.account.accessKey = tokenToJson((com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse) tokenResponse);
            }
            else {
                this.account.accessKey = credentialToJson(tokenResponse);
            }
            final long currentTimeMillis = System.currentTimeMillis();
            final DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
            // accessSecret holds a readable refresh time in the device's default date format.
            this.account.accessSecret = "Refresh at " + dateTimeInstance.format(new Date(currentTimeMillis));
            StorageDbManager.getInstance().saveAccount(this.account, (SQLiteDatabase) null);
        }
    }

    /**
     * A failed refresh changes nothing: the saved token stays as it is.
     */
    @Override
    public final void onTokenErrorResponse(final Credential credential, final TokenErrorResponse tokenErrorResponse) throws IOException {
    }

    /**
     * Sends upload progress events on the App.getEventBus() bus.
     */
    final class UploadProgressListener implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
    {
        /**
         * Display name sent with each event.
         */
        private String displayName;
        /**
         * Total passed in from uploadItem; progress is reported only while it exceeds 1.
         */
        private long totalBytes;
        /**
         * Title sent with each event.
         */
        private final String title;

        public UploadProgressListener(final String title, final String displayName, final long totalBytes) {
            this.displayName = displayName;
            this.totalBytes = totalBytes;
            this.title = title;
        }

        @Override
        public final void progressChanged(final com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
            if (uploader.getUploadState() == com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS && this.totalBytes > 1L) {
                final de.greenrobot.event.EventBus eventBus = App.getEventBus();
                // Checks that the upload has a content length before progress is computed from it.
                // Progress is the fraction of bytes uploaded, for example 250 of 1000 gives 0.25.
                // A zero total gives 0.
                final double progress = uploader.getProgress();
                eventBus.post(new TransferProgressEvent(progress, this.title, this.displayName, this.totalBytes, 0L));
            }
        }
    }

    /**
     * Reports download progress from StreamCopier on App.getEventBus(), one event per callback.
     */
    final class DownloadProgressListener implements StreamCopier.ProgressListener2
    {
        /**
         * Display name sent with each event.
         */
        private String fileName;
        /**
         * Total from downloadFile, sent unchanged with every event.
         */
        private long totalBytes;
        /**
         * In downloadFile this is the file id.
         */
        private final String title;

        public DownloadProgressListener(final String title, final String fileName, final long totalBytes) {
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.title = title;
        }

        @Override
        public final void onProgress(final long bytesRead, final long bytesTotal) {
            // bytesTotal = 0 makes the fraction NaN or infinite, because floating-point division
            // does not throw.
            App.getEventBus().post(new TransferProgressEvent((double) bytesRead / bytesTotal, this.title, this.fileName, this.totalBytes, bytesRead));
        }
    }
}
