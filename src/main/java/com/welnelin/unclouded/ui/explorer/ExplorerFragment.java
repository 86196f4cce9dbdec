/*
 * Browses one cloud storage account folder by folder and shows each folder's entries in a GridView
 * fed by a SearchLoader. The path from the root to the open folder is kept in mFolderTree, with an
 * empty list standing for the root, and a row of breadcrumb views in treeLayout mirrors it.
 * Opening a folder appends to the path and records the grid position in historyPositions. A
 * breadcrumb click or navigateUp trims the path and sets goingBack, so that onLoadFinished can
 * restore that position. Folder creation runs from a name dialog through an AddItemTask to a
 * TaskResult event, and the next load scrolls to the new name. The menu also handles sort order,
 * grid or list layout, percentages and multi-file upload.
 */
package com.welnelin.unclouded.ui.explorer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.loader.SearchLoader;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.AddItemTask;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.task.TaskResult;
import com.welnelin.unclouded.task.UploadTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.SelectionActionController;
import com.welnelin.unclouded.ui.sync.SyncDependentFragment;
import com.welnelin.unclouded.util.MultiSwipeRefreshLayout;
import com.welnelin.unclouded.util.NetworkUtils;
import com.welnelin.unclouded.util.SortOrder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public final class ExplorerFragment extends SyncDependentFragment
        implements LoaderManager.LoaderCallbacks<List<FileEntry>>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * One loader id is reused for every folder, so restartLoader replaces the previous folder's
     * query instead of running a second loader.
     */
    private static final int LOADER_ID = 4;
    private static final String ARG_INFO = "EXTRA_INFO";
    private static final String ARG_FOLDER = "EXTRA_FOLDER";
    private static final String ARG_SHOW_TRASHED = "EXTRA_SHOW_TRASHED";
    /**
     * Request code for the file picker started from the upload menu item; onActivityResult queues
     * uploads only for this code with RESULT_OK.
     */
    private static final int UPLOAD_REQUEST = 115;
    private static final String STATE_FOLDERNAME = "ask_folder_name";
    ViewGroup treeLayout;
    /**
     * Static, so every instance of this class shares one sort order. onCreate reads it from
     * preferences (default SIZE_BIGGEST) and onPause writes it back by enum name.
     */
    private static SortOrder sortOrder;
    /**
     * Only onPrepareOptionsMenu reads this, to uncheck the menu item of the order that was
     * replaced.
     */
    private SortOrder previousSortOrder;
    StorageModel storage;
    /**
     * Id of the folder being listed and the "folder" loader argument. The navigation code keeps it
     * equal to the id of the last mFolderTree entry, or to the root id when the path is empty.
     */
    String mCurrentFolder;
    /**
     * Breadcrumb path, ordered from the topmost folder down to the current one. It is saved as a
     * Serializable in onSaveInstanceState.
     */
    private LinkedList<FileEntry> mFolderTree;
    private MultiSwipeRefreshLayout swipeRefresh;
    private View gridFrame;
    private View emptyView;
    GridView gridView;
    private ExplorerAdapter adapter;
    private View rootView;

    /**
     * One grid position per folder entered: the position the clicked folder had in its parent's
     * list. onLoadFinished pops the last one after going back.
     */
    private LinkedList<Integer> historyPositions = new LinkedList<>();
    private MaterialDialog newFolderDialog, progressDialog;
    /**
     * Set just before a reload that moves up the path, and cleared by onLoadFinished once the
     * saved position has been applied.
     */
    private boolean goingBack;
    private EditText folderNameInput;
    /**
     * Name of a folder whose creation is pending. onLoadFinished clears it only when an entry with
     * that name appears, so later loads keep looking for it until then.
     */
    String pendingFolderName;
    private static final String STATE_MFOLDER_TREE = "mFolderTree";
    private static final String STATE_MCURRENT_FOLDER = "mCurrentFolder";
    private static final String STATE_FIRST_VISIBLE_POSITION = "first_visible_position";
    /**
     * Scroll position restored from saved state. onLoadFinished applies it once and then sets it
     * to INVALID_POSITION (-1), so later loads ignore it.
     */
    private int firstVisiblePosition;

    /**
     * Folders are navigated into inside this fragment; any other entry is handed to the storage
     * model to open.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Object item = parent.getItemAtPosition(pos);
            if (item != null && item instanceof FileEntry) {
                FileEntry f = (FileEntry) item;
                if (f.isFolder) {
                    // save the current position if we want to reopen it later.
                    historyPositions.add(pos);

                    // The path, current folder and breadcrumb are updated before resetFolderList,
                    // because that method reads mCurrentFolder for the loader arguments.
                    mFolderTree.add(f);
                    mCurrentFolder = f.id;
                    // A numToRemove of 0 makes addTreeItem append a breadcrumb for f instead of
                    // removing any.
                    addTreeItem(0, f);
                    resetFolderList();
                } else {
                    // try to open the file
                    storage.openItem(view, f, pos, adapter.entries, null);
                }
            }
        }

    };

    /**
     * Installs the loaded list, stops the refresh spinner, switches between the grid and the empty
     * view, and then applies, at most one of, a restored or a going-back scroll position. Each
     * pass also tries to scroll to a newly created folder.
     */
    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> list) {
        adapter.entries = list;
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);

        // A null list and an empty list are handled alike. With the grid gone, the swipe gesture
        // is bound to the frame layout so that pull-to-refresh still works on an empty folder.
        if (list == null || list.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

            swipeRefresh.setSwipeableChildren(R.id.gridFrameLayout);
        } else {
            swipeRefresh.setSwipeableChildren(R.id.foldersGrid);

            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // Position 0 needs no scrolling, and INVALID_POSITION fails this test, so a restored
            // position takes effect only on the first load after recreation.
            if (firstVisiblePosition > 0) {
                // initial view state
                gridView.setSelection(firstVisiblePosition);
                firstVisiblePosition = AdapterView.INVALID_POSITION;
            } else if (!historyPositions.isEmpty() && goingBack) {
                int pos = historyPositions.pollLast();
                gridView.setSelection(pos);
                goingBack = false;
            }
        }

        // is there a new folder waiting for scrolling to?
        if (!TextUtils.isEmpty(pendingFolderName)) {
            int pos = 0;
            if (list != null) {
                for (; pos < list.size(); pos++) {
                    FileEntry entry = list.get(pos);
                    if (entry.name.equals(pendingFolderName)) {
                        final int newPos = pos;
                        App.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setSelection(newPos);
                            }
                        }, 100);
                        pendingFolderName = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every result is passed on to the storage model first. Only upload results go on to build a
     * destination entry and queue an UploadTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        storage.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPLOAD_REQUEST && resultCode == Activity.RESULT_OK) {
            FileEntry fe = null;
            // The root folder has no entry looked up here, so a stand-alone FileEntry carrying the
            // root id and the home label is built. Any other folder is read from StorageDbManager
            // for its current account.
            if (mCurrentFolder.equals(storage.getRootId())) {
                fe = new FileEntry();
                fe.id = storage.getRootId();
                fe.name = App.context.getString(R.string.folders_home);
            } else {
                fe = StorageDbManager.getInstance().getEntry(
                        StorageDbManager.getInstance().getAccount(), mCurrentFolder);
            }
            // if we have jellybean, we could have multiple files to upload
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A single pick arrives in getData with no or empty ClipData, and a multiple pick
                // arrives in ClipData. When both are absent on these versions, no job is queued.
                if ((data.getClipData() == null || data.getClipData().getItemCount() == 0) &&
                        data.getData() != null) { // only one file
                    App.getTaskQueue().addJob(new UploadTask(new LinkedList<>(
                            Arrays.asList(data.getData())), fe, storage.getAccount()));
                } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    List<Uri> uris = new LinkedList<>();
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                    App.getTaskQueue().addJob(new UploadTask(uris, fe, storage.getAccount()));
                }
            } else {
                App.getTaskQueue().addJob(new UploadTask(
                        new LinkedList<>(Arrays.asList(data.getData())), fe, storage.getAccount()));
            }
            // The job is queued either way; the toast only tells the user whether it waits for a
            // connection.
            if (!NetworkUtils.isNetworkAvailable()) {
                App.showToast(R.string.upload_will_start_once_a_connection_is_available,
                        Toast.LENGTH_LONG);
            } else {
                App.showToast(R.string.upload_in_progress, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "Explorer";
    }

    /**
     * Stored by enum name, which onCreate turns back into a value with SortOrder.valueOf.
     */
    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(App.context).
                edit().putString("sort_order_explorer", sortOrder.name()).apply();
        super.onPause();
    }

    /**
     * A StorageInfo passed in ARG_INFO pins the model to that account; without it the shared model
     * instance is used. getArguments() is read here with no null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortOrder = SortOrder.valueOf(PreferenceManager.getDefaultSharedPreferences(App.context).
                getString("sort_order_explorer", SortOrder.SIZE_BIGGEST.name()));
        StorageInfo info = (StorageInfo) getArguments().getSerializable(ARG_INFO);
        if (info != null) {
            storage = StorageModel.createWithAccount(getActivity(), info);
        } else {
            storage = StorageModel.obtainInstance(getActivity());
        }
    }

    /**
     * The gesture is bound to the grid by default; onLoadFinished rebinds it to the frame whenever
     * the folder is empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh.setSwipeableChildren(R.id.foldersGrid);
    }

    /**
     * Settles the current folder and path, then builds the grid, the adapter, the selection
     * controller and the breadcrumbs. A new instance takes the folder from ARG_FOLDER and its
     * ancestors from the storage model; a recreated one reads both from saved state.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        StorageDbManager manager = StorageDbManager.getInstance();
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey(ARG_FOLDER)) {
                mCurrentFolder = getArguments().getString(ARG_FOLDER);
                List<FileEntry> tree = storage.getNodeWithAncestors(mCurrentFolder);
                mFolderTree = new LinkedList<>(tree);
            }
        } else {
            try {
                mCurrentFolder = savedInstanceState.getString(STATE_MCURRENT_FOLDER);
                mFolderTree = (LinkedList<FileEntry>)
                        savedInstanceState.getSerializable(STATE_MFOLDER_TREE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // check if the folder tree is valid
        boolean invalid = false;
        // A single null entry anywhere in the path marks the whole path invalid.
        if (mFolderTree != null && mFolderTree.size() > 0) {
            for (int i = 0; i < mFolderTree.size(); i++) {
                FileEntry entry = mFolderTree.get(i);
                if (entry == null) {
                    invalid = true;
                }
            }
        }

        // Any missing or invalid state falls back to the root with an empty path, which keeps the
        // rule that an empty path means the root.
        if (mCurrentFolder == null || mFolderTree == null || invalid) {
            mCurrentFolder = storage.getRootId();
            mFolderTree = new LinkedList<>();
        }

        rootView = inflater.inflate(R.layout.fragment_explorer, container, false);
        swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_folders);
        swipeRefresh.setColorSchemeResources(
                R.color.turqoise_pullColor1,
                R.color.turqoise_pullColor2,
                R.color.turqoise_pullColor3,
                R.color.turqoise_pullColor4
        );
        swipeRefresh.setOnRefreshListener(this);
        // Adjust the progressSpinner offset
        TypedValue tv = new TypedValue();
        // The spinner is offset by the action bar height, resolved from the theme attribute to a
        // pixel size.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        swipeRefresh.setProgressViewOffset(false, 0, getResources()
                .getDimensionPixelSize(tv.resourceId));

        // The spinner stays on until onLoadFinished turns it off.
        swipeRefresh.setRefreshing(true);

        gridFrame = rootView.findViewById(R.id.gridFrameLayout);
        emptyView = rootView.findViewById(R.id.foldersEmpty);
        gridView = (GridView) rootView.findViewById(R.id.foldersGrid);
        // gridFrame and gridView must already be assigned, because updateGridLayout pads one and
        // sets the column count of the other.
        updateGridLayout();
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        SelectionActionController controller = new SelectionActionController(
                gridView,
                getActivity(),
                manager.getAccount()
        );
        gridView.setMultiChoiceModeListener(controller);
        adapter = new ExplorerAdapter(getActivity(), gridView, storage);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        // Runs after mFolderTree has been validated, because it builds one breadcrumb per path
        // entry.
        buildFolderTree();
        setHasOptionsMenu(true);

        // A non-empty name saved while the folder dialog was open reopens the dialog with that
        // text.
        if (savedInstanceState != null) { // restoring saved state
            String folderName = null;
            if (savedInstanceState != null &&
                    savedInstanceState.containsKey(STATE_FOLDERNAME)) {
                folderName = savedInstanceState.getString(STATE_FOLDERNAME);
                if (!TextUtils.isEmpty(folderName)) {
                    showNewFolderDialog(folderName);
                }
            }
            if (progressDialog != null) {
                showCreatingFolderDialog();
            }
            if (savedInstanceState != null) {
                // The saved first visible position is kept here and applied by onLoadFinished once
                // the list arrives.
                firstVisiblePosition =
                        savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, 0);
            } else {
                firstVisiblePosition = 0;
            }
        }
        final ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setTitle(R.string.screen_title_explorer);
            bar.setSubtitle(null);
        }
        return rootView;
    }

    /**
     * In the treeLayout children, the deepest breadcrumb sits at index 0. With numToRemove > 0,
     * the first numToRemove children slide out to the right while the scroll view animates, and
     * they are removed once the animation ends. With 0, a breadcrumb for f is inserted at index 0
     * and slides in. Callers change mFolderTree before calling, so the home label reflects the new
     * path.
     */
    private void addTreeItem(final int numToRemove, final FileEntry f) {
        TextView homeView = (TextView) rootView.findViewById(R.id.foldersTreeHome);
        updateHomeLabel(homeView);
        if (numToRemove > 0) {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.foldersTreeScroll);
            final int curWidth = treeLayout.getWidth();
            List<Animator> animations = new LinkedList<>();
            int toScroll = 0;
            // Each removed breadcrumb takes back its width minus 36 dp. For example, a 120 px
            // crumb at density 2 gives 120 - 72 = 48 px, and the target scrollX is max(0, curWidth
            // - toScroll - root width).
            for (int i = 0; i < numToRemove; i++) {
                View child = treeLayout.getChildAt(i);
                animations.add(ObjectAnimator.ofFloat(child, "translationX", 0, rootView.getWidth()));
                // subtract 36dp per removed item
                toScroll += child.getWidth() - 36 * App.context.getResources().getDisplayMetrics().density;
            }

            // animate the scrolling as well
            animations.add(ObjectAnimator.ofInt(scrollView, "scrollX",
                    Math.max(0, curWidth - toScroll - rootView.getWidth())));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The views are removed only when the animation ends, so the animated views
                    // stay attached while they move.
                    treeLayout.removeViews(0, numToRemove);
                    scrollTreeView(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            set.start();
        } else {
            // Before the insert, index 0 is the deepest breadcrumb, or the home view when the path
            // is empty, so the new crumb is laid out RIGHT_OF it.
            int parentId = treeLayout.getChildAt(0).getId();
            TextView tree = (TextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.folders_tree_item, treeLayout, false);
            // The view gets a random id so that a later crumb can anchor RIGHT_OF it.
            tree.setId(new Random().nextInt());
            tree.setText(f.name);
            tree.setTag(f);
            treeLayout.addView(tree, 0);

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tree.getLayoutParams();
            // set the relative layout rule
            params.addRule(RelativeLayout.RIGHT_OF, parentId);
            tree.setLayoutParams(params);

            tree.setOnClickListener(treeClickListener);
            ObjectAnimator animator = ObjectAnimator.ofFloat(tree, "translationX",
                    rootView.getWidth(), 0);
            animator.start();
            scrollTreeView(true);
        }
    }

    /**
     * The scroll is posted so that it reads treeLayout's width after pending layout changes.
     * Scrolling to that width brings the deepest breadcrumb into view.
     */
    private void scrollTreeView(final boolean animated) {
        treeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView scrollView =
                        (HorizontalScrollView) rootView.findViewById(R.id.foldersTreeScroll);
                if (animated) {
                    scrollView.smoothScrollTo(treeLayout.getWidth(), 0);
                } else {
                    scrollView.scrollTo(treeLayout.getWidth(), 0);
                }
            }
        }, 0);
    }

    /**
     * With a non-empty path the home crumb keeps only its icon. At the root it shows the email
     * when that contains "@" or "/", otherwise the username when present, otherwise the account
     * id. For example, an email with neither character plus a non-null username shows the
     * username.
     */
    private void updateHomeLabel(TextView tree) {
        if (mFolderTree.size() > 0) {
            tree.setText("");
        } else {
            StorageInfo info = storage.getAccount();
            String username = storage.getAccountId();
            if (info.email != null &&
                    (info.email.contains("@") || info.email.contains("/"))) {
                username = info.email;
            } else if (info.username != null) {
                username = info.username;
            }
            tree.setText(username);
        }
    }

    /**
     * Sets up the home crumb with the service icon tinted white at 28 dp square, then adds one
     * crumb per path entry. Each crumb is inserted at index 0 and laid out RIGHT_OF the previous
     * one, so the deepest ends up at index 0 as addTreeItem expects. It scrolls without animation
     * because this is initial layout.
     */
    @SuppressWarnings("deprecation")
    private void buildFolderTree() {
        treeLayout = (ViewGroup) rootView.findViewById(R.id.foldersTreeLayout);
        // home button
        TextView tree = (TextView) rootView.findViewById(R.id.foldersTreeHome);
        tree.setOnClickListener(treeClickListener);
        updateHomeLabel(tree);
        Drawable icon = getResources().getDrawable(StorageModel.getIconForType(
                storage.getServiceType()));
        int height = (int) (28 * getResources().getDisplayMetrics().density);
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        icon.setBounds(0, 0, height, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tree.setCompoundDrawablesRelative(icon, null, null, null);
        } else {
            tree.setCompoundDrawables(icon, null, null, null);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int curParent = R.id.foldersTreeHome;
        for (FileEntry f : mFolderTree) {
            tree = (TextView) inflater.inflate(R.layout.folders_tree_item, treeLayout, false);
            tree.setId(new Random().nextInt());
            tree.setText(f.name);
            tree.setTag(f);
            treeLayout.addView(tree, 0);

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tree.getLayoutParams();
            // set the relative layout rule
            params.addRule(RelativeLayout.RIGHT_OF, curParent);
            tree.setLayoutParams(params);

            tree.setOnClickListener(treeClickListener);
            curParent = tree.getId();
        }
        scrollTreeView(false);
    }

    /**
     * Trims the path back to the clicked crumb. A view with no FileEntry tag, a tag with a null
     * id, or the root id clears the path. If the id is not found in the path, pos stays 0 and only
     * the first entry is kept.
     */
    View.OnClickListener treeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FileEntry node = (FileEntry) view.getTag();
            boolean found = false;
            int pos = 0;
            for (int i = 0; i < mFolderTree.size() && !found; i++) {
                FileEntry n = mFolderTree.get(i);
                if (node != null && node.id != null && n.id.equals(node.id)) {
                    found = true;
                    pos = i;
                }
            }

            int numToRemove = mFolderTree.size();
            if (node != null && node.id != null && !node.id.equals(storage.getRootId())) {
                // slice list
                mFolderTree = new LinkedList<>(mFolderTree.subList(0, pos + 1));
            } else {
                mFolderTree.clear();
            }
            // numToRemove becomes the number of crumbs dropped. Clicking the crumb of the current
            // folder gives 0, so nothing reloads.
            numToRemove -= mFolderTree.size();
            // also remove from the history positions, remove all till the current one
            while (historyPositions.size() - mFolderTree.size() > 1) {
                historyPositions.pollLast();
            }

            mCurrentFolder = mFolderTree.size() > 0 ? mFolderTree.get(mFolderTree.size() - 1).id
                    : storage.getRootId();
            // goingBack is set before resetFolderList so that the load it starts restores the
            // history position.
            if (numToRemove > 0) {
                goingBack = true;
                resetFolderList();
                addTreeItem(numToRemove, null);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_explorer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sort items are recognised through SortOrder.fromMenuId and reload the list with the new
     * order. Other items are handled in the switch, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SortOrder sort = SortOrder.fromMenuId(item.getItemId());
        if (sort != null) {
            previousSortOrder = sortOrder;
            sortOrder = sort;
            reloadFolders();
        } else {
            switch (item.getItemId()) {
                case R.id.actionGridList:
                    boolean newGrid = !isGridMode();
                    PreferenceManager.getDefaultSharedPreferences(App.context).edit().
                            putBoolean("explorer_show_grid", newGrid).commit();
                    getActivity().invalidateOptionsMenu();
                    // The first visible position is kept across the column change, so the same
                    // entries stay on screen.
                    int firstVisiblePosition = gridView.getFirstVisiblePosition();
                    updateGridLayout();
                    gridView.setSelection(firstVisiblePosition);
                    break;
                case R.id.actionTogglePercentage:
                    // The stored value is the negation of the item's current checked state, and
                    // the item is then flipped to match.
                    App.getPreferences().edit().putBoolean("showPercentage", !item.isChecked()).apply();
                    item.setChecked(!item.isChecked());
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.foldersFirst:
                    boolean foldersFirst = !item.isChecked();
                    item.setChecked(foldersFirst);
                    PreferenceManager.getDefaultSharedPreferences(App.context).edit().
                            putBoolean("sort_folders_first_explorer", foldersFirst).apply();
                    reloadFolders();
                    break;
                case R.id.actionCreateFolder:
                    showNewFolderDialog(null);
                    break;
                case R.id.actionUpload:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Multiple selection is requested only from API 18; the results are read in
                    // onActivityResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    App.getInstance().inBackground = true;
                    startActivityForResult(Intent.createChooser(intent,
                            getActivity().getString(R.string.choose_file_from)), UPLOAD_REQUEST);
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Column count and horizontal padding both come from resources, chosen by the stored grid or
     * list mode.
     */
    private void updateGridLayout() {
        boolean grid = isGridMode();
        int gridSpacing = R.dimen.overview_grid_horizontal_padding;
        int numColumns;
        if (grid) {
            numColumns = App.context.getResources()
                    .getInteger(R.integer.folders_grid_asgrid_cols);
            gridSpacing = R.dimen.overview_gridview_horizontal_padding;
        } else {
            numColumns = App.context.getResources()
                    .getInteger(R.integer.folders_grid_num_columns);
        }
        int padding = App.context.getResources().getDimensionPixelSize(gridSpacing);
        gridFrame.setPadding(padding, 0, padding, 0);
        gridView.setNumColumns(numColumns);
    }

    /**
     * Delivered after a folder creation finishes. progressDialog is null on an instance recreated
     * since the creation started.
     */
    public void onEventMainThread(TaskResult result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // On success an AccountChangedEvent is posted. On failure, a CloudException's message is
        // appended to the failure text; the instanceof test also rejects null.
        if (result.success) {
            Toast.makeText(getActivity(), R.string.folder_created,
                    Toast.LENGTH_SHORT).show();
            // account changed
            App.getEventBus().post(new AccountChangedEvent());
        } else {
            String text = App.context.getString(R.string.folder_creation_failed);
            if (result.error != null && result.error instanceof CloudException) {
                text = text + ". " + CloudException.getErrorMessage(
                        (CloudException) result.error);
            }
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // we have to dismiss the dialogs here, and store the content within them
        if (newFolderDialog != null && newFolderDialog.isShowing()) {
            newFolderDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // folderNameInput is non-null only while the dialog is open, because both buttons set it
        // to null. An empty name is not saved.
        if (folderNameInput != null) {
            String folderName = folderNameInput.getText().toString();
            if (!TextUtils.isEmpty(folderName)) {
                outState.putString(STATE_FOLDERNAME, folderName);
            }
        }
        // These values are read back in createContentView: the folder and path to rebuild the
        // breadcrumbs, and the position for onLoadFinished.
        outState.putInt(STATE_FIRST_VISIBLE_POSITION, gridView.getFirstVisiblePosition());

        outState.putString(STATE_MCURRENT_FOLDER, mCurrentFolder);
        outState.putSerializable(STATE_MFOLDER_TREE, mFolderTree);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows an indeterminate progress dialog titled with pendingFolderName, so that field must be
     * set first. onEventMainThread dismisses it.
     */
    void showCreatingFolderDialog() {
        progressDialog = App.createDialogBuilder(getActivity())
                .title(pendingFolderName).progress(true, 0).build();
        progressDialog.show();
    }

    /**
     * Given text restores a typed name with the cursor at its end; otherwise the default name is
     * fully selected for overwriting. The destination folder is resolved the same way as for
     * uploads.
     */
    protected void showNewFolderDialog(String text) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);

        folderNameInput = (EditText) v.findViewById(android.R.id.edit);
        folderNameInput.setHint(null);
        if (!TextUtils.isEmpty(text)) {
            folderNameInput.setText(text);
            folderNameInput.setSelection(text.length());
        } else {
            folderNameInput.setText(R.string.new_folder);
            folderNameInput.selectAll();
        }
        folderNameInput.requestFocus();
        newFolderDialog = App.createDialogBuilder(getActivity())
                .title(R.string.folder_name)
                .customView(folderNameInput, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String newFolderName = folderNameInput.getText().toString();
                        folderNameInput = null;
                        // An empty name shows a toast and reopens the dialog with the default
                        // name; nothing is queued.
                        if (TextUtils.isEmpty(newFolderName)) {
                            Toast.makeText(getActivity(),
                                    R.string.folder_name_is_empty, Toast.LENGTH_SHORT).show();
                            showNewFolderDialog(null);
                        } else {
                            // pendingFolderName is set before the progress dialog is built,
                            // because the dialog uses it as its title. It is also what
                            // onLoadFinished later scrolls to.
                            pendingFolderName = newFolderName;
                            showCreatingFolderDialog();
                            FileEntry fe = null;
                            if (mCurrentFolder.equals(storage.getRootId())) {
                                fe = new FileEntry();
                                fe.id = storage.getRootId();
                                fe.name = App.context.getString(R.string.folders_home);
                            } else {
                                fe = StorageDbManager.getInstance().getEntry(
                                        StorageDbManager.getInstance().getAccount(),
                                        mCurrentFolder);
                            }
                            App.getTaskQueue().addJob(
                                    new AddItemTask(fe, newFolderName, storage.getAccount()));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        folderNameInput = null;
                    }
                })
                .build();
        newFolderDialog.show();
    }

    /**
     * Unchecks the replaced sort order's item before checking the current one. The grid item
     * offers the opposite of the current mode. The percentage item defaults to checked.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (previousSortOrder != null) {
            menu.findItem(SortOrder.toMenuId(previousSortOrder)).setChecked(false);
        }
        menu.findItem(SortOrder.toMenuId(sortOrder)).setChecked(true);
        boolean foldersFirst = PreferenceManager.getDefaultSharedPreferences(App.context)
                .getBoolean("sort_folders_first_explorer", false);
        menu.findItem(R.id.foldersFirst).setChecked(foldersFirst);
        boolean grid = isGridMode();

        MenuItem item = menu.findItem(R.id.actionGridList);
        if (grid) {
            item.setIcon(R.drawable.ic_action_collections_view_as_list);
            item.setTitle(R.string.view_as_list);
            item.setTitleCondensed(App.context.getString(R.string.list));
        } else {
            item.setIcon(R.drawable.ic_action_collections_view_as_grid);
            item.setTitle(R.string.view_as_grid);
            item.setTitleCondensed(App.context.getString(R.string.grid));
        }

        MenuItem percentageItem = menu.findItem(R.id.actionTogglePercentage);
        if (percentageItem != null) {
            percentageItem.setChecked(App.getPreferences().getBoolean("showPercentage", true));
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * List mode is the default when the preference is unset.
     */
    private static boolean isGridMode() {
        return PreferenceManager.getDefaultSharedPreferences(App.context)
                .getBoolean("explorer_show_grid", false);
    }

    private void reloadFolders() {
        getActivity().invalidateOptionsMenu();
        loadContent(null);
    }

    /**
     * The first call uses initLoader; later calls use restartLoader, because initLoader would
     * reuse an existing loader and ignore the new folder and sort order.
     */
    @Override
    protected void loadContent(Bundle args) {
        swipeRefresh.setRefreshing(true);
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("folder", mCurrentFolder);

        Loader<Object> existingLoader = getLoaderManager().getLoader(LOADER_ID);
        if (existingLoader == null) {
            getLoaderManager().initLoader(LOADER_ID, loaderArgs, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID, loaderArgs, this);
        }
    }

    /**
     * Clears the grid at once, scrolls to the top and shows the spinner before the new folder
     * loads. Checked positions refer to the old folder's list, so every checked one is unchecked.
     */
    private void resetFolderList() {
        adapter.entries = null;
        adapter.notifyDataSetChanged();
        gridView.setSelection(0);
        swipeRefresh.setRefreshing(true);
        // remove only displayed checked items
        if (gridView.getCheckedItemCount() > 0) {
            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
            for (int i = 0; i < checkedItems.size(); i++) {
                int key = checkedItems.keyAt(i);
                if (checkedItems.get(key)) {
                    gridView.setItemChecked(key, false);
                }
            }
        }
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("folder", mCurrentFolder);
        getLoaderManager().restartLoader(LOADER_ID, loaderArgs, this);
    }

    @Override
    public void onDestroyView() {
        // Checked items are cleared only when the view is not being rebuilt for a configuration
        // change, so a rotation keeps the selection.
        if (!getActivity().isChangingConfigurations()) {
            SparseBooleanArray array = gridView.getCheckedItemPositions();
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                gridView.setItemChecked(key, false);
            }
        }
        super.onDestroyView();
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int loaderId, Bundle bundle) {
        boolean showTrashed = getArguments() != null &&
                getArguments().getBoolean(ARG_SHOW_TRASHED, false);
        // The sort order and the trash flag are read when the loader is created, so changing
        // either needs restartLoader, which loadContent provides.
        return new SearchLoader(storage.getAccount(), bundle.getString("folder"),
                sortOrder, getActivity(), showTrashed);
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> objectLoader) {
        adapter.entries = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // A pull only starts a sync; the spinner is turned off in onLoadFinished.
        SyncTask.startSyncWithFlag(true);
    }

    /**
     * Moves up one level only when no items are checked and the path is not empty. It returns
     * false otherwise, so the caller can handle the back action itself. For example, path [A, B]
     * becomes [A], A is listed, one crumb slides out, and goingBack restores B's position in A.
     */
    public boolean navigateUp() {
        boolean success = false;
        if (gridView.getCheckedItemCount() <= 0 && mFolderTree.size() > 0) {
            goingBack = true;
            mFolderTree = new LinkedList<>(mFolderTree.subList(0, mFolderTree.size() - 1));
            mCurrentFolder = null;
            if (mFolderTree.size() > 0) {
                mCurrentFolder = mFolderTree.get(mFolderTree.size() - 1).id;
            } else {
                mCurrentFolder = storage.getRootId();
            }
            addTreeItem(1, null);
            resetFolderList();
            success = true;
        }
        return success;
    }
}
