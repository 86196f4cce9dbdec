/*
 * Connects the storage model to the Live Connect client, both for signing in and for file
 * operations. The constructor restores a saved session so an existing account works without a new
 * login. bindFragment starts an interactive login, and its callbacks build a new client, fetch the
 * account and report to the listener. File operations send requests keyed by item ids through
 * connectClient and turn LiveOperationException into CloudException. Listings and account fetches
 * record the root folder id in account.accessSecret, and the sync hooks at the end return fixed
 * values.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressInputStream;
import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.LocalFileNotFoundException;
import com.welnelin.unclouded.auth.ProviderException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.LiveImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.json.JsonWrapper;
import com.welnelin.unclouded.model.response.ApiModel;
import com.welnelin.unclouded.model.response.ErrorResponse;
import com.welnelin.unclouded.model.response.ItemResponse;
import com.welnelin.unclouded.model.response.UserResponse;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.MoveRequest;
import com.microsoft.live.OverwriteOption;
import com.microsoft.live.PostRequest;
import com.microsoft.live.PutRequest;
import com.microsoft.live.JsonEntity;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveSessionHolder;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveSessionSerializer;
import com.microsoft.live.LiveConnectUtils;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage provider backed by the Live Connect client. It receives auth status callbacks as
 * LiveAuthListener and session property changes as PropertyChangeListener, and persists the
 * session into account.accessKey whenever either fires.
 */
public class OneDriveProvider extends StorageModel implements LiveAuthListener, PropertyChangeListener {

	/**
	 * Used by every remote call. It stays null when the provider is built with a null account,
	 * until onAuthComplete reports CONNECTED.
	 */
	private LiveConnectClient connectClient;
	/**
	 * Cleared by bindFragment and set on CONNECTED, so auth errors that arrive after a successful
	 * sign-in are not reported to the listener.
	 */
	private boolean signedIn;
	/**
	 * Permission scopes that bindFragment asks for at login.
	 */
	public static List<String> SCOPES = Arrays.asList("wl.basic", "wl.signin", "wl.offline_access", "wl.skydrive", "wl.skydrive_update");

	/**
	 * A null account builds no client. Otherwise the current activity is preferred over c as the
	 * context, the session is restored from accessKey, and the provider listens on that session so
	 * that later token changes get saved.
	 */
	public OneDriveProvider(Context c, StorageInfo account) {
		super(account);
		if (account != null) {
			String clientId = App.context.getString(R.string.oneDriveKey);
			Context activity = App.getInstance().currentActivity != null ? App.getInstance().currentActivity : c;
			LiveSessionHolder authClient = new LiveSessionHolder(activity, clientId);
			LiveSessionSerializer.restore(authClient.getSession(), account.accessKey);
			authClient.getSession().addPropertyChangeListener(this);
			connectClient = new LiveConnectClient(authClient.getSession());
		}
	}

	/**
	 * Returns null and stores nothing when there is no account. Otherwise it serializes the
	 * session into accessKey, saves the account and returns the session it was given.
	 */
	private LiveConnectSession saveSession(LiveConnectSession session) {
		if (account == null) {
			session = null;
		} else {
			account.accessKey = LiveSessionSerializer.serialize(session);
			StorageDbManager.getInstance().saveAccount(account, null);
		}
		return session;
	}

