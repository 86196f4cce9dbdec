/*
 * Lets the user browse the account's folders and pick a destination for file entries passed in the
 * intent, then queues a MoveFilesTask for them and closes. Each folder's children load through a
 * FolderSearchLoader keyed by the id of currentFolder. Clicking an item or going back replaces
 * currentFolder and restarts that loader. Creating a folder queues an AddItemTask and shows a
 * progress dialog; the TaskResult event then reloads the list, and onLoadFinished scrolls to the
 * new name. currentFolder, pendingFolderName and progressDialog are static, so they survive the
 * activity being recreated, and onCreate picks a starting folder only on a fresh start.
 */
package com.welnelin.unclouded.ui.choosefolder;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.loader.FolderSearchLoader;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.AddItemTask;
import com.welnelin.unclouded.task.MoveFilesTask;
import com.welnelin.unclouded.task.TaskResult;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderChooserActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<List<FileEntry>> {

    /**
     * Static so that onRestoreInstanceState can see that a folder creation was still running, and
     * rebuild the dialog for the new activity.
     */
    private static MaterialDialog progressDialog;
    private View.OnClickListener createListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNameDialog(null);
        }
    };
    StorageModel storage;
    /**
     * Shared by the listeners, the loader factory and the AddItemTask. It is only initialised in
     * onCreate on a fresh start, and after recreation the value kept from the previous instance is
     * reused.
     */
    static FileEntry currentFolder;
    private List<FileEntry> items;
    private FolderAdapter adapter;
    private AbsListView folderGrid;
    private TextView moveButton;
    private View emptyView;
    private View progressView;
    private TextView currentDirText;
    private ImageView currentDirIcon;
    private int operationType;
    private EditText nameInput;
    /**
     * Goes up one level by looking up the entry stored under the current folder's path for the
     * current account. An entry with a null path is left as it is, so nothing happens. A lookup
     * miss falls back to a new root entry built from the storage root id.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentFolder.path != null) {
                FileEntry parent = StorageDbManager.getInstance().getEntry(StorageDbManager.getInstance().getAccount(), currentFolder.path);
                if (parent != null) {
                    currentFolder = parent;
                    // The root entry from the database gets the localised home label in place of
                    // its stored name, so the header reads the same as the synthetic root.
                    if (currentFolder.id.equals(storage.getRootId())) {
                        currentFolder.name = getString(R.string.folders_home);
                    }
                    reloadFolders(true);
                } else {
                    currentFolder = new FileEntry();
                    currentFolder.name = getString(R.string.folders_home);
                    currentFolder.id = storage.getRootId();
                    reloadFolders(true);
                }
            }
        }
    };
    private MaterialDialog nameDialog;
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            currentFolder = (FileEntry) adapter.getItem(position);
            reloadFolders(true);
        }
    };
    private View.OnClickListener moveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Queues the job with all the entries received in the intent, and targets the folder
            // being viewed at the moment of the click.
            MoveFilesTask task = new MoveFilesTask(items, currentFolder, storage.getAccount());
            App.getTaskQueue().addJob(task);
            finish();
        }
    };
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> entries) {
        // Hides the spinner that onCreateLoader showed, before the result is applied.
        progressView.setVisibility(View.GONE);
        adapter.setItems(entries);

        if (entries == null || entries.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            folderGrid.setVisibility(View.GONE);

        } else {
            folderGrid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // Scrolls to the first entry whose name matches the folder just created, and clears
            // the pending name. If no entry matches, the name stays pending, and the next finished
            // load tries again.
            if (!TextUtils.isEmpty(pendingFolderName)) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).name.equals(pendingFolderName)) {
                        folderGrid.smoothScrollToPosition(i);
                        pendingFolderName = null;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        // Drops the adapter's reference to the loader's data once the loader is reset.
        adapter.setItems(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_folder);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Registers with the app's event bus so that a TaskResult can reach this activity;
        // onDestroy unregisters it.
        App.getEventBus().register(this, "onEvent");

        try {
            // A missing or mistyped extra ends the activity, because the cast failure is caught
            // here.
            items = (List<FileEntry>) getIntent().getSerializableExtra("EXTRA_ITEMS");
            operationType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        } catch (Exception e) {
            finish();
            return;
        }

        if (items == null || items.size() == 0) {
            finish();
            return;
        }

        emptyView = findViewById(R.id.chooseFoldersEmpty);
        progressView = findViewById(R.id.chooseFolderProgress);
        View createButton = findViewById(R.id.chooseFolderCreate);
        createButton.setOnClickListener(createListener);

        currentDirText = (TextView) findViewById(R.id.chooseFolderCurrentDirText);
        currentDirIcon = (ImageView) findViewById(R.id.chooseFolderCurrentDirIcon);


        View back = findViewById(R.id.chooseFolderBack);
        back.setOnClickListener(backListener);

        folderGrid = (AbsListView) findViewById(R.id.chooseFoldersGrid);
        folderGrid.setOnItemClickListener(itemListener);
        adapter = new FolderAdapter(this);
        folderGrid.setAdapter(adapter);

        TextView cancelButton = (TextView) findViewById(R.id.chooseFolderCancel);
        moveButton = (TextView) findViewById(R.id.chooseFolderMove);
        moveButton.setOnClickListener(moveListener);
        cancelButton.setOnClickListener(cancelListener);

        storage = StorageModel.obtainInstance(this);

        // Type 0 labels the confirm button as move and type 1 as copy. Any other value leaves the
        // label from the layout.
        switch (operationType) {
            case 0:
                moveButton.setText(R.string.move);
                break;
            case 1:
                moveButton.setText(R.string.copy);
                break;
        }

        if (savedInstanceState == null) {
            // Start in the items' parent folder when they all share one, otherwise at the root
            Set<String> paths = new HashSet<>();

            // The loop stops at the second distinct path. For example, paths "/a", "/a" leave one
            // element in the set, so the start is "/a"'s entry. Paths "/a", "/b" reach size 2, so
            // the start is the root.
            boolean allSame = true;
            for (FileEntry entry : items) {
                paths.add(entry.path);

                if (paths.size() > 1) {
                    allSame = false;
                    break;
                }
            }

            if (allSame) {
                currentFolder = StorageDbManager.getInstance().getEntry(StorageDbManager.getInstance().getAccount(), items.get(0).path);
                // If the shared parent is not in the local database, browsing starts at the root.
                if (currentFolder == null) {
                    currentFolder = new FileEntry();
                    currentFolder.name = getString(R.string.folders_home);
                    currentFolder.id = storage.getRootId();
                }
            } else {

                currentFolder = new FileEntry();
                currentFolder.name = getString(R.string.folders_home);
                currentFolder.id = storage.getRootId();
            }
        }

        updateCurrentDirText();

        // Sets the default result for the caller; nothing in this activity sets any other result.
        setResult(RESULT_CANCELED);

        // initLoader reuses a loader that already exists after recreation, so the list is not
        // fetched again.
        reloadFolders(false);
    }

    private void updateCurrentDirText() {
        // At the root only the home label is shown. Elsewhere the storage's full path for the
        // folder is shown with the folder name appended.
        String currentDir = storage.getRootId().equals(currentFolder.id) ? currentFolder.name : storage.getFullPath(currentFolder) + currentFolder.name;
        currentDirText.setText(currentDir);
    }

    @Override
    public void onBackPressed() {
        // At the root, Back leaves the activity. Deeper in, it goes up a level through the same
        // path as the on-screen back control.
        if (storage.getRootId().equals(currentFolder.id)) {
            super.onBackPressed();
        } else {
            backListener.onClick(null);
        }
    }

    public void onEventMainThread(TaskResult result) {

        // The dialog is dismissed first, for success and for failure alike.
        progressDialog.dismiss();
        progressDialog = null;

        if (result.success) {
            Toast.makeText(this, R.string.folder_created, Toast.LENGTH_SHORT).show();
            // pendingFolderName is still set at this point, so the reload also scrolls to the new
            // folder.
            reloadFolders(true);

        } else {
            String error = App.context.getString(R.string.folder_creation_failed);

            if (result.error != null) {
                if (result.error instanceof CloudException) {
                    // For a cloud failure, the message from CloudException is appended after ". ".
                    // Other errors show only the generic text.
                    error += ". " + CloudException.getErrorMessage((CloudException) result.error);
                }
            }

            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        App.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both dialogs are dismissed so that no dialog window stays tied to the activity being
        // torn down. The static progressDialog reference is kept, and onRestoreInstanceState uses
        // it as a marker.
        if (nameDialog != null && nameDialog.isShowing()) {
            nameDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // nameInput is non-null only while the name dialog is open or was cancelled by dismissal,
        // because both buttons clear it. Only a non-empty name is saved.
        if (nameInput != null) {
            String val = nameInput.getText().toString();
            if (!TextUtils.isEmpty(val)) {
                outState.putString("ask_folder_name", val);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reopens the name dialog with the text the user had typed before the recreation.
        if (savedInstanceState.containsKey("ask_folder_name")) {
            String name = savedInstanceState.getString("ask_folder_name");
            if (!TextUtils.isEmpty(name)) {
                showNameDialog(name);
            }
        }

        if (progressDialog != null) {
            // Shows a new progress dialog for this activity in place of the one dismissed on save.
            showProgressDialog();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    final void showProgressDialog() {

        // The title is the name of the folder being created, taken from pendingFolderName.
        progressDialog = App.createDialogBuilder(this)
                .title(pendingFolderName)
                .progress(true, 0)
                .build();

        progressDialog.show();
    }

    protected final void showNameDialog(String def) {
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View dialoglayout = dialogInflater.inflate(R.layout.dialog_rename, null);

        nameInput = (EditText) dialoglayout.findViewById(android.R.id.edit);
        nameInput.setHint(null);

        // A restored name keeps the cursor at its end. Otherwise the default "new folder" text is
        // fully selected, so typing replaces it.
        if (!TextUtils.isEmpty(def)) {
            nameInput.setText(def);
            nameInput.setSelection(def.length());
        } else {
            nameInput.setText(R.string.new_folder);
            nameInput.selectAll();
        }

        nameInput.requestFocus();

        nameDialog = App.createDialogBuilder(this)
                .title(R.string.folder_name)
                .customView(nameInput, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String name = nameInput.getText().toString();

                        // An empty name shows a warning and opens a new dialog with the default
                        // text.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(FolderChooserActivity.this, R.string.folder_name_is_empty, Toast.LENGTH_SHORT).show();
                            showNameDialog(null);

                        } else {
                            // Sets the pending name before the progress dialog is shown, so the
                            // dialog has its title. The task is created inside currentFolder as it
                            // stands at confirmation.
                            pendingFolderName = name;
                            showProgressDialog();
                            App.getTaskQueue().addJob(new AddItemTask(FolderChooserActivity.currentFolder, name, storage.getAccount()));
                            // Clearing the field stops onSaveInstanceState from saving a name that
                            // has already been submitted.
                            nameInput = null;
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        nameInput = null;
                    }
                })
                .build();


        nameDialog.show();
    }

    /**
     * Name of the folder being created. It serves as the progress dialog title and as the target
     * that onLoadFinished scrolls to.
     */
    static String pendingFolderName;

    private void reloadFolders(boolean restart) {
        updateCurrentDirText();

        // The home icon marks the root, and the next-item icon marks any folder below it.
        if (currentFolder.id.equals(storage.getRootId())) {
            currentDirIcon.setImageResource(R.drawable.ic_home);

        } else {
            currentDirIcon.setImageResource(R.drawable.ic_action_navigation_next_item);
        }

        // restartLoader discards the old loader, so the new currentFolder is loaded. initLoader
        // would return the old folder's data.
        if (restart) {
            getLoaderManager().restartLoader(12, null, this);
        } else {
            getLoaderManager().initLoader(12, null, this);
        }
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        // Empties the list and shows the spinner while the new folder loads.
        adapter.setItems(null);
        progressView.setVisibility(View.VISIBLE);
        return new FolderSearchLoader(this, currentFolder.id);
    }

}
