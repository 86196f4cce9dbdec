/*
 * Turns a list's checked rows into file actions: it installs click and long-click listeners, keeps
 * the contextual action mode's title, subtitle and menu in step with the checked rows, and sends
 * each menu action to an activity, a queued task or a confirmation dialog. Each action reads the
 * selection through getCheckedItems, which accepts adapters that return either FileEntry objects
 * or Cursor rows. The delete and rename dialogs live in static fields, so they outlast the
 * instance that built them; onCreateActionMode shows them again. It also answers IntPair events
 * with the screen position and size of the matching row's largest image.
 */
package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.downloadstate.IntPair;
import com.welnelin.unclouded.downloadstate.PhotoLayoutEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.DeleteFilesTask;
import com.welnelin.unclouded.task.DeleteItemsTask;
import com.welnelin.unclouded.task.RenameFileTask;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.pickers.ChooseLocalFolderActivity;
import com.welnelin.unclouded.ui.share.SendFilesActivity;
import com.welnelin.unclouded.ui.share.SendLinksActivity;
import com.welnelin.unclouded.util.FormatUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Bridges a list's multi-choice mode to file actions. It registers for application-wide lifecycle
 * callbacks and on App.getEventBus() in the constructor, and releases both only when its own
 * activity is destroyed.
 */
public class SelectionActionController implements Application.ActivityLifecycleCallbacks, AbsListView.MultiChoiceModeListener {

    /**
     * The list whose checked positions define the selection; every action and menu update reads
     * from it.
     */
    protected AbsListView listView;

    /**
     * Opens clicked items, reports whether the storage is writable, and supplies the account each
     * queued task runs against.
     */
    private StorageModel presenter;
    /**
     * The activity passed to the constructor, kept as a Context; onActivityDestroyed compares it
     * by identity.
     */
    private Context activity;
    /**
     * Static, so a dialog built under one activity instance is still seen after recreation; it is
     * null when no delete confirmation is pending.
     */
    private static MaterialDialog deleteDialog;
    private static MaterialDialog renameDialog;
    /**
     * The rename dialog's text field, kept so its typed text can be handed to the dialog rebuilt
     * in onCreateActionMode.
     */
    private static EditText renameInput;
    /**
     * True while select-all is checking rows one by one, so that onItemCheckedStateChanged can
     * skip the per-row updates.
     */
    private boolean selectingAll;
    /**
     * The clicked row's top offset, recorded on each item click.
     */
    private int savedListTop;

    /**
     * Returns the FileEntry for an adapter position, or null if the adapter item is neither a
     * FileEntry nor a Cursor.
     */
    protected FileEntry getEntryAt(int position) {
        FileEntry entry = null;
        Object object = listView.getAdapter().getItem(position);
        if (object instanceof FileEntry) {
            entry = (FileEntry) object;
        } else if (object instanceof Cursor) {
            Cursor cursor = (Cursor) object;
            // A cursor adapter hands out its shared cursor, so the position is saved here and
            // restored after the row is read, leaving the adapter's own cursor position as it was.
            int savedPosition = cursor.getPosition();
            cursor.moveToPosition(position);
            entry = StorageDbManager.cursorToEntry(cursor);
            cursor.moveToPosition(savedPosition);
        }
        return entry;
    }

    /**
     * Returns the adapter's cursor for cursor-backed lists and null otherwise; item clicks pass it
     * to openItem alongside the entry.
     */
    protected Cursor getCursorAt (int position) {
        Object object = listView.getAdapter().getItem(position);
        Cursor result = null;
        if (object != null && object instanceof Cursor) {
            result = (Cursor) object;
        }
        return result;
    }