	@Override
	public final void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		// Only callbacks whose user state is this provider are handled, which matches the user
		// state that bindFragment passes to login.
		if (userState == this && status == LiveStatus.CONNECTED) {
			connectClient = new LiveConnectClient(session);
			signedIn = true;
			// The account is loaded in the background. Its callback runs init first, then, if an
			// account came back, logs it in, takes it as the current account and saves the new
			// session before telling the listener.
			loadAccountAsync(new FolderLoadCallback() {
				@Override
				public final void onFolderLoaded(CloudException e, StorageInfo info) {
					init();

					if (info != null) {
						StorageDbManager.getInstance().login(info);
						account = info;
						saveSession(connectClient.getSession());
						connectClient.getSession().addPropertyChangeListener(OneDriveProvider.this);
					}

					if (listener != null) {
						// Success is reported only when account info was returned, and any load
						// error is passed on as it is.
						listener.onItemsLoaded(e, info != null, OneDriveProvider.this, info);
					}
				}
			});

			connectClient.getSession().addPropertyChangeListener(this);
		} else if (userState == this && status != LiveStatus.CONNECTED) {
			// A status other than CONNECTED is reported as a failure with no exception.
			if (listener != null) {
				listener.onItemsLoaded(null, false, this, null);
			}
		}
	}

	@Override
	public final void onAuthError(LiveAuthException exception, Object userState) {
		// An error is passed on only for this provider's own login, and only while no sign-in has
		// succeeded since the last bindFragment.
		if (this == userState) {
			if (listener != null && !signedIn) {
				listener.onItemsLoaded(CloudException.fromLiveAuthException(exception), false, this, null);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		saveSession(connectClient.getSession());
	}

	@Override
	public final void bindFragment(Fragment f, FileLoadCallback cb) {
		listener = cb;
		setFragment(f);
		signedIn = false;
		String clientId = App.context.getString(R.string.oneDriveKey);
		Context c = App.getInstance().currentActivity;
		LiveAuthClient auth = new LiveAuthClient(c, clientId);
		// The sign-in call needs an Activity, and a null currentActivity is passed through as is.
		Activity activity = App.getInstance().currentActivity;
		// this provider is both the listener and the user state the callbacks compare against
		auth.login(activity, SCOPES, this, this);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public final void refresh() {

	}

	@Override
	public final void loadThumbnail(final FileEntry entry, final int placeholderRes, int width, int height, final ImageView view, boolean previewNonImages, ImageView.ScaleType scaleType) {
		// Non-images get a tinted type icon. Videos take the image path only when previewNonImages
		// is set.
		if (entry.fileType != FileTypes.typeImage && (!previewNonImages || entry.fileType != FileTypes.typeVideo)) {
			view.setColorFilter(App.getThemeColor(view.getContext(), R.attr.item_icon_color));
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setImageResource(FileTypes.getTypeIcon(entry.fileType));
		} else {
			// Images, and videos when previewNonImages is set, are queued for LiveImageLoader at
			// the requested size with the placeholder shown.
			view.setScaleType(scaleType);
			ChrisImageLoader.enqueue(new LiveImageLoader(account, connectClient, entry, view, width, height, placeholderRes, scaleType, null, null));
		}
	}

	@Override
	public final FileEntry createFolder(FileEntry root, String name) throws CloudException {
		LiveConnectClient client = connectClient;
		FileEntry ret = null;
		try {
			JSONObject body = new JSONObject();
			body.put("name", name);
			String parentId = root.id;
			LiveConnectClient.assertValidRelativePath(parentId);
			LiveConnectUtils.assertNotNull(body, "body");
			JsonEntity entity = LiveConnectClient.createJsonEntity(body);
			LiveOperation response = client.execute(new PostRequest(client.getSession(), client.getHttpClient(), parentId, entity));
			// Parsing the result as a UserResponse makes toCloudEntry mark the new entry as a
			// folder.
			ret = toCloudEntry(new UserResponse(response.getResult()));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
		return ret;
	}

	@Override
	public final FileEntry uploadItem(final String filename, long filesize, String mimetype, Uri localUri, FileEntry folder) throws CloudException {
		LiveConnectClient client = connectClient;
		FileEntry ret = null;
		ProgressInputStream inputStream = null;
		try {
			inputStream = new ProgressInputStream(App.context.getContentResolver().openInputStream(localUri), filesize, new ProgressListener() {
				@Override
				public final void onProgressChanged(long numBytes, long totalBytes) {
					// The fraction is bytes read over the total, so 512 of 2048 posts 0.25.
					App.getEventBus().post(new TransferProgressEvent((double) numBytes / totalBytes, filename, filename, totalBytes, numBytes));
				}
			});

			LiveOperation response;
			// A known positive size goes into an upload request built with an explicit length. A
			// size of zero or less uses client.upload, which takes no length.
			if (filesize > 0) {
				OverwriteOption overwrite = OverwriteOption.DoNotOverwrite;
				LiveConnectClient.assertValidPath(folder.id);
				LiveConnectUtils.assertNotNullOrEmpty(filename, "filename");
				LiveConnectUtils.assertNotNull(inputStream, "file");
				LiveConnectUtils.assertNotNull(overwrite, "overwrite");
				response = client.execute(client.createUploadRequest(folder.id, filename, inputStream, filesize, overwrite));
			} else {
				response = client.upload(folder.id, filename, inputStream, OverwriteOption.DoNotOverwrite);
			}

			ApiModel model = ApiModel.parse(response.getResult());
			if (model != null && model instanceof ErrorResponse) {
				throw CloudException.fromModelException((ErrorResponse) model);
			} else {
				ret = new FileEntry();
				ret.id = response.getResult().optString("id");
				ret.name = response.getResult().optString("name");
				ret.size = filesize;
				// The timestamp is kept in seconds, to match the parsed timestamps in
				// toCloudEntry.
				ret.timestamp = System.currentTimeMillis() / 1000;
				ret.path = folder.id;
				ret.depth = 3;
				// An empty type hint leaves getFileType to work from the entry alone.
				ret.fileType = FileTypes.getFileType(ret, "");
				if (TextUtils.isEmpty(ret.id) || TextUtils.isEmpty(ret.name)) {
					throw new CloudException((Throwable) null);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new LocalFileNotFoundException(e);
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		} finally {
			// The stream is closed on every path, including the thrown exceptions.
			IOUtils.closeQuietly(inputStream);
		}

		return ret;
	}

	@Override
	public final void deleteItem(FileEntry entry) throws CloudException {
		LiveConnectClient client = connectClient;
		try {
			String itemId = entry.id;
			LiveConnectClient.assertValidRelativePath(itemId);
			LiveOperation response = client.execute(new com.microsoft.live.DeleteRequest(client.getSession(), client.getHttpClient(), itemId));
			checkResponse(response);
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	/**
	 * A null response, or a body that does not parse as an ErrorResponse, passes without
	 * complaint.
	 */
	private static void checkResponse(LiveOperation response) throws CloudException {
		ApiModel model = response != null ? ApiModel.parse(response.getResult()) : null;
		if (model != null && model instanceof ErrorResponse) {
			throw CloudException.fromModelException((ErrorResponse) model);
		}
	}

	@Override
	public final void moveItem(FileEntry entry, FileEntry destParent) throws CloudException {
		LiveConnectClient client = connectClient;
		try {
			String itemId = entry.id;
			String destinationId = destParent.id;
			LiveConnectClient.assertValidRelativePath(itemId);
			LiveConnectUtils.assertNotNullOrEmpty(destinationId, "destination");
			JsonEntity body = LiveConnectClient.createJsonEntity(LiveConnectClient.createJsonBody("destination", destinationId));
			LiveOperation response = client.execute(new MoveRequest(client.getSession(), client.getHttpClient(), itemId, body));
			checkResponse(response);
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	@Override
	public final String downloadFile(final FileEntry entry, File target) throws CloudException {
		String mimeType = FileTypes.getMimeType(entry);
		HttpRequest link = getLink(entry);
		com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(link.url)
				.build();
		String contentType;

		ProgressInputStream inputStream = null;
		try {
			com.squareup.okhttp.Response response = httpClient.newCall(request).execute();
			// An error status is a failed download, not content to write.
			if (!response.isSuccessful()) {
				response.body().close();
				throw new ProviderException(response.code() + " " + response.message());
			}
			contentType = response.header("Content-Type", mimeType);
			inputStream = new ProgressInputStream(response.body().byteStream(), response.body().contentLength(), new ProgressListener() {
				@Override
				public final void onProgressChanged(long numBytes, long totalBytes) {
					App.getEventBus().post(new TransferProgressEvent((double) numBytes / totalBytes, entry.id, entry.name, totalBytes, numBytes));
				}
			});
			// The stream is copied to target, and the finally block then closes it.
			FileUtils.copyInputStreamToFile(inputStream, target);
		} catch (IOException e) {
			e.printStackTrace();
			throw CloudException.fromLocalIOException(e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return contentType;
	}

	@Override
	public final void renameItem(FileEntry entry, String newName) throws CloudException {
		JSONObject body = new JSONObject();

		try {
			body.put("name", newName);
			LiveConnectClient client = connectClient;
			String itemId = entry.id;
			LiveConnectClient.assertValidRelativePath(itemId);
			LiveConnectUtils.assertNotNull(body, "body");
			JsonEntity entity = LiveConnectClient.createJsonEntity(body);
			LiveOperation response = client.execute(new PutRequest(client.getSession(), client.getHttpClient(), itemId, entity));
			checkResponse(response);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	@Override
	public final String getItemUrl(FileEntry entry) throws CloudException {
		try {
			LiveOperation response = connectClient.get(entry.id + "/shared_read_link");
			checkResponse(response);
			return response.getResult().optString("link");
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	@Override
	public final void restoreItem(FileEntry entry) throws CloudException {

	}

	@Override
	public final void emptyTrash() throws CloudException {

	}

	@Override
	protected final void openAsText(FileEntry entry) {
		openDownload(entry);
	}

	@Override
	public final void loadImage(FileEntry entry, ImageView view, com.squareup.picasso.Callback cb, ProgressListener lis) {
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int maxSize = Math.min(App.context.getResources().getDisplayMetrics().widthPixels, App.context.getResources().getDisplayMetrics().heightPixels);
		ChrisImageLoader.enqueue(new LiveImageLoader(account, connectClient, entry, view, maxSize, maxSize, 0, ImageView.ScaleType.FIT_CENTER, cb, lis));
	}

	@Override
	public final void streamItem(FileEntry entry) {
		openLinkAndOpen(entry);
	}

	@Override
	public final HttpRequest getLink(FileEntry entry) throws CloudException {
		try {
			String query = entry.id + "/content";
			String link = "location";
			if (App.isChromium) {
				link = "link";
				query = entry.id;
			}

			LiveOperation response = connectClient.get(query);
			checkResponse(response);
			String url = response.getResult().optString(link)
					+ "?access_token=" + connectClient.getSession().getAccessToken();

			return new HttpRequest(url);
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	@Override
	public final boolean canWrite() {
		return true;
	}

	@Override
	public final boolean supportsThumbnails() {
		return false;
	}

	@Override
	public final String getRootId() {
		return account == null || TextUtils.isEmpty(account.accessSecret)
				? "/me/skydrive" : account.accessSecret;
	}

	@Override
	public final String getAccountId() {
		return "OneDrive";
	}

	@Override
	public final boolean isAuthenticated() {
		return false;
	}

	@Override
	public final StorageInfo fetchAccount() throws CloudException {
		try {
			LiveOperation accountResponse = connectClient.get("/me");
			LiveOperation quotaResponse = connectClient.get("/me/skydrive/quota");
			return accountFromJson(new JsonWrapper(accountResponse.getResult()), quotaResponse.getResult());
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	/**
	 * Builds a new StorageInfo from the current session, the user JSON and the quota JSON. It
	 * returns null when no user name comes back.
	 */
	private StorageInfo accountFromJson(JsonWrapper wrapper, JSONObject quota) throws LiveOperationException {
		StorageInfo returnAccount = new StorageInfo();
		returnAccount.accessKey = LiveSessionSerializer.serialize(connectClient.getSession());
		returnAccount.quotaTotal = quota.optLong("quota");
		// Used space is the total minus what is available, so a quota of 5000 with 1200 available
		// gives 3800.
		returnAccount.quotaUsed = returnAccount.quotaTotal - quota.optLong("available");
		returnAccount.type = getServiceType();
		// The id is prefixed with the service type, so a user id "abc" becomes "3_abc".
		returnAccount.userId = returnAccount.type + "_" + wrapper.json.optString("id");
		returnAccount.username = wrapper.json.optString("name");
		returnAccount.accessSecret = account != null ? account.accessSecret : null;
		if (TextUtils.isEmpty(returnAccount.username) && !TextUtils.isEmpty(returnAccount.email)) {
			returnAccount.username = returnAccount.email;
		}

		// optLong gives 0 for missing fields, so a quota reply with neither field falls back to
		// the values the current account already has.
		if (returnAccount.quotaUsed == 0 && returnAccount.quotaTotal == 0 && account != null) {
			returnAccount.quotaTotal = account.quotaTotal;
			returnAccount.quotaUsed = account.quotaUsed;
		}

		// With no root id known, the id of /me/skydrive is fetched and stored both on the current
		// account and on the returned one.
		if (returnAccount.accessSecret == null) {
			LiveOperation response = connectClient.get("/me/skydrive");
			String id = response.getResult().optString("id");
			if (account != null) {
				account.accessSecret = id;
				StorageDbManager.getInstance().saveAccount(account, null);
			}
			returnAccount.accessSecret = id;
		}

		boolean isValid = !TextUtils.isEmpty(returnAccount.userId)
				&& !TextUtils.isEmpty(returnAccount.username);

		return isValid ? returnAccount : null;
	}

	@Override
	public final List<FileEntry> listFolder(String folderId) throws CloudException {
		try {
			LiveOperation response = connectClient.get(folderId + "/files");
			checkResponse(response);
			JSONArray array = response.getResult().optJSONArray("data");
			List<FileEntry> cloudEntries = new ArrayList<FileEntry>();

			for (int i = 0; array != null && i < array.length(); i++) {
				// Each element of the array is expected to be a JSON object.
				JSONObject object = (JSONObject) array.opt(i);
				ApiModel model = ApiModel.parse(object);
				if (model == null
						|| TextUtils.isEmpty(model.getId())
						|| TextUtils.isEmpty(model.getName())
						|| TextUtils.isEmpty(model.getPath())
						|| TextUtils.isEmpty(model.getDate())
						|| TextUtils.isEmpty(model.getType())) {
					continue;
				}
				FileEntry entry = toCloudEntry(model);
				if (TextUtils.isEmpty(account.accessSecret)) {
					// While the root id is unknown, the path of the first usable child listed
					// under "/me/skydrive" is stored as that id and saved.
					if ("/me/skydrive".equals(folderId) && !TextUtils.isEmpty(entry.path)) {
						account.accessSecret = entry.path;
						StorageDbManager.getInstance().saveAccount(account, null);
					}
				}

				cloudEntries.add(entry);
			}

			return cloudEntries;
		} catch (LiveOperationException e) {
			e.printStackTrace();
			throw CloudException.fromLiveException(e);
		}
	}

	/**
	 * Returns null for a null model. A UserResponse or an ItemResponse becomes a folder, and any
	 * other model takes its file type from its type string. Size and child count are set only when
	 * those fields are present.
	 */
	private static FileEntry toCloudEntry(ApiModel model) {
		FileEntry entry = null;
		if (model != null) {
			entry = new FileEntry();
			entry.id = model.getId();
			entry.name = model.getName();
			try {
				String strDate = model.getDate();
				// The Z pattern expects an offset such as +0000. If parsing fails, the stack trace
				// is printed and the timestamp keeps its default.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				entry.timestamp = df.parse(strDate).getTime() / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (model instanceof UserResponse || model instanceof ItemResponse) {
				entry.isFolder = true;
				entry.fileType = FileTypes.typeFolder;
			} else {
				entry.isFolder = false;
				entry.fileType = FileTypes.getFileType(entry, model.getType());
			}

			entry.path = model.getPath();
			if (model.hasField("size")) {
				entry.size = model.getLong("size");
			}

			if (model.hasField("count")) {
				entry.childCount = model.getInt("count");
			}
		}
		return entry;
	}

	/**
	 * The sync hooks here report no pending items, no deltas, no sync token and no pages. Folders
	 * are listed incrementally, and their child counts come from the listing itself.
	 */
	@Override
	protected final List<FileEntry> getPendingItems() throws CloudException {
		return null;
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
	protected final boolean needsFullSync(StorageInfo account) {
		return false;
	}

	@Override
	protected final boolean needsRootSync(StorageInfo account) {
		return false;
	}

	@Override
	public final int getServiceType() {
		return 3;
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
	protected final boolean supportsDelta() {
		return false;
	}

	@Override
	protected final boolean countsChildren() {
		return true;
	}

	@Override
	protected final boolean isIncremental() {
		return true;
	}

	@Override
	protected final SyncPage fetchPage(StorageInfo account,
									   String folderId)
			throws CloudException {
		return null;
	}

	@Override
	public final boolean isShared() {
		return false;
	}
}
