/*
 * Lets the user browse the device's folders from the root, pick a writable one, and pass it with
 * the received items on to the file-sending screen. The current folder is kept in shared
 * preferences, not in a field, so each step reads it again. Tapping a folder or going up saves a
 * new path, and refreshList updates the header and the choose button and restarts the loader;
 * onLoadFinished then fills the adapter. Creating a folder records its name so the reloaded list
 * can scroll to it. The text in the name dialog survives recreation and the dialog is shown again
 * on restore.
 */
package com.welnelin.unclouded.ui.pickers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.loader.WritableDirectoryLoader;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.share.SendFilesActivity;

import java.io.File;
import java.util.List;

public class ChooseLocalFolderActivity extends Activity implements LoaderManager.LoaderCallbacks<List<File>> {

    @InjectView(R.id.chooseFoldersGrid)
    protected AbsListView mAbsListView;
    @InjectView(R.id.chooseFoldersEmpty)
    protected View mEmpty;
    @InjectView(R.id.chooseFolderProgress)
    protected View mProgress;
    @InjectView(R.id.chooseFolderCurrentDirText)
    protected TextView mTvCurDirText;
    @InjectView(R.id.chooseFolderCurrentDirIcon)
    protected ImageView mIvCurDirIcon;
    @InjectView(R.id.chooseFolderMove)
    protected TextView mChoose;

    /**
     * Raw type holding the LocalFolderAdapter built in onCreate; items read back from it are cast
     * to File.
     */
    private BaseFolderAdapter adapter;

