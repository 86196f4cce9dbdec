/*
 * Presents the device's primary external storage as a storage account whose entry ids are absolute
 * file paths. toCloudItem turns each java.io.File into a FileEntry, and every other operation
 * rebuilds the File from that id through toFile. For images the timestamp comes from the EXIF date
 * if present, otherwise from digits in the name, otherwise from the file's modification time;
 * videos use only the name. syncFolder walks the folder tree on a fixed pool of threads that share
 * synchronized lists and two counters, then applies the collected inserts and deletes to
 * StorageDbManager in a single pass. Most sharing, trash and delta hooks return fixed values or do
 * nothing.
 */
package com.welnelin.unclouded.model;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.LocalImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalStorageProvider extends StorageModel {

    private static Map<String, FileObserver> observers = new HashMap<>();
    /**
     * Matches the EXIF date-time layout, for example "2019:05:12 13:45:01". The static block sets
     * it to UTC, and because SimpleDateFormat keeps parse state, callers lock on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private static final Pattern dateFromNamePattern;
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Six groups, in order: a year from 2000 to 2099, then month, day, hour, minute and second
        // as two-digit pairs, with any text between them. Because the leading .* groups are greedy
        // the engine backtracks, yet for "IMG_20190512_134501.jpg" it still yields 2019, 05, 12,
        // 13, 45, 01.
        dateFromNamePattern = Pattern.compile(".*(20\\d\\d).*([0-1]\\d).*([0-3]\\d).*([0-2]\\d).*([0-5]\\d).*([0-5]\\d).*");
    }

    public LocalStorageProvider(StorageInfo account) {
        super(account);
        if (this.account == null) {
            return;
        }

        getRootId();
    }

    @Override
    public int getServiceType() {
        // fetchAccount copies this fixed code into StorageInfo.type.
        return 5;
    }

    @Override
    public void bindFragment(Fragment fragment, FileLoadCallback callback) {
        if (callback != null) {
            try {
                this.account = this.fetchAccount();
                StorageDbManager.getInstance().login(this.account);
                callback.onItemsLoaded(null, true, this, this.account);
            } catch (CloudException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public final void loadThumbnail(final FileEntry item, int placeholderRes, int width, int height, final ImageView view, boolean previewNonImages, final ImageView.ScaleType type) {

        // Images and videos are decoded asynchronously at half the requested size, with the type
        // icon as placeholder. Other types get their tinted type icon at once, so for a 200x200
        // slot a photo is loaded at 100x100.
        if (item.fileType == FileTypes.typeImage || item.fileType == FileTypes.typeVideo) {
            ChrisImageLoader.enqueue(new LocalImageLoader(this.account, item, view, width / 2, height / 2, FileTypes.getTypeIcon(item.fileType), ImageView.ScaleType.CENTER_CROP, null, null));
        } else {
            int color = App.getThemeColor(view.getContext(), com.welnelin.unclouded.R.attr.item_icon_color);
            view.setColorFilter(color);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            view.setImageResource(FileTypes.getTypeIcon(item.fileType));
        }
    }

    @Override
    public void renameItem(FileEntry item, String newName) throws CloudException {
        // The new name is resolved inside the item's current parent folder, so a rename never
        // moves the item to a different folder.
        File file = toFile(item);
        File parent = file.getParentFile().getAbsoluteFile();
        File dest = new File(parent, newName);
        file.renameTo(dest);
    }

    @Override
    public final void streamItem(FileEntry item) {

    }

    @Override
    public FileEntry createFolder(FileEntry parent, String name) throws CloudException {
        // The named folder is created below parent if missing, so the returned entry always
        // describes a directory unless mkdirs fails.
        File file = new File(parent.id);
        file = new File(file, name);
        file.mkdirs();
        return toCloudItem(file);
    }

    /**
     * Folders are removed recursively, files with a single delete.
     */
    @Override
    public void deleteItem(FileEntry item) throws CloudException {
        // An IOException from the recursive delete is printed and not thrown, so the caller sees a
        // normal return either way.
        if(item.isFolder) {
            try {
                FileUtils.deleteDirectory(toFile(item));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file = toFile(item);
            file.delete();
        }
    }

    /**
     * This works because toCloudItem stores the absolute path as the id.
     */
    protected static File toFile(FileEntry fileEntry) {
        return new File(fileEntry.id);
    }

    @Override
    public FileEntry uploadItem(String name, long size, String mimeType, Uri uri, FileEntry parent) throws CloudException {

        // A failed copy is thrown, so no entry is returned for a missing or partial file.
        File destFile = new File(parent.id, name);
        InputStream inputStream = null;

        try {
            // The source is read through the ContentResolver, so any uri that resolver can open is
            // accepted, not only file paths.
            ContentResolver cr = App.context.getContentResolver();
            inputStream = cr.openInputStream(uri);
            // commons-io creates any missing parent folders and replaces an existing file of the
            // same name.
            FileUtils.copyInputStreamToFile(inputStream, destFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw CloudException.fromLocalIOException(e);
        } finally {
            // closeQuietly also accepts the null left behind when openInputStream threw.
            IOUtils.closeQuietly(inputStream);
        }

        return toCloudItem(destFile);
    }

    @Override
    public final HttpRequest getLink(FileEntry item) throws CloudException {
        return null;
    }

    @Override
    public final String getItemUrl(FileEntry item) throws CloudException {
        return null;
    }

    @Override
    public final boolean isShared() {
        return false;
    }

    @Override
    public void moveItem(FileEntry item, FileEntry target) throws CloudException {
        // The target entry is the destination folder, and the item keeps its own name inside it.
        // Move failures are printed only.
        File source = toFile(item);
        File dest = toFile(target);

        File destFile = new File(dest, source.getName());

        if(item.isFolder) {
            try {
                FileUtils.moveDirectory(source, destFile);
            } catch(IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                FileUtils.moveFile(source, destFile);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void refresh() {

    }

    @Override
    public final void emptyTrash() throws CloudException {

    }

    @Override
    protected final boolean shouldSyncFolders() {
        return false;
    }

    @Override
    protected final boolean isIncremental() {
        return false;
    }

    @Override
    protected final StorageModel.SyncPage fetchPage(StorageInfo storageInfo, String syncToken) throws CloudException {
        return null;
    }

    @Override
    protected final String getSyncToken() throws CloudException {
        return null;
    }

    @Override
    protected final boolean hasPendingDeletes(StorageInfo storageInfo) {
        return false;
    }

    @Override
    protected final boolean needsRootSync(StorageInfo storageInfo) {
        return false;
    }

    @Override
    protected final boolean needsFullSync(StorageInfo storageInfo) {
        return false;
    }

    @Override
    protected final boolean countsChildren() {
        return false;
    }

    @Override
    public String getRootId() {
        // Every id this provider produces starts with this path.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public String getAccountId() {
        return App.context.getString(R.string.local_storage);
    }

    @Override
    protected final boolean hasMoreChanges() {
        return false;
    }

    @Override
    protected final boolean supportsDelta() {
        return false;
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final String downloadFile(FileEntry item, File destinationFile) throws CloudException{
        try {
            FileUtils.copyFile(toFile(item), destinationFile);
        } catch (IOException e) {
            throw CloudException.fromLocalIOException(e);
        }
        return null;
    }

    @Override
    public final StorageInfo fetchAccount() throws CloudException {
        // email carries the root path and userId the fixed "localsdcard". The quota fields are
        // computed from StatFs over the root, using the int getters before API 18 and the long
        // getters from API 18 on.
        final StorageInfo info = new StorageInfo();
        info.type = getServiceType();
        info.userId = getAccountType();
        info.username = getDisplayName();
        info.email = getRootId();
        info.accessKey = getAccountName();

        StatFs statFs = new StatFs(getRootId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            info.quotaTotal = totalBytes(statFs);
            info.quotaUsed = info.quotaTotal - availableBytes(statFs);
        } else {
            info.quotaTotal = totalBytesApi18(statFs);
            info.quotaUsed = info.quotaTotal - availableBytesApi18(statFs);
        }

        return info;
    }

    protected String getAccountName() {
        return null;
    }

    protected String getDisplayName() {
        return App.context.getString(R.string.local_storage);
    }

    protected String getAccountType() {
        return "localsdcard";
    }

    @Override
    public final void restoreItem(FileEntry item) throws CloudException {

    }

    @Override
    public final void loadImage(FileEntry item, ImageView imageView, com.squareup.picasso.Callback callback, ProgressListener listener) {
        // The image is decoded to a square sized by the shorter screen side: a 1080x1920 screen
        // gives 1080x1080, shown with FIT_CENTER and no placeholder (-1).
        int min = Math.min(App.context.getResources().getDisplayMetrics().widthPixels, App.context.getResources().getDisplayMetrics().heightPixels);
        ChrisImageLoader.enqueue(new LocalImageLoader(this.account, item, imageView, min, min, -1, ImageView.ScaleType.FIT_CENTER, callback, listener));
    }

    protected static long availableBytes(StatFs statFs) {
        // The cast to long happens before the multiply, because 4096-byte blocks times 600000
        // blocks is 2457600000, which is more than the largest int.
        return ((long)statFs.getBlockSize() * statFs.getAvailableBlocks());
    }

    protected static long totalBytes(StatFs statFs) {
        return ((long)statFs.getBlockSize() * statFs.getBlockCount());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected static long availableBytesApi18(StatFs statFs) {
        return (statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected static long totalBytesApi18(StatFs statFs) {
        return (statFs.getBlockSizeLong() * statFs.getBlockCountLong());
    }

    @Override
    public final List<FileEntry> listFolder(final String folderId) throws CloudException {
        // listFiles returns null when the path is not a readable directory, and in that case the
        // result is an empty list. The order of the entries follows the file system and is not
        // sorted.
        File file = new File(folderId);
        List<FileEntry> entries = new ArrayList<>();
        File[] files = file.listFiles();
        if(files != null) {
            for(File child : files) {
                if(child != null)
                    entries.add(toCloudItem(child));
            }
        }

        return entries;
    }

    protected static FileEntry toCloudItem(File file) {
        // The timestamp is in seconds, path holds the parent folder's absolute path, and folders
        // always get size 0 and the folder type.
        FileEntry entry = new FileEntry();
        entry.id = file.getAbsolutePath();
        entry.isFolder = file.isDirectory();
        entry.timestamp = file.lastModified() / 1000;
        entry.path = file.getAbsoluteFile().getParentFile().getAbsolutePath();
        entry.name = file.getName();

        if (entry.isFolder) {
            entry.size = 0;
            entry.fileType = FileTypes.typeFolder;
        } else {
            entry.size = file.length();
            entry.fileType = FileTypes.getFileType(entry, null);
        }

        // Precedence for images is the EXIF DATETIME first, then the date in the name, and finally
        // the modification time that was set above.
        if(entry.fileType == FileTypes.typeImage) {
            try {
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                String timestamp = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if(timestamp != null) {
                    // the shared format is used from several sync threads at once
                    synchronized (dateFormat) {
                        entry.timestamp = dateFormat.parse(timestamp).getTime() / 1000;
                    }
                } else {
                    //parse the timestamp from the filename, if possible
                    if(entry.name.matches(".*(20\\d\\d).*([0-1]\\d).*([0-3]\\d).*([0-2]\\d).*([0-5]\\d).*([0-5]\\d).*")) {
                        entry.timestamp = parseDateFromName(entry.name);
                    }
                }
            } catch(IOException | ParseException e) {
                e.printStackTrace();
                //parse the timestamp from the filename, if possible
                if(entry.name.matches(".*(20\\d\\d).*([0-1]\\d).*([0-3]\\d).*([0-2]\\d).*([0-5]\\d).*([0-5]\\d).*")) {
                    entry.timestamp = parseDateFromName(entry.name);
                }
            }
        } else if(entry.fileType == FileTypes.typeVideo) {
            // Videos skip EXIF and can only override the modification time with a date taken from
            // their name.
            if(entry.name.matches(".*(20\\d\\d).*([0-1]\\d).*([0-3]\\d).*([0-2]\\d).*([0-5]\\d).*([0-5]\\d).*")) {
                entry.timestamp = parseDateFromName(entry.name);
            }
        }

        return entry;
    }


    /**
     * Callers check that the name matches first, so find() succeeds. For "IMG_20190512_134501.jpg"
     * the result is 2019, month 5-1=4 (zero-based), day 12, 13:45:01. That time is read in the
     * device's default time zone, unlike EXIF times, which are read as UTC. Calendar is lenient by
     * default, so a pair such as month "19" rolls over into the next year.
     */
    private static long parseDateFromName(String name) {
        Matcher m = dateFromNamePattern.matcher(name);
        m.find();

        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2)) - 1;
        int day = Integer.parseInt(m.group(3));
        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = Integer.parseInt(m.group(6));

        return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis() / 1000;
    }

    @Override
    protected final List<FileEntry> getPendingItems() throws CloudException {
        return null;
    }

    @Override
    public final boolean supportsThumbnails() {
        return false;
    }

    @Override
    public final boolean canWrite() {
        return false;
    }

    @Override
    protected final void openAsText(FileEntry item) {

    }

    @Override
    protected final void openDownload(FileEntry item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(toFile(item)), FileTypes.getMimeType(item));
        App.getInstance().currentActivity.startActivity(Intent.createChooser(intent, "Open " + item.name));
    }

    /**
     * Walks the folder tree below targetFolder with a pool of worker threads and applies the differences to the database.
     *
     * @param account The account we use to sync
     * @param targetFolder The folder the walk starts from
     */
    @Override
    protected final void syncFolder(StorageInfo account, FileEntry targetFolder) throws CloudException {
        // totalFolders counts the folders that have been queued and completedFolders those that
        // are finished. The root is counted before its task runs, so the wait loop cannot see 0 ==
        // 0 and exit early.
        final AtomicInteger totalFolders = new AtomicInteger(0);
        final AtomicInteger completedFolders = new AtomicInteger(0);
        // Sixteen fixed threads with an unbounded queue, so execute never rejects the tasks that
        // workers add recursively.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(16, 16, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // These lists are synchronized because every worker thread appends to them.
        final List<FileEntry> toInsert = Collections.synchronizedList(new LinkedList<FileEntry>());
        final List<FileEntry> toDelete = Collections.synchronizedList(new LinkedList<FileEntry>());
        // Holds folder ids whose stored sizes are reset once the walk ends. A set drops ids that
        // several folders add.
        final Set<String> toZeroCheck = Collections.synchronizedSet(new HashSet<String>());

        totalFolders.incrementAndGet();
        final StorageInfo storageInfo = account;
        final FileEntry parent = targetFolder;

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    syncFolder(storageInfo, parent, toDelete, toInsert, toZeroCheck, executor, totalFolders, completedFolders);
                } catch (CloudException | RuntimeException e) {
                    e.printStackTrace();
                    completedFolders.incrementAndGet();
                }
            }
        });

        // wait until every queued folder has been processed
        do {
            // Polls rather than joins because workers keep adding tasks. A worker that throws
            // still increments completedFolders.
            SystemClock.sleep(100);
        } while(completedFolders.get() < totalFolders.get());
        executor.shutdown();

        // The steps run in order: insert new entries, remove the vanished ones, then reset sizes
        // for the folders that were touched.
        StorageDbManager.getInstance().writeEntries(account, null, toInsert);

        StorageDbManager.getInstance().removeEntries(account, toDelete);

        StorageDbManager.getInstance().resetSizes(account, toZeroCheck);

        //delete all items whose parent got deleted
        for(FileEntry entry : toDelete) {
            StorageDbManager dbManager = StorageDbManager.getInstance();
            // Removes every row whose _id begins with the deleted id plus "/", that is, all of its
            // descendants. The slash keeps "/sdcard/a" from also matching "/sdcard/ab".
            dbManager.dbHelper.getWritableDatabase().delete(account.getUserIdKey(), "substr(_id, 1, length(?)) = ?", new String[]{entry.id + "/", entry.id + "/"});
        }
    }

    /**
     * Diffs one folder's database children against its current disk listing, adds the results to
     * the shared collections and queues a task for each subfolder found on disk.
     */
    protected final void syncFolder(final StorageInfo storageInfo, final FileEntry parent, final List<FileEntry> toDelete, final List<FileEntry> toInsert,
                                 final Set<String> toZeroCheck, final ThreadPoolExecutor executor,
                                 final AtomicInteger totalFolders, final AtomicInteger completedFolders) throws CloudException {
        List<FileEntry> databaseItems = StorageDbManager.getInstance().getChildren(storageInfo, parent.id, true);

        List<FileEntry> cloudItems = listFolder(parent.id);

        // An empty database folder means all entries on disk are new, so the diff is skipped.
        if (databaseItems.size() == 0) {
            //no need to check if anything was deleted or inserted, nothing is in our database
            toInsert.addAll(cloudItems);
        } else {
            //diff the entries
            toDelete.addAll(subtractEntries(databaseItems, cloudItems));
            toInsert.addAll(diffEntries(databaseItems, cloudItems));

            // The sizes checked here are those of the shared lists, which every worker has filled
            // so far, and not only this folder's own diff.
            if (toDelete.size() > 0 || toInsert.size() > 0) {
                // Adds the ids from getPathIds(parent) together with the folder itself.
                toZeroCheck.addAll(getPathIds(parent));
                toZeroCheck.add(parent.id);
            }
        }

        for (final FileEntry folder : cloudItems) {
            if (folder == null) {
                continue;
            }
            if (folder.isFolder) {
                // Each subfolder is counted before it is queued, so totalFolders stays ahead of
                // completedFolders while work remains.
                totalFolders.incrementAndGet();
                executor.execute(new Runnable() {
                    @Override
                    public void run()  {
                        try {
                            syncFolder(storageInfo, folder, toDelete, toInsert, toZeroCheck, executor, totalFolders, completedFolders);
                        } catch (CloudException | RuntimeException e) {
                            e.printStackTrace();
                            // A folder that fails still counts as done, so the wait below ends.
                            completedFolders.incrementAndGet();
                        }
                    }
                });
            }
        }
        // This folder is marked done only after all its subfolders have been counted, so the two
        // counters meet only after the whole tree has been walked.
        completedFolders.incrementAndGet();
    }
}