    /**
     * Finds the row whose adapter position equals intPair.end and posts its largest ImageView's
     * on-screen top-left and size as a PhotoLayoutEvent.
     */
    public void onEventMainThread(IntPair intPair) {
        boolean eventHandled = false;
        for (int i = 0; !eventHandled && i < listView.getChildCount(); i++) {
            View rootView = listView.getChildAt(i);
            // Child views are recycled, so each visible child is mapped back to its adapter
            // position rather than indexed by the target position directly.
            if (listView.getPositionForView(rootView) == intPair.end) {
                int[] topLeft = new int[2];
                ImageView largestImage = StorageModel.findLargestImage((ViewGroup) rootView, null);
                largestImage.getLocationOnScreen(topLeft);
                int x = topLeft[0];
                int y = topLeft[1];
                App.getEventBus().post(new PhotoLayoutEvent(x, y, largestImage.getWidth(), largestImage.getHeight()));
                eventHandled = true;
            }
        }
        // The item is off screen: scroll to it and report its coordinates once laid out
        if (!eventHandled) {
            // Scrolls so the target row is created, then waits for the next pre-draw pass, when
            // the new children have been laid out and their positions and sizes are valid.
            listView.setSelection(intPair.end);
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so it runs for a single frame only.
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View rootView = listView.getChildAt(i);
                        if (listView.getPositionForView(rootView) == intPair.end) {
                            int[] topLeft = new int[2];
                            ImageView largestImage = StorageModel.findLargestImage((ViewGroup) rootView, null);
                            largestImage.getLocationOnScreen(topLeft);
                            int x = topLeft[0];
                            int y = topLeft[1];
                            App.getEventBus().post(new PhotoLayoutEvent(x, y, largestImage.getWidth(), largestImage.getHeight()));
                        }
                    }
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }

