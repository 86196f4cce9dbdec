/*
 * Abstract base for every storage backend: a process-wide model chosen by account type, a mirror
 * of the remote file tree in the local database, and the code that opens an entry in the right
 * screen. Static helpers map an integer type from 0 to 6 to a provider class, key, display name
 * and icon. syncAccount drives synchronisation. It either pages through a change feed with
 * syncTree or walks folders with syncFolder, writes the results through StorageDbManager and posts
 * ProgressEvent percentages on the app bus. listChildren later reads a folder back from the
 * database, fills in missing folder sizes recursively and gives each child its share of the total.
 * Subclasses supply the network calls and policy flags through the abstract methods.
 */
package com.welnelin.unclouded.model;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.accounts.UpdateChildrenTask;
import com.welnelin.unclouded.accounts.UpdateSizesTask;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.callback.FolderLoadCallback;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.TimedEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.DownloadActivity;
import com.welnelin.unclouded.download.GetLinkAndOpenActivity;
import com.welnelin.unclouded.events.ProgressEvent;
import com.welnelin.unclouded.text.TextFileActivity;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.fullscreen.FullscreenPhotoActivity;
import com.welnelin.unclouded.util.ChainedBlockingQueue;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class StorageModel {
	
	/**
	 * The seven type ids handled by createModel, getTypeKey, getDisplayName and getDefaultIcon, in
	 * the order of their switch cases.
	 */
	public static final int[] typeIds = {0,1,2,3,4,5,6};
	/**
	 * Four threads per core, capped at eight: two cores give 8 and one core gives 4. Core and
	 * maximum size are equal, so the thread count does not grow past poolSize.
	 */
	protected static final int poolSize = Math.min(8, Runtime.getRuntime().availableProcessors() * 4);
    protected static final ExecutorService executor = new ThreadPoolExecutor(poolSize, poolSize, 1,
            TimeUnit.SECONDS, new ChainedBlockingQueue());
    /**
     * Static, so every subclass instance shares this one monitor.
     */
    protected static final Object lock = new Object();

	/**
	 * Each model instance builds its own client when it is constructed.
	 */
	protected OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Types 5 and 6 (the local and document-tree providers in createModel) form group 1. Every
	 * other value, unknown ones included, falls into group 0.
	 */
	public static int getTypeGroup(int type) {
		switch (type) {
		case 5:
		case 6:
			return 1;
		}
		return 0;
	}
	
	/**
	 * Only 1 gives the device label. 0 and any other value fall back to the cloud label. Strings
	 * come from App.context, so that context must be set before the call.
	 */
	public static String getTypeName(int type) {
		switch (type) {
		case 0:
			return App.context.getString(R.string.service_type_cloud);
		case 1:
			return App.context.getString(R.string.service_type_device);
		default:
			return App.context.getString(R.string.service_type_cloud);
		}
	}
	/**
	 * Account this model serves. release sets it to null, and obtainInstance then builds a new
	 * model on its next call.
	 */
	protected StorageInfo account;
	/**
	 * Held weakly so the model does not keep a destroyed fragment alive. getFragment returns null
	 * once the fragment has been collected.
	 */
	private WeakReference<Fragment> fragmentRef;
    /**
     * Set by attachFragment. Nothing in this class clears it, release included.
     */
    protected boolean fragmentAttached;

    /**
     * Receives load results. setListener installs it and release drops it.
     */
    protected FileLoadCallback listener;

	public StorageModel(StorageInfo account) {
		this.account = account;
	}
	
	/**
	 * Drops the fragment, listener and account. With account null, obtainInstance treats this
	 * instance as stale and replaces it.
	 */
	public final void release() {
        fragmentRef = null;
        listener = null;
        account = null;
    }
	
	/**
	 * Precondition: setFragment or attachFragment must have run, and release must not have,
	 * otherwise fragmentRef is null and this throws.
	 */
	protected final Fragment getFragment() {
        return fragmentRef.get();
    }
	/**
	 * Returns the activity that App records as current rather than an application context.
	 */
	protected static Context getContext() {
        return App.getInstance().currentActivity;
    }
	
	protected final void setFragment(Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }
	
	/**
	 * Process-wide model, guarded by the class lock through the synchronized accessors below.
	 */
	private static StorageModel instance;
	/**
	 * Delegates to obtainInstance with the application context, so the first call may create the
	 * model.
	 */
	public static synchronized StorageModel getInstance() {
		return obtainInstance(App.context);
	}
	public static synchronized void setInstance(StorageModel model) {
		instance = model;
	}
	
	/**
	 * Rebuilds the singleton when none exists or the current one was released (account null). The
	 * account comes from StorageDbManager and its type picks the provider; an unknown type leaves
	 * instance null, so the next call tries again. Precondition: the database must hold an
	 * account, because account.type is read without a null check.
	 */
	public static synchronized StorageModel obtainInstance(Context context) {
		if (instance == null || instance.account == null) {
			StorageInfo account = StorageDbManager.getInstance().getAccount();
			instance = createModel(context, account, account.type);
		}
		return instance;
	}
	
	/**
	 * Builds a fresh model outside the singleton; the result is not stored in instance.
	 */
	public static StorageModel createWithAccount(Context context, StorageInfo account) {
		return createModel(context, account, account.type);
	}
	
	/**
	 * Builds a model with no account, for type-level calls; account stays null until setAccount.
	 */
	public static StorageModel createForType(Context context, int type) {
		return createModel(context, null, type);
	}
	
	/**
	 * Filled lazily, under the class lock, with the same type-to-class pairs as the switch below.
	 */
	private static SparseArray<Class<? extends StorageModel>> modelClasses;
	private static synchronized StorageModel createModel(Context context, StorageInfo account, int type) {
		StorageModel model = null;
		
		if (modelClasses == null) {
			modelClasses = new SparseArray<>();
			modelClasses.put(0, GoogleDriveProvider.class);
			modelClasses.put(1, DropboxProvider.class);
			modelClasses.put(2, BoxProvider.class);
			modelClasses.put(3, OneDriveProvider.class);
			modelClasses.put(4, MegaCloud.class);
			modelClasses.put(5, LocalStorageProvider.class);
			modelClasses.put(6, DocumentTreeStorage.class);
		}
		// Only types 0 to 6 produce a model; any other value returns null. Only type 3 passes the
		// context to its constructor.
		switch (type) {
		case 0:
			model = new GoogleDriveProvider(account);
			break;
		case 1:
			model = new DropboxProvider(account);
			break;
		case 2:
			model = new BoxProvider(account);
			break;
		case 3:
			model = new OneDriveProvider(context, account);
			break;
		case 4:
			model = new MegaCloud(account);
			break;
		case 5:
			model = new LocalStorageProvider(account);
			break;
		case 6:
			model = new DocumentTreeStorage(account);
			break;
		}
		return model;
	}
	
	
	/**
	 * Short fixed key per type; unknown types give "na".
	 */
	public static String getTypeKey(int type) {
		switch (type) {
		case 0:
			return "drive";
		case 1:
			return "dropbox";
		case 2:
			return "box";
		case 3:
			return "onedrive";
		case 4:
			return "mega";
		case 5:
			return "local";
		case 6:
			return "external";
		}
		return "na";
	}
	
	/**
	 * Empty static hook; a subclass can hide it with its own static init.
	 */
	protected static void init() {
	}
	
	/**
	 * Types 0 to 4 return fixed names and 5 and 6 return localized strings; unknown types return
	 * an empty string.
	 */
	public static String getDisplayName(int type) {
		switch (type) {
		case 0:
			return "Google Drive";
		case 1:
			return "Dropbox";
		case 2:
			return "Box";
		case 3:
			return "OneDrive";
		case 4:
			return "Mega";
		case 5:
			return App.context.getString(R.string.local_storage);
		case 6:
			return App.context.getString(R.string.external_storage);
		}
		return "";
	}
	
	/**
	 * Transparent variants exist only for types 0, 2, 3 and 4. Type 1, 5, 6 and unknown types fall
	 * through to getDefaultIcon.
	 */
	public static int getIconForType(int type) {
		switch (type) {
		case 0:
			return R.drawable.ic_launcher_drive_trans;
		case 2:
			return R.drawable.ic_launcher_box_trans;
		case 3:
			return R.drawable.ic_launcher_onedrive_trans;
		case 4:
			return R.drawable.ic_launcher_mega_trans;
		}
		return getDefaultIcon(type);
	}
	
	/**
	 * -1 maps to the new-content icon; any type not listed gets the launcher icon.
	 */
	public static int getDefaultIcon(int type) {
		switch (type) {
		case -1:
			return R.drawable.ic_action_content_new;
		case 0:
			return R.drawable.ic_launcher_drive;
		case 1:
			return R.drawable.ic_launcher_dropbox;
		case 2:
			return R.drawable.ic_launcher_box;
		case 3:
			return R.drawable.ic_launcher_onedrive;
		case 4:
			return R.drawable.ic_launcher_mega;
		case 5:
			return R.drawable.ic_phone_android_black_48dp;
        case 6:
            return R.drawable.ic_sd_storage_black_48dp;
		}
		return R.drawable.ic_launcher;
	}
	
	/**
	 * True for 0, 2 and 69 only. getMimeTypeStats uses it to decide whether trashed rows are
	 * filtered out.
	 */
	public static boolean isSpecialType(int type) {
		switch (type) {
		case 0:
			return true;
		case 2:
			return true;
		case 69:
			return true;
		}
		return false;
	}
	
	public static String getAccountTitle(StorageInfo account) {
		String emailPart;
		if (account.type == 5) {
			emailPart = "";
		} else if (account.email != null && account.email.contains("@")) {
			emailPart = " - " + account.email;
		} else if (account.username != null) {
			emailPart = " - " + account.username;
		} else {
			emailPart = "";
		}
		return getDisplayName(account.type) + emailPart;
	}
	
	/**
	 * Runs fetchAccount on a new thread and posts the outcome to the main handler. The callback
	 * therefore runs on the main thread with either the account or the CloudException, never both.
	 */
	public void loadAccountAsync(final FolderLoadCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final StorageInfo account = fetchAccount();
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.onFolderLoaded(null, account);
						}
					});
				} catch (final CloudException e) {
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.onFolderLoaded(e, null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Blocks while it sleeps and calls the provider, so it belongs on a background thread.
	 */
	public void syncAccount() throws CloudException {
		StorageInfo account = StorageDbManager.getInstance().getAccount();
		// Right after a provider switch the stored account may still be the old one. The loop
		// polls up to five times, 100 ms apart (about half a second), for its type to match this
		// model.
		int attempts = 5;
		while (attempts-- > 0 && account.type != getServiceType()) {
			SystemClock.sleep(100);
			account = StorageDbManager.getInstance().getAccount();
		}
		// If the type still differs, nothing is synced and lastSyncTs stays untouched.
		if (account.type != getServiceType()) {
			account = null;
		}
		if (account != null) {
			// Change-feed providers page through syncTree; the others walk folders from the root.
			if (needsFullSync(account)) {
				syncTree(account);
			} else {
				// A forced root sync wipes cached rows and resets the timestamp and cursor. The
				// walk below then starts from an empty cache and recurses into every folder.
				if (needsRootSync(account)) {
					StorageDbManager.getInstance().deleteAllEntries(account);
					account.lastSyncTs = 0;
					account.nextCursor = null;
					StorageDbManager.getInstance().saveAccount(account, null);
				}
				// Taking the delta token before the walk means any later syncTree paging starts
				// from this point.
				if (account.nextCursor == null && supportsDelta()) {
					account.nextCursor = getSyncToken();
					StorageDbManager.getInstance().saveAccount(account, null);
				}
				// Only isFolder and id are needed, because getPathIds returns an empty list for
				// the root id and never reads path.
				FileEntry rootEntry = new FileEntry();
				rootEntry.isFolder = true;
				rootEntry.id = getRootId();
				syncFolder(account, rootEntry);
				// Some services will fill the synctoken inside the root fetch
				if (account.nextCursor != null && hasMoreChanges()) {
					syncTree(account);
				}
			}
			// Folder-syncing providers also write getPendingItems. With pending deletes the trash
			// is emptied first. Otherwise the items are written only when the trash query finds no
			// rows.
			if (shouldSyncFolders()) {
				if (hasPendingDeletes(account)) {
					StorageDbManager.getInstance().emptyTrash(account);
					StorageDbManager.getInstance().writeEntries(account, null, getPendingItems());
				} else {
					// A null or closed cursor counts as an empty trash, and the cursor is closed
					// on every branch.
					Cursor c = StorageDbManager.getInstance().getTrashed(this.account, null);
					if (c == null || c.isClosed() || c.getCount() <= 0) {
						if (c != null) {
							c.close();
						}
						StorageDbManager.getInstance().writeEntries(account, null, getPendingItems());
					} else {
						c.close();
					}
				}
			}
			// Stamped after each completed sync, whether by feed or by folder walk; a nonzero
			// value makes the next syncTree a partial sync.
			account.lastSyncTs = System.currentTimeMillis();
			StorageDbManager.getInstance().saveAccount(account, null);
		}
	}

	protected abstract boolean shouldSyncFolders();

	protected abstract List<FileEntry> getPendingItems() throws CloudException;

	protected abstract String getSyncToken() throws CloudException;

	protected abstract boolean supportsDelta();

	protected abstract boolean needsFullSync(StorageInfo account);

	protected abstract boolean hasPendingDeletes(StorageInfo account);

	protected abstract boolean needsRootSync(StorageInfo account);

	/**
	 * Recursively mirrors one folder. With no cached children it stores the remote listing, or
	 * marks the folder -1 when that listing is empty too. With cached children it diffs against
	 * the remote listing, writes new or changed entries, hands removed ones to UpdateChildrenTask
	 * and clears cached sizes up the ancestor chain.
	 */
	protected void syncFolder(StorageInfo account, FileEntry parent) throws CloudException {
		boolean relevantOnly = false;
		List<FileEntry> dbSet = StorageDbManager.getInstance().getChildren(account, parent.id, true);
		List<FileEntry> cloudSet = null;
		if (dbSet == null || dbSet.size() == 0){
			// Nothing cached yet: walk the fetched listing instead
			dbSet = listFolder(parent.id);
			if (dbSet == null || dbSet.size() == 0){
				StorageDbManager db = StorageDbManager.getInstance();
				String parentId = parent.id;
				ContentValues values = new ContentValues();
				// -1 marks a folder known to be empty; the recursion below skips folders with this
				// childCount.
				values.put("numChildren", Integer.valueOf(-1));
				db.dbHelper.getWritableDatabase().update(account.getUserIdKey(), values, "_id = ?",
						new String[]{parentId});
			} else {
				StorageDbManager.getInstance().writeEntriesAsync(account, null, dbSet);
			}
		} else {
			relevantOnly = true;
			cloudSet = listFolder(parent.id);
			// The deletion set is computed before cloudSet is replaced by the diff, because it
			// needs the full remote listing.
			List<FileEntry> deleted = subtractEntries(dbSet, cloudSet);
			cloudSet = diffEntries(dbSet, cloudSet);
			StorageDbManager.getInstance().writeEntriesAsync(account, null, cloudSet);
			StorageDbManager db = StorageDbManager.getInstance();
			StorageDbManager.executor.execute(new UpdateChildrenTask(db, account, deleted));
            // Any change makes the stored size of this folder and of every ancestor stale.
            // resetSizes clears them so that listChildren recomputes them.
            if (deleted.size() > 0 || cloudSet.size() > 0) {
                parent.size = 0;
                parent.childCount = 0;
                Set<String> set = new HashSet<>(getPathIds(parent));
                set.add(parent.id);
                StorageDbManager.getInstance().resetSizes(account, set);
            }
		}
		
		// Progress is the byte total of cached files over the account's used quota. Example: 250
		// MB cached of 1000 MB used posts 25.0.
		double size = StorageDbManager.getInstance().sumColumn(account, "size", "isFolder = " + 0);
		double total = size / account.quotaUsed * 100.0D;
		
		App.postBusEvent(new ProgressEvent(total));
		// Without a cache, every folder is recursed into. Incremental services walk the new or
		// changed entries and recurse into their folders. Other services skip only folders marked
		// empty (-1).
		for (FileEntry entry : relevantOnly && isIncremental() ? cloudSet : dbSet) {
			if (entry.isFolder && !relevantOnly) {
				syncFolder(account, entry);
			} else if (entry.isFolder && isIncremental()) {
				if (cloudSet != null && containsId(cloudSet, entry.id)) {
					syncFolder(account, entry);
				}
			} else if (entry.isFolder && entry.childCount != -1)
				syncFolder(account, entry);
		}
	}
	/**
	 * Keeps the entries of right that are missing from left or that isChanged flags. Each lookup
	 * scans left, so the cost grows with the product of the two list lengths.
	 */
	protected final List<FileEntry> diffEntries(List<FileEntry> left,
			List<FileEntry> right) {
		List<FileEntry> res = new LinkedList<>();
		for (FileEntry entry : right) {
			if (!containsId(left, entry.id) || isChanged(left, entry)) {
				res.add(entry);
			}
		}
		return res;
	}

	/**
	 * Entries of left whose id does not appear in right, kept in left's order. With left as the
	 * cache and right as the remote listing, these are the remote deletions.
	 */
	protected static List<FileEntry> subtractEntries(List<FileEntry> left,
			List<FileEntry> right) {
		List<FileEntry> res = new LinkedList<>();
		for (FileEntry entry : left) {
			if (!containsId(right, entry.id)) {
				res.add(entry);
			}
		}
		return res;
	}

	/**
	 * A matching entry counts as changed when the timestamps differ. For providers that count
	 * children, it also counts as changed when the number of cached rows under the folder differs
	 * from the remote childCount. Only the first entry with the same id is examined, and no match
	 * returns false.
	 */
	private boolean isChanged(List<FileEntry> left, FileEntry entry) {
		for (FileEntry dbFile : left) {
			if (dbFile.id.equals(entry.id)) {
				return dbFile.timestamp != entry.timestamp
						|| (dbFile.isFolder && countsChildren() && StorageDbManager.getInstance().countColumn(account, "_id", new StringBuilder().append("parent = ")
								.append(DatabaseUtils.sqlEscapeString(dbFile.id)).toString()) != entry.childCount);
			}
		}
		return false;
	}

	/**
	 * Linear scan comparing ids with equals; every entry in the list must have a non-null id.
	 */
	private static boolean containsId(List<FileEntry> list, String id) {
		for (FileEntry entry : list) {
			if (entry.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the account, for example on a model built by createForType.
	 */
	public final synchronized void setAccount(StorageInfo account) {
		this.account = account;
	}
	
	/**
	 * Pages through the provider's change feed from the stored cursor. lastSyncTs 0 means a first
	 * full sync that posts progress events. A value above 0 means a partial sync that collects the
	 * ancestor ids of every deleted and changed item, so their cached sizes can be reset
	 * afterwards. It finishes by calling listChildren on the root, which recomputes the cleared
	 * folder sizes.
	 */
	private void syncTree(StorageInfo account) throws CloudException {
		Set<String> modifiedIds = new HashSet<>();
		boolean fullSync = account.lastSyncTs == 0;
		boolean partialSync = account.lastSyncTs > 0;
		String lastCursor = account.nextCursor;
		boolean hasMore = true;
		while (hasMore) {
			SyncPage page = fetchPage(account, lastCursor);
			// If the stored account switched to another provider mid-sync, the loop stops after
			// this page.
			int accountType = StorageDbManager.getInstance().getAccount().type;
			if (getServiceType() != accountType) {
				hasMore = false;
			} else {
				hasMore = page.hasMore;
			}
			lastCursor = page.nextToken;
			
			if (partialSync) {
				for (String deleted : page.ids) {
					modifiedIds.addAll(getPathIdsById(deleted));
				}
				for (FileEntry changed : page.items) {
					modifiedIds.addAll(getPathIds(changed));
				}
			}
			
			// Intermediate pages are written asynchronously, with size updates queued on the
			// database executor. The last page is written and its deletions applied synchronously,
			// so the cursor and tree are complete before listChildren runs.
			if (hasMore) {
				StorageDbManager.getInstance().writeEntriesAsync(account, lastCursor, page.items);
				StorageDbManager db = StorageDbManager.getInstance();
				List<String> deletedIds = page.ids;
				StorageDbManager.executor.execute(new UpdateSizesTask(db, account, deletedIds));
			} else {
				StorageDbManager.getInstance().writeEntries(account, lastCursor, page.items);
				StorageDbManager.getInstance().deleteEntriesById(account, page.ids);
			}
			if (fullSync) {
				// Example: 300 MB cached of a 1200 MB total gives 25.0. Providers can override
				// getTotalSize when their total differs from quotaUsed.
				double actualSize = StorageDbManager.getInstance().sumColumn(account, "size", "isFolder = " + 0);
				long totalSize = this.getTotalSize(account);
				double total = actualSize / ((double)totalSize) * 100.0D;
				App.postBusEvent(new ProgressEvent(total));
			}
		}
		if (modifiedIds.size() > 0) {
			StorageDbManager.getInstance().resetSizes(account, modifiedIds);
		}
		listChildren(getRootId());
	}

	protected long getTotalSize(StorageInfo account) {
		return account.quotaUsed;
	}

	/**
	 * Groups non-folder rows by mimeType in one query. Column 0 is mimeType, column 1 the row
	 * count and column 2 the summed size; these are copied into the index, version and timestamp
	 * fields of TimedEntry. Trashed rows are filtered out only for isSpecialType accounts when
	 * includeTrashed is false.
	 */
	public static List<TimedEntry> getMimeTypeStats(StorageInfo account, boolean includeTrashed) {
		StorageDbManager db = StorageDbManager.getInstance();
		List<TimedEntry> result = new ArrayList<>();
		SQLiteDatabase database = db.dbHelper.getReadableDatabase();
		String[] columns = {"mimeType", "count(*)", "sum(size)"};
		String selection = !includeTrashed && isSpecialType(account.type) ? "isFolder = 0" + " AND trashed = 0"
				: "isFolder = 0";
		Cursor cursor = database.query(account.getUserIdKey(), columns, selection, null, "mimeType", null, null, null);
		while (cursor.moveToNext()) {
			TimedEntry stats = new TimedEntry();
			stats.index = cursor.getInt(0);
			stats.version = cursor.getInt(1);
			stats.timestamp = cursor.getLong(2);
			result.add(stats);
		}
		cursor.close();
		return result;
	}

	protected abstract boolean countsChildren();

	protected abstract boolean isIncremental();

	protected abstract boolean hasMoreChanges();

    protected abstract SyncPage fetchPage(StorageInfo account, String nextCursor) throws CloudException;
	 
	/**
	 * One change-feed page: ids removed since the cursor, items added or modified, the token for
	 * the next request, and whether more pages follow.
	 */
	protected static final class SyncPage {
		boolean hasMore;
		String nextToken;
		List<String> ids;
		List<FileEntry> items;

		SyncPage(List<String> ids, List<FileEntry> items, String nextToken,
				boolean hasMore) {
			this.ids = ids;
			this.items = items;
			this.nextToken = nextToken;
			this.hasMore = hasMore;
		}
	}

	public abstract void refresh();

	/**
	 * Reads a folder's children from the database. Any child folder whose size or childCount is 0
	 * is filled in by summing its subtree, and all such folders are written back in one
	 * updateSizes call. Each entry's progress is its share of the summed sizes: sizes 30 and 70
	 * give 0.3 and 0.7, and a zero total gives 0 for every entry.
	 */
	public final List<FileEntry> listChildren(String parent) {
		LinkedList<FileEntry> updatedFolders = new LinkedList<>();
		updatedFolders.clear();
		System.currentTimeMillis();
		List<FileEntry> entries = queryChildren(parent);
		System.currentTimeMillis();
		long totalSize = 0;
		for (FileEntry entry : entries) {
			if (entry.isFolder && (entry.size == 0 || entry.childCount == 0)) {
				SizeResult r = computeSizes(updatedFolders, entry.id);
				entry.size = r.size;
				entry.childCount = r.count;
				updatedFolders.add(entry);
			}
			totalSize += entry.size;
		}
		
		StorageDbManager.getInstance().updateSizes(account, updatedFolders);
		
		
		for (FileEntry entry : entries) {
			if (totalSize > 0)
				entry.progress = (float) ((double) entry.size / totalSize);
			else
				 entry.progress = 0;
		}
		return entries;
	}
	private List<FileEntry> queryChildren(String parent) {
		List<FileEntry> items = StorageDbManager.getInstance().getChildren(account, parent, true);
		return items;
	}
	
	/**
	 * Subtree totals: bytes, and the number of items including nested ones.
	 */
	static final class SizeResult {
		long size;
		int count;
		public SizeResult(long size, int count) {
			this.size = size;
			this.count = count;
		}
	}
	/**
	 * Depth-first sum over the cached subtree. Stale folders are recomputed and added to
	 * updatedFolders, which the caller persists. count adds one per child plus that child's
	 * childCount. Example: two files (childCount 0) and a subfolder holding 3 items give 1 + 1 +
	 * (3 + 1) = 6. A truly empty folder keeps size 0 and is recomputed on every call.
	 */
	private SizeResult computeSizes(List<FileEntry> updatedFolders, String parent) {
		long size = 0;
		int count = 0;
		List<FileEntry> list = queryChildren(parent);
		for (FileEntry e : list) {
			if (e.isFolder && (e.size == 0 || e.childCount == 0)) {
				SizeResult r = computeSizes(updatedFolders, e.id);
				e.size = r.size;
				e.childCount = r.count;
				updatedFolders.add(e);
			}
			size += e.size;
			count += e.childCount + 1;
		}
		return new SizeResult(size, count);
	}
	
	/**
	 * Depth-first search for the ImageView with the largest width times height; on a tie the
	 * earlier one is kept. currentLargest seeds the comparison, and a null parent returns it
	 * unchanged.
	 */
	public static ImageView findLargestImage(ViewGroup parent, ImageView currentLargest) {
		ImageView max = currentLargest;
		for (int i=0; parent!=null && i<parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ImageView) {
				ImageView img = (ImageView)child;
				if (max == null) {
					max = img;
				} else {
					max = img.getWidth() * img.getHeight() > max.getWidth() * max.getHeight() ? img : max;
				}
			}
			else if (child instanceof ViewGroup) {
				ImageView possibleMax = findLargestImage((ViewGroup)child, max);
				if (possibleMax != null) {
					if (max == null) {
						max = possibleMax;
					} else {
						max = possibleMax.getWidth() * possibleMax.getHeight() > max.getWidth() * max.getHeight() ? possibleMax : max;
					}
				}
			}
		}
		return max;
	}
	
	/**
	 * Opens an item: photos in a fullscreen viewer, folders in the explorer,
	 * other files by download, stream or text view.
	 */
	public final void openItem(View v, final FileEntry item, int position, List<FileEntry> list, Cursor cursor) {
		// Images open in the swipe viewer when a cursor or list supplies neighbours, otherwise in
		// the single-photo viewer.
		if (item.fileType == FileTypes.typeImage) {
			boolean animate = false;
			
			// v must be a ViewGroup. The largest image inside it serves as the thumbnail for the
			// transition.
			ImageView thumb = StorageModel.findLargestImage((ViewGroup) v, null);
			CursorSwipeActivity.sharedThumbnail = new WeakReference<>(thumb);
			Intent intent;

            if (cursor == null && list == null) {
                intent = new Intent(App.getInstance().currentActivity, FullscreenPhotoActivity.class);
                intent.putExtra("extra_photo", item);
                intent.putExtra("EXTRA_INFO", account);
            } else {
                if (cursor != null) {
                    CursorSwipeActivity.sharedCursor = cursor;
                } else {
                    // A list is turned into a cursor and moved to the tapped position. A passed
                    // cursor is shared as is, without repositioning.
                    CursorSwipeActivity.sharedCursor = StorageDbManager.toCursor(list);
                    CursorSwipeActivity.sharedCursor.moveToPosition(position);
                }
                CursorSwipeActivity.startPosition = position;

				CursorSwipeActivity.sharedThumbnail = new WeakReference<>(thumb);
				intent = new Intent(App.getInstance().currentActivity,
						CursorSwipeActivity.class);
				intent.putExtra("EXTRA_INFO", account);
			}
			
			// Only a bitmap thumbnail gets the zoom animation. Its on-screen position, its size
			// and the orientation go into the intent as extras, and the default transition is then
			// switched off.
			if (thumb != null && thumb.getDrawable() != null
					&& thumb.getDrawable() instanceof BitmapDrawable) {
				int[] screenLocation = new int[2];
				
				thumb.getLocationOnScreen(screenLocation);
				int orientation = App.getInstance().currentActivity
						.getResources().getConfiguration().orientation;
				intent.putExtra("unclouded" + ".orientation", orientation)
						.putExtra("unclouded" + ".left", screenLocation[0])
						.putExtra("unclouded" + ".top", screenLocation[1])
						.putExtra("unclouded" + ".width", thumb.getWidth())
						.putExtra("unclouded" + ".height", thumb.getHeight());
				animate = true;
			}
			
			App.getInstance().currentActivity.startActivity(intent);
			if (animate) {
				App.getInstance().currentActivity
						.overridePendingTransition(0, 0);
			}
		} else {
			if (item.fileType == FileTypes.typeFolder) {
				// Folders with a nonzero sortOrder open only when the provider is authenticated;
				// otherwise the tap does nothing.
				if (item.sortOrder != 0 && !isAuthenticated()) {
					return;
				}

				Intent intent = new Intent(App.getInstance().currentActivity, ExplorerActivity.class);
				intent.putExtra("EXTRA_BROWSE_FOLDER", item);
				App.getInstance().currentActivity.startActivity(intent);
			} else {
				// When App.isChromium is set, every non-folder file goes through
				// GetLinkAndOpenActivity.
				if (App.isChromium)
					openLinkAndOpen(item);
				else
					switch (getServiceType()) {
					// Types 4 to 6 always download, with no stream or text option.
					case 4:
					case 5:
					case 6:
						openDownload(item);
						break;
					default:
						if (item.fileType == FileTypes.typeVideo) {
							// Choice 0 downloads the video; any other choice streams it.
							String[] dialogItems = { "Download and open", "Stream Video" };
							AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().currentActivity);
							
							builder.setItems(dialogItems,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												openDownload(item);
												break;
											default:
												streamItem(item);
												break;
											}
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if ((item.fileType == FileTypes.typeText || item.fileType == FileTypes.typeSourceCode) && item.size < 3 * 1024 * 1024) {
							openAsText(item);
						} else {
							openDownload(item);
						}
						break;
					}
			}
		}
	}


	protected void openDownload(FileEntry item) {
		Intent intent = new Intent(App.getInstance().currentActivity,
				DownloadActivity.class);
		intent.putExtra("EXTRA_ITEM", item);
		App.getInstance().currentActivity.startActivity(intent);
	}
	
	protected static void openLinkAndOpen(FileEntry item) {
		Intent intent = new Intent(App.getInstance().currentActivity, GetLinkAndOpenActivity.class);
		intent.putExtra("EXTRA_ITEM", item);
		App.getInstance().currentActivity.startActivity(intent);
	}
	
	/**
	 * Follows path links, treating each entry's path as its parent id, until a lookup finds no
	 * row. The result runs from the topmost ancestor found down to the direct parent. A null entry
	 * or the root gives an empty list.
	 */
	private List<FileEntry> getAncestors(FileEntry entry) {
		List<FileEntry> result = new LinkedList<>();
		if (entry == null || getRootId().equals(entry.id)) {
			return result;
		}
		FileEntry parent = entry;
		do {
			parent = StorageDbManager.getInstance().getEntry(account, parent.path);
			if (parent != null) {
                result.add(0, parent);
            }
		} while (parent != null);
		return result;
	}

	/**
	 * Same walk as getAncestors, but it returns ids ordered from the direct parent upward; the
	 * entry's own id is not included.
	 */
	public final List<String> getPathIds(FileEntry entry) {
		List<String> result = new LinkedList<>();
		if (entry == null || getRootId().equals(entry.id)) {
			return result;
		}
		FileEntry parent = entry;
		do {
			parent = StorageDbManager.getInstance().getEntry(account, parent.path);
			if (parent != null) {
                result.add(parent.id);
            }
		} while (parent != null);
		return result;
	}
	
	/**
	 * Like getPathIds, but it starts from an id. An id with no cached row gives an empty list.
	 */
	private List<String> getPathIdsById(String id) {
		List<String> result = new LinkedList<>();
		FileEntry parent = StorageDbManager.getInstance().getEntry(account, id);
		if (parent == null) {
			return result;
		}
		do {
			parent = StorageDbManager.getInstance().getEntry(account, parent.path);
			if (parent != null) {
                result.add(parent.id);
            }
		} while (parent != null);
		return result;
	}
	
	/**
	 * Ancestors come first, then the node itself. If getEntry returns null, the list holds only
	 * that null.
	 */
	public final List<FileEntry> getNodeWithAncestors(String id) {
		List<FileEntry> result = new LinkedList<>();
		FileEntry entry = StorageDbManager.getInstance().getEntry(account, id);
		result.addAll(getAncestors(entry));
		result.add(entry);
		return result;
	}

	/**
	 * Prepends ancestor names and stops at a missing row, an empty id or a null path. The entry's
	 * own name is left out. Example: parent B whose path points to A, and A with a null path, give
	 * "/A/B/". An empty path or the root id gives "/".
	 */
	public final String getFullPath(FileEntry entry) {
		if (TextUtils.isEmpty(entry.path) || entry.id.equals(getRootId())) {
			return "/";
		} else {
			String path = "";
			for (FileEntry parent = StorageDbManager.getInstance().getEntry(account, entry.path);
					parent != null && !TextUtils.isEmpty(parent.id);
					parent = parent.path == null ? null : StorageDbManager.getInstance().getEntry(account, parent.path)) {
				path = parent.name + "/" + path;
			}
			
			return "/" + path;
		}
	}
	
	public final void setListener(FileLoadCallback listener) {
		this.listener = listener;
	}

	protected static void openTextFile(String url, FileEntry item) {
		Intent intent = new Intent(App.getInstance().currentActivity, TextFileActivity.class);
		intent.putExtra("EXTRA_URL", url);
		intent.putExtra("EXTRA_ITEM", item);
		App.getInstance().currentActivity.startActivity(intent);
	}

	protected static void streamVideo(String url) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.parse(url), "video/*");
		App.getInstance().launchedExternalApp = true;
		App.getInstance().currentActivity.startActivity(Intent.createChooser(intent, "Stream video"));
	}

	public abstract void emptyTrash() throws CloudException;

	public abstract boolean isAuthenticated();
	
	/**
	 * Stores the fragment weakly and marks it as attached.
	 */
	public final void attachFragment(Fragment fragment) {
		this.setFragment(fragment);
		this.fragmentAttached = true;
	}

	public abstract void bindFragment(Fragment fragment, FileLoadCallback l) ;

	public final StorageInfo getAccount() {
		return this.account;
	}

	public abstract List<FileEntry> listFolder(String folderId) throws CloudException;
	public abstract String downloadFile(FileEntry file, File destination)
			throws CloudException;
	public abstract void onActivityResult(int requestCode, int resultCode,
			Intent data);
	public abstract void deleteItem(FileEntry newFile) throws CloudException;
	protected abstract void openAsText(FileEntry file);
	public abstract String getItemUrl(FileEntry entry) throws CloudException;
	public abstract void streamItem(FileEntry item);
	public abstract HttpRequest getLink(FileEntry item) throws CloudException;
	public abstract void loadThumbnail(FileEntry file, int placeholderRes, final int width, final int height,
			final ImageView iconView, boolean previewNonImages, ImageView.ScaleType scaleType);
	public abstract void restoreItem(FileEntry item) throws CloudException;
	public abstract String getRootId();
	public abstract int getServiceType();
	public abstract FileEntry uploadItem(String name, long size, String mimeType, Uri fileUri, FileEntry parent)
			throws CloudException;
	public abstract FileEntry createFolder(FileEntry parent, String name)
			throws CloudException;
	public abstract void loadImage(FileEntry item, ImageView iconView, com.squareup.picasso.Callback callback, ProgressListener listener);

	public abstract void moveItem(FileEntry item, FileEntry target) throws CloudException;
	public abstract boolean canWrite();
	public abstract void renameItem(FileEntry item, String newName) throws CloudException;
	public abstract StorageInfo fetchAccount() throws CloudException;
	public abstract boolean supportsThumbnails();
	public abstract String getAccountId();
	public abstract boolean isShared();

    /**
     * Does nothing by default; providers that can stop a transfer override it.
     */
    public void cancelDownload(FileEntry entry) {
	}

}