    private MaterialDialog dialog;
    /**
     * nameInput is non-null while a name dialog is open and is reset when a button is pressed;
     * onSaveInstanceState uses it to decide whether there is typed text to keep.
     */
    private EditText nameInput;
    // Name of a newly created folder; the list scrolls to it once loaded.
    private String pendingFolderName;

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> items) {
        // The list is passed to the adapter even when null or empty, so the previous folder's rows
        // are cleared.
        mProgress.setVisibility(View.GONE);
        adapter.setItems(items);
        if (items != null && items.size() != 0) {
            mAbsListView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
            // Scrolls to the newly created folder by name, then clears the name so later reloads
            // don't scroll again. For example, after creating "Photos" with a reload returning
            // [Music, Photos], it scrolls to position 1; if no entry matches, the name stays
            // pending.
            if (!TextUtils.isEmpty(pendingFolderName)) {
                for (int i=0; i<items.size(); i++) {
                    File folder = items.get(i);
                    if (folder.getName().equals(pendingFolderName)) {
                        mAbsListView.smoothScrollToPosition(i);
                        pendingFolderName = null;
                        break;
                    }
                }
            }
        } else {
            mEmpty.setVisibility(View.VISIBLE);
            mAbsListView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the layout is set, so the views
        // are built with it.
        App.applyThemeDefault(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);
        ButterKnife.inject(this);
        // Sizes the window to its content's width and the full screen height.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        mAbsListView.setOnItemClickListener(itemClickListener);
        adapter = new LocalFolderAdapter(this);
        mAbsListView.setAdapter(adapter);
        mChoose.setText(R.string.choose);
        // initLoader is used instead of restartLoader, so an existing loader's result is reused
        // after a configuration change rather than loaded again.
        refreshList(false);
    }

    // The current folder is kept in the default shared preferences.
    private static void saveCurrentPath(String path) {
        // Kept in preferences, the folder outlives the activity, so the picker reopens where the
        // user left it.
        PreferenceManager.getDefaultSharedPreferences(App.context)
                .edit().putString("choose_local_folder_parent", path).commit();
    }

    private static String getCurrentPath() {
        // With nothing saved yet, browsing starts at the root "/".
        return PreferenceManager.getDefaultSharedPreferences(App.context).
                getString("choose_local_folder_parent", "/");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reopens the name dialog with the text the user had typed; onSaveInstanceState only
        // stores a non-empty name.
        if (savedInstanceState.containsKey("ask_folder_name")) {
            String name = savedInstanceState.getString("ask_folder_name");
            if (!TextUtils.isEmpty(name)) {
                showNameDialog(name);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The open dialog is closed here and rebuilt on restore from the saved text.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (nameInput != null) {
            String folderName = nameInput.getText().toString();
            if (!TextUtils.isEmpty(folderName)) {
                outState.putString("ask_folder_name", folderName);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds and shows the folder-name dialog. A given name is filled in with the cursor at its
     * end; otherwise the default new-folder text is fully selected so that typing replaces it.
     */
    protected final void showNameDialog(String currentName) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_rename, null);
        nameInput = (EditText) contentView.findViewById(android.R.id.edit);
        nameInput.setHint(null);
        if (!TextUtils.isEmpty(currentName)) {
            nameInput.setText(currentName);
            nameInput.setSelection(currentName.length());
        } else {
            nameInput.setText(R.string.new_folder);
            nameInput.selectAll();
        }
        nameInput.requestFocus();

        dialog = App
                .createDialogBuilder(this)
                .title(R.string.folder_name)
                .customView(nameInput, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String name = nameInput.getText().toString();
                        // Cleared before acting, so a later state save doesn't store text from a
                        // dialog that is already closed.
                        nameInput = null;
                        // An empty name shows a message and reopens the dialog with the default
                        // text, so the user is asked again until a name is given or the dialog is
                        // cancelled.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(
                                    ChooseLocalFolderActivity.this,
                                    R.string.folder_name_is_empty,
                                    Toast.LENGTH_SHORT).show();
                            showNameDialog(null);
                        } else {
                            createFolder(name);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        nameInput = null;
                    }
                }).build();

        dialog.show();
    }

    /**
     * Creates the folder under the current path and reloads the list; the name kept in
     * pendingFolderName lets onLoadFinished scroll to the new entry.
     */
    protected final void createFolder(String folderName) {
        pendingFolderName = folderName;
        File file = new File(getCurrentPath());
        file = new File(file, folderName);
        file.mkdir();
        refreshList(true);
    }

    /**
     * Shows the home icon only at "/" and enables the choose button only when the current folder
     * can be written. After a path change, restartLoader is needed because initLoader would return
     * the old folder's result; both calls use id 13, so they address the same loader.
     */
    private void refreshList(boolean restartLoader) {
        mTvCurDirText.setText(getCurrentPath());
        if (getCurrentPath().equals("/")) {
            mIvCurDirIcon.setImageResource(R.drawable.ic_action_home);
        } else {
            mIvCurDirIcon.setImageResource(R.drawable.ic_action_navigation_next_item);
        }
        mChoose.setEnabled(new File(getCurrentPath()).canWrite());
        if (restartLoader) {
            getLoaderManager().restartLoader(13, null, this);
        } else {
            getLoaderManager().initLoader(13, null, this);
        }
    }


    @OnClick(R.id.chooseFolderCreate)
    public void onClickCreateFolder(View v) {
        showNameDialog(null);
    }

    @OnClick(R.id.chooseFolderCancel)
    public void onCancelClick(View v) {
        finish();
    }

    @OnClick(R.id.chooseFolderMove)
    public void onChooseClick(View v) {
        Intent intent = new Intent(this, SendFilesActivity.class);
        // The path is read again from preferences, and the items this activity received under
        // EXTRA_ITEMS are forwarded with extra_type 1.
        intent.putExtra("extra_path", ChooseLocalFolderActivity.getCurrentPath());
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_items", getIntent().getSerializableExtra("EXTRA_ITEMS"));
        startActivity(intent);
        // Finishing removes the picker, so Back from the sending screen doesn't return here.
        finish();
    }

    @OnClick(R.id.chooseFolderBack)
    public void onBackClick(View v) {
        navigateUp();
    }

    @Override
    public void onBackPressed() {
        // At the root, Back leaves the activity; anywhere else it goes up one folder instead.
        if ( "/".equals(getCurrentPath()) ) {
            super.onBackPressed();
        } else {
            navigateUp();
        }
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new WritableDirectoryLoader(getCurrentPath(), this);
    }

    private void navigateUp() {
        if (!"/".equals(getCurrentPath())) {
            // Resolves the parent of the absolute path: "/sdcard/Music" becomes "/sdcard", and
            // "/sdcard" becomes "/". The root check above keeps getParentFile from returning null.
            String parent = new File(getCurrentPath()).getAbsoluteFile().getParentFile().getAbsolutePath();
            ChooseLocalFolderActivity.saveCurrentPath(parent);
            refreshList(true);
        }
    }

    // Opens the tapped folder.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped File's absolute path becomes the new current folder, and the list reloads
            // for it.
            File item = (File) adapter.getItem(position);
            ChooseLocalFolderActivity.saveCurrentPath(item.getAbsolutePath());
            refreshList(true);
        }
    };
}