    /**
     * Wires the list's click listeners, creates the presenter for the given storage, and
     * subscribes to app lifecycle and bus events.
     */
    public SelectionActionController(AbsListView absListView, Activity activity, StorageInfo storageInfo) {
        this.listView = absListView;
        AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long click flips the row's checked state, and returning true keeps the click
                // from also being handled as a normal item click.
                listView.setItemChecked(position, !listView.isItemChecked(position));
                return true;
            }
        };
        absListView.setOnItemLongClickListener(itemLongClickListener);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's top is recorded before the item is opened.
                savedListTop = view.getTop();
                // The entry and cursor are both looked up by position; for a FileEntry adapter the
                // cursor argument is null.
                presenter.openItem(view, getEntryAt(position), position, null, getCursorAt(position));
            }
        };
        absListView.setOnItemClickListener(itemClickListener);
        // The presenter is assigned after the click listeners are set, but those listeners only
        // read it when a click arrives, which happens later.
        presenter = StorageModel.createWithAccount(activity, storageInfo);
        this.activity = activity;
        App.getInstance().registerActivityLifecycleCallbacks(this);
        App.getEventBus().register(this, "onEvent");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Lifecycle callbacks arrive for every activity in the app, so only the destruction of this
     * controller's own activity releases the registrations.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            App.getInstance().unregisterActivityLifecycleCallbacks(this);
            App.getEventBus().unregister(this);
            // The dialogs are dismissed but not cleared, so a recreated activity's action mode can
            // show them again. A finished activity is not recreated, so they are cleared then.
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            if (renameDialog != null && renameDialog.isShowing()) {
                renameDialog.dismiss();
            }
            if (activity.isFinishing()) {
                deleteDialog = null;
                renameDialog = null;
                renameInput = null;
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Rename acts on one entry, so it is hidden once two or more rows are checked.
        menu.findItem(R.id.rename).setVisible(listView.getCheckedItemCount() <= 1);
        if (!presenter.canWrite()) {
            menu.findItem(R.id.sendLinks).setVisible(false);
        } else {
            menu.findItem(R.id.sendLinks).setVisible(true);
        }

        // Restore is shown only if every checked entry has a nonzero sortOrder; one entry with
        // sortOrder 0 hides it, and with nothing checked it stays visible.
        MenuItem item = menu.findItem(R.id.action_restore);
        boolean isVisible = true;
        List<FileEntry> checkedItems = getCheckedItems();
        for (FileEntry entry : checkedItems) {
            if (entry.sortOrder == 0) {
                isVisible = false;
                break;
            }
        }
        item.setVisible(isVisible);
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setDrawerLocked(false);
        }
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setDrawerLocked(true);
        }
        actionMode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The title and subtitle are set once, after the next global layout, when the
                // checked count reflects the list's current state.
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int checked = listView.getCheckedItemCount();
                actionMode.setTitle(getSelectedTitle(checked));
                actionMode.setSubtitle(getSelectedSizeText());
            }
        });

        // A non-null static dialog means a confirmation was still pending when the previous
        // activity instance was destroyed, so it is rebuilt here under the new activity.
        if (deleteDialog != null) {
            showDeleteDialog();
        }
        if (renameDialog != null) {
            // The text typed into the old rename field is carried over into the new dialog.
            showRenameDialog(renameInput.getText().toString());
        }

        return true;
    }

    /**
     * Picks the singular string only for exactly one row; 0, 2 or more use the plural, e.g. 3
     * formats the plural string with 3.
     */
    private static CharSequence getSelectedTitle(int checked) {
        String title;
        if (checked == 1) {
            title = String.format(App.context.getString(R.string.selected_singular), checked);
        } else {
            title = String.format(App.context.getString(R.string.selected_plural), checked);
        }
        return title;
    }

    /**
     * Sums the sizes of the non-null checked entries and formats the total, e.g. entries of 1024
     * and 2048 bytes give formatBytes(3072).
     */
    private String getSelectedSizeText() {
        List<FileEntry> entries = getCheckedItems();
        long size = 0;
        for (FileEntry entry : entries) {
            if (entry != null) {
                size += entry.size;
            }
        }
        return FormatUtils.formatBytes(size);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // During select-all each setItemChecked call fires this callback, so updates are deferred
        // until the last position arrives; at that point the flag is cleared and one refresh
        // covers them all.
        if (!selectingAll || position == listView.getCount() - 1) {
            selectingAll = false;
            mode.setTitle(getSelectedTitle(listView.getCheckedItemCount()));
            mode.setSubtitle(getSelectedSizeText());
            mode.invalidate(); // this is so we can check and hide the rename
            // item if multiple are selected
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.selectAll) {
            try {
                // Every row is checked one at a time, which for a very large list can exhaust
                // memory.
                int itemCount = listView.getCount();
                selectingAll = true;
                // select all
                for (int i = 0; i < itemCount; i++) {
                    listView.setItemChecked(i, true);
                }
            } catch (OutOfMemoryError e) {
                Toast.makeText(App.context, App.context.getString(R.string.select_error_too_many_files), Toast.LENGTH_SHORT).show();
                selectingAll = false;
            }
            return true;
        }
        switch (menuItem.getItemId()) {
            case R.id.action_download: {
                // Downloads and file sending refuse any selection that contains a folder.
                if (!hasFolderSelected()) {
                    Intent intent = new Intent(activity,
                            ChooseLocalFolderActivity.class);
                    // getCheckedItems returns a LinkedList, which implements Serializable, so this
                    // cast holds for the list itself.
                    intent.putExtra("EXTRA_ITEMS", (Serializable) getCheckedItems());
                    activity.startActivity(intent);
                    // The checked rows are cleared once the target activity has been started.
                    clearCheckedItems();
                } else {
                    Toast.makeText(activity, R.string.you_can_t_download_folders_,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.action_restore: {
                List<FileEntry> entries = getCheckedItems();
                // Restore queues a DeleteFilesTask for the checked entries under the presenter's
                // account.
                App.getTaskQueue().addJob(new DeleteFilesTask(entries, presenter.getAccount()));
                clearCheckedItems();
                return true;
            }
            case R.id.delete: {
                showDeleteDialog();
                return true;
            }
            case R.id.sendFiles: {
                if (!hasFolderSelected()) {
                    Intent intent = new Intent(activity, SendFilesActivity.class);
                    intent.putExtra("extra_items", (Serializable) getCheckedItems());
                    activity.startActivity(intent);
                    clearCheckedItems();
                } else {
                    Toast.makeText(activity, R.string.you_can_t_download_folders_,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.sendLinks: {
                Intent intent = new Intent(activity,
                        SendLinksActivity.class);
                intent.putExtra("EXTRA_ITEMS", (Serializable) getCheckedItems());
                activity.startActivity(intent);
                clearCheckedItems();
                return true;
            }
            case R.id.rename: {
                showRenameDialog(null);
                return true;
            }
            case R.id.cut: {
                Intent intent = new Intent(activity, FolderChooserActivity.class);
                intent.putExtra("EXTRA_TYPE", 0);
                intent.putExtra("EXTRA_ITEMS", (Serializable) getCheckedItems());
                activity.startActivity(intent);
                clearCheckedItems();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Returns true as soon as one checked entry is a folder, and false for an empty selection.
     */
    private boolean hasFolderSelected() {
        boolean containsFolders = false;
        List<FileEntry> checkedItems = getCheckedItems();
        for (FileEntry entry : checkedItems) {
            if (entry.isFolder) {
                containsFolders = true;
                break;
            }
        }
        return containsFolders;
    }

    /**
     * Builds and shows the rename dialog for the first checked entry, pre-filled either with
     * initialText or with the entry's current name.
     */
    private void showRenameDialog(final String initialText) {
        final List<FileEntry> entries = getCheckedItems();
        // With nothing checked yet, the method posts itself to the main handler and tries again on
        // a later pass instead of building a dialog with no entry.
        if (entries.size() > 0) {
            final FileEntry entry = entries.get(0);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
            final String title = App.context.getString(R.string.rename_file);
            renameInput = (EditText) view.findViewById(android.R.id.edit);
            // Restored text keeps the cursor at its end, while a fresh dialog selects the whole
            // current name so typing replaces it.
            if (!TextUtils.isEmpty(initialText)) {
                renameInput.setText(initialText);
                renameInput.setSelection(initialText.length());
            } else {
                renameInput.setText(entry.name);
                renameInput.selectAll();
            }
            renameDialog = App.createDialogBuilder(activity).title(title).customView(view, true).positiveText(R.string.ok).negativeText(R.string.cancel).cancelable(false).callback(
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // An empty name only shows a toast; no task is queued, and the dialog
                            // state and selection are still cleared.
                            String text = renameInput.getText().toString();
                            if (TextUtils.isEmpty(text)) {
                                Toast.makeText(activity, R.string.file_name_is_empty, Toast.LENGTH_SHORT).show();
                            } else {
                                App.getTaskQueue().addJob(new RenameFileTask(entry, text, presenter.getAccount()));
                            }
                            // Clearing the static fields marks the rename as finished, so
                            // onCreateActionMode will not show the dialog again.
                            renameInput = null;
                            renameDialog = null;
                            clearCheckedItems();
                        }

                        @Override public void onNegative(MaterialDialog dialog) {
                            renameInput = null;
                            renameDialog = null;
                            clearCheckedItems();
                        }
                    }).build();
            renameDialog.show();
        } else {
            App.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showRenameDialog(initialText);
                }
            });
        }
    }

    /**
     * Builds the delete confirmation from the checked items' HTML summary; like rename, it retries
     * through the main handler while nothing is checked.
     */
    private void showDeleteDialog() {
        final List<FileEntry> items = getCheckedItems();
        if (items.size() > 0) {
            String message = activity.getString(R.string.delete_message) + FormatUtils.buildSummaryHtml(items);
            deleteDialog = App.createDialogBuilder(activity).cancelable(false).title(
                    Html.fromHtml(App.context.getString(R.string.delete_confirm))).content(Html.fromHtml(message)).positiveText(R.string.yes).negativeText(R.string.no).callback(
                    new MaterialDialog.ButtonCallback() {
                        @Override public void onPositive(MaterialDialog dialog) {
                            // The static field is cleared first, so a later action mode does not
                            // show the dialog again.
                            deleteDialog = null;
                            // The checked items are read again when Yes is clicked rather than
                            // reusing the list used to build the message.
                            App.getTaskQueue().addJob(new DeleteItemsTask(presenter.getAccount(), getCheckedItems()));
                            clearCheckedItems();
                        }

                        @Override public void onNegative(MaterialDialog dialog) {
                            // No only drops the dialog reference; the selection stays checked.
                            deleteDialog = null;
                        }
                    }).build();
            deleteDialog.show();
        } else {
            App.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showDeleteDialog();
                }
            });
        }
    }

    /**
     * The sparse array can keep entries whose value is false, so only positions still marked true
     * are unchecked.
     */
    private void clearCheckedItems() {
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        for (int i = 0; i < checkedPositions.size(); i++) {
            int pos = checkedPositions.keyAt(i);
            if (checkedPositions.get(pos)) {
                listView.setItemChecked(pos, false);
            }
        }
    }

    /**
     * Returns the checked rows as FileEntry objects in the ascending position order of the sparse
     * array, skipping positions whose adapter item is neither a FileEntry nor a Cursor.
     */
    protected final List<FileEntry> getCheckedItems() {
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        List<Integer> checkedItemPositions = new LinkedList<>();
        // Positions are gathered first, keeping only those still marked true, before any adapter
        // item is read.
        for (int i = 0; i < checkedPositions.size(); i++) {
            int pos = checkedPositions.keyAt(i);
            if (checkedPositions.get(pos)) {
                checkedItemPositions.add(pos);
            }
        }
        List<FileEntry> result = new LinkedList<>();
        for (int pos : checkedItemPositions) {
            Object object = listView.getAdapter().getItem(pos);
            if (object instanceof FileEntry) {
                result.add((FileEntry) object);
            } else if (object instanceof Cursor) {
                Cursor cursor = (Cursor) object;
                // As in getEntryAt, the shared cursor's position is restored after each row is
                // read.
                int savedPosition = cursor.getPosition();
                cursor.moveToPosition(pos);
                FileEntry fileEntry = StorageDbManager.cursorToEntry(cursor);
                cursor.moveToPosition(savedPosition);
                result.add(fileEntry);
            }
        }
        return result;
    }
}
