/*
 * Base folder picker: shows the subfolders of the current folder and lets the user open one, go
 * up, create one, or choose the current folder. Subclasses supply the folder type T, the adapter,
 * current-folder storage, path operations and the loader. Each navigation calls
 * loadFolderContents, which shows the progress view and starts or restarts loader 19;
 * onLoadFinished then fills the adapter. positionHistory records the clicked position on each
 * descent so going up can select it again, and scrollTargetName makes the list scroll to a folder
 * just created.
 */
package com.welnelin.unclouded.ui.pickers;

import android.app.Activity;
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

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.ui.App;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractChooseFolderActivity<T> extends Activity implements LoaderManager.LoaderCallbacks {

	@InjectView(android.R.id.content)
	protected ViewGroup mContent;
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
	 * A stack of list positions, pushed on each folder open and popped at most once per navigateUp
	 * in onLoadFinished.
	 */
	private LinkedList<Integer> positionHistory = new LinkedList<Integer>();

	private BaseFolderAdapter<T> folderAdapter;

	/**
	 * Set by navigateUp; it is consumed only by a load that has folders and no pending scroll
	 * target.
	 */
	private boolean restoreSelectionPending;
	private MaterialDialog folderNameDialog;
	private EditText folderNameInput;
	/**
	 * Name of a folder just created. It is kept until a load lists it, and while it is set,
	 * position restore is skipped.
	 */
	private String scrollTargetName;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			positionHistory.add(position);
			T folder = (T) folderAdapter.getItem(position);
			openFolder(folder);
		}
	};

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		LoadResult<List<T>> result = (LoadResult<List<T>>) data;

		// On error the progress view stays visible and the list is left as it was.
		if (result.error != null) {
			return;
		}

		List<T> folders = result.data;

		mProgress.setVisibility(View.GONE);

		folderAdapter.setItems(folders);
		if (folders != null && folders.size() != 0) {
			mAbsListView.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);

			// A pending scroll target wins over restoring the remembered position. If the name is
			// not in this result, the target stays set for a later load.
			if (!TextUtils.isEmpty(scrollTargetName)) {
				int index = -1;
				for (int i = 0; i < folders.size(); i++) {
					if (getFolderName(folders.get(i)).equals(scrollTargetName)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					mAbsListView.smoothScrollToPosition(index);
					scrollTargetName = null;
				}
			} else {

				if (!positionHistory.isEmpty() && restoreSelectionPending) {
					// Pops the position recorded when the child was opened from this parent. For
					// example, history [3, 7] after two descents gives 7 when going up once.
					int position = positionHistory.pollLast();

					mAbsListView.setSelection(position);

					restoreSelectionPending = false;
				}
			}
		} else {
			mEmpty.setVisibility(View.VISIBLE);
			mAbsListView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the injected view fields once the activity is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		App.applyThemeDefault(this, true);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_folder);

		ButterKnife.inject(this);

		// Sizes the window to its content's width and the full height.
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mAbsListView.setOnItemClickListener(itemClickListener);
		folderAdapter = this.createAdapter();

		mAbsListView.setAdapter(folderAdapter);
		mChoose.setText(R.string.choose);

		// The result defaults to RESULT_CANCELED, so leaving by cancel or back returns canceled.
		loadFolderContents(false);
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reopens the name dialog with the text saved by onSaveInstanceState.
		if (savedInstanceState.containsKey("ask_folder_name")) {
			String text = savedInstanceState.getString("ask_folder_name");
			if (!TextUtils.isEmpty(text)) {
				showNameDialog(text);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The dialog is not kept across recreation: it is dismissed here, and only its non-empty
		// text is saved so onRestoreInstanceState can rebuild it.
		if (folderNameDialog != null && folderNameDialog.isShowing()) {
			folderNameDialog.dismiss();
		}
		if (folderNameInput != null) {
			String text = folderNameInput.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				outState.putString("ask_folder_name", text);
			}
		}
		super.onSaveInstanceState(outState);
	}

	protected final void showNameDialog(String previousName) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_rename, mContent, false);
		folderNameInput = (EditText) view.findViewById(android.R.id.edit);
		folderNameInput.setHint(null);

		// A previous name keeps the cursor at its end; otherwise the default name is fully
		// selected so typing replaces it.
		if (!TextUtils.isEmpty(previousName)) {
			folderNameInput.setText(previousName);
			folderNameInput.setSelection(previousName.length());
		} else {
			folderNameInput.setText(R.string.new_folder);
			folderNameInput.selectAll();
		}
		folderNameInput.requestFocus();
		folderNameDialog = App.createDialogBuilder(this).title(R.string.folder_name).customView(folderNameInput, true)
				.positiveText(R.string.ok).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public final void onPositive(MaterialDialog dialog) {
						String name = AbstractChooseFolderActivity.this.folderNameInput.getText().toString();
						// Cleared at once so a later save does not store text from a finished
						// dialog; an empty name reopens the dialog with the default text.
						folderNameInput = null;
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(AbstractChooseFolderActivity.this, R.string.folder_name_is_empty,
									Toast.LENGTH_SHORT).show();
							showNameDialog(null);
						} else {
							createFolder(name);
						}
					}

					@Override
					public final void onNegative(MaterialDialog dialog) {
						folderNameInput = null;
					}
				}).build();
		folderNameDialog.show();
	}

	protected abstract String getFolderName(T folder);

	protected final void createFolder(String name) {
		// Remembering the name lets onLoadFinished scroll to the new folder once a load lists it.
		this.scrollTargetName = name;
		createFolderIn(this.scrollTargetName, getCurrentFolder());
	}

	protected final void openFolder(T folder) {
		this.setCurrentFolder(folder);
		loadFolderContents(true);
	}

	/**
	 * restart false uses initLoader, which returns an existing loader's result after recreation;
	 * true forces a fresh load for the new current folder.
	 */
	private void loadFolderContents(boolean restart) {
		mAbsListView.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mTvCurDirText.setText(getDisplayPath(this.getCurrentFolder()));
		if (isRootFolder(this.getCurrentFolder())) {
			mIvCurDirIcon.setImageResource(R.drawable.ic_action_home);
		} else {
			mIvCurDirIcon.setImageResource(R.drawable.ic_action_navigation_next_item);
		}
		mChoose.setEnabled(true);
		if (restart) {
			getLoaderManager().restartLoader(19, null, this);
		} else {
			getLoaderManager().initLoader(19, null, this);
		}
	}

	@OnClick(R.id.chooseFolderCreate)
	public void onClickCreateFolder(View view) {
		showNameDialog(null);
	}

	@OnClick(R.id.chooseFolderCancel)
	public void onCancelClick(View view) {
		finish();
	}

	@OnClick(R.id.chooseFolderMove)
	public void onChooseClick(View view) {
		chooseFolder(this.getCurrentFolder());
	}

	@OnClick(R.id.chooseFolderBack)
	public void onBackClick(View view) {
		navigateUp();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the picker only when the current folder equals "/"; otherwise it goes up
		// like the back button.
		if ("/".equals(getCurrentFolder())) {
			super.onBackPressed();
		} else {
			navigateUp();
		}
	}

	private void navigateUp() {
		// Does nothing at the root folder.
		if (!isRootFolder(getCurrentFolder())) {
			// go up
			this.restoreSelectionPending = true;
			T path = getParentFolder(getCurrentFolder());

			this.setCurrentFolder(path);
			loadFolderContents(true);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	protected abstract BaseFolderAdapter<T> createAdapter();

	protected abstract T getCurrentFolder();

	protected abstract void setCurrentFolder(T folder);

	protected abstract void chooseFolder(T folder);

	protected abstract String getDisplayPath(T folder);

	protected abstract boolean isRootFolder(T folder);

	protected abstract void createFolderIn(String name, T parentFolder);

	protected abstract T getParentFolder(T folder);
}
