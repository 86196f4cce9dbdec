/*
 * A fullscreen swipe viewer over a cursor of file entries passed in through static fields, which
 * have to be set before the activity starts. onCreate builds a PhotoPagerAdapter that creates one
 * FullscreenPhotoFragment per row, opens the pager at startPosition and sets up a
 * FullscreenTransition for the enter and exit animations. Each page change updates the title and
 * subtitle from the selected row, may post an IntPair of the old and new position on the app event
 * bus, and skips rows whose file type is not an image. The transition is registered on the bus in
 * onCreate and unregistered in onDestroy.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.downloadstate.IntPair;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.DepthPageTransformer;

import java.lang.ref.WeakReference;

public class CursorSwipeActivity extends BaseFullscreenActivity {

    private StorageModel photoModel;

    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;

    private FullscreenTransition transition;

    /**
     * A static hand-off read in onCreate; createFragment also compares against it to choose which
     * page loads its thumbnail first.
     */
    public static int startPosition;
    public static Cursor sharedCursor;
    /**
     * A weak reference, so the static field does not keep the thumbnail view alive;
     * FullscreenTransition.onFinish clears it.
     */
    public static WeakReference<ImageView> sharedThumbnail;

    /**
     * The id of the entry last shown in the action bar by updateActionBar.
     */
    private static String currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_swipe);

        // Without an account in the intent, the shared model instance is used; otherwise a model
        // bound to that account is created.
        StorageInfo info = (StorageInfo) getIntent().getSerializableExtra("EXTRA_INFO");
        if (info == null) {
            photoModel = StorageModel.obtainInstance(this);
        } else {
            photoModel = StorageModel.createWithAccount(this, info);
        }

        viewPager = (ViewPager) findViewById(R.id.fullscreenPager);
        pagerAdapter = new PhotoPagerAdapter(this, getFragmentManager(), sharedCursor, viewPager, this,
                photoModel, startPosition);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // false jumps to the page without a smooth scroll; currentPosition is set alongside it so
        // the first onPageSelected works out the swipe direction from the start page.
        viewPager.setCurrentItem(startPosition, false);
        pagerAdapter.currentPosition = startPosition;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // At position 0 the pager is already on the requested item and reports no page selection,
        // so the action bar is filled here instead.
        if (startPosition == 0) {
            updateActionBar(photoModel, this, 0, sharedCursor);
        }

        // FullscreenTransition finds the start page's image views by tags built from this prefix.
        transition = new FullscreenTransition(this, findViewById(android.R.id.content),
                viewPager, "" + startPosition, new FullscreenTransition.TransitionCallback() {
        });
        transition.initialize(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the transition receives bus events
        // only while this activity exists.
        App.getEventBus().register(transition, "onEvent");
    }

    @Override
    protected void onDestroy() {
        App.getEventBus().unregister(transition);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back runs the exit animation, and the animation's end action calls finish.
        transition.animateExit();
    }

    @Override
    public void finish() {
        super.finish();
        // onFinish clears the shared thumbnail and suppresses the default window animation.
        transition.onFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show, although no items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so it also animates the exit.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts as both the pager's adapter and its page-change listener; onCreate registers it for
     * both roles.
     */
    static final class PhotoPagerAdapter extends CursorPagerAdapter implements ViewPager.OnPageChangeListener {

        private ViewPager pager;
        private android.app.Activity activity;
        private StorageModel photoModel;
        /**
         * Used to suppress the bus post for the first page selection when the pager starts away
         * from position 0.
         */
        private boolean firstPageSeen;
        public int initialPosition;
        /**
         * The last settled page; onPageSelected compares the new position against it to find the
         * swipe direction.
         */
        int currentPosition;

        public PhotoPagerAdapter(Context context, FragmentManager fm, Cursor cursor, ViewPager pager,
                                 android.app.Activity activity,
                                 StorageModel photoModel, int initialPosition) {
            super(context, fm, cursor);

            this.pager = pager;
            this.activity = activity;
            this.photoModel = photoModel;
            this.firstPageSeen = false;
            this.initialPosition = initialPosition;
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            FileEntry photo = StorageDbManager.cursorToEntry(cursor);
            Bundle args = new Bundle();
            args.putSerializable("extra_photo", photo);
            args.putSerializable("EXTRA_INFO", photoModel.getAccount());

            // Only the page that was opened from the thumbnail is told to load the thumbnail
            // first.
            if (cursor.getPosition() == startPosition && sharedThumbnail != null) {
                args.putBoolean("EXTRA_LOAD_THUMB", true);
            }

            args.putInt("extra_position", cursor.getPosition());
            Fragment fragment = new FullscreenPhotoFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageSelected(int position) {
            Cursor cursor = getCursor();
            updateActionBar(photoModel, activity, position, cursor);
            // When the start position is not 0, the first selection comes from setCurrentItem in
            // onCreate rather than a swipe, so it is not posted; a start at 0 triggers no such
            // selection, so every selection is posted.
            if (firstPageSeen || initialPosition == 0) {
                App.getEventBus().post(new IntPair(currentPosition, position));
            }
            firstPageSeen = true;

            // updateActionBar moved the cursor back to its original row, so the selected row is
            // read again here.
            cursor.moveToPosition(position);
            FileEntry photo = StorageDbManager.cursorToEntry(cursor);

            // Example: with 5 rows, swiping forward from 3 to 4 onto a video sets add to 1, so
            // position becomes 5, wraps to 0, and advances until it reaches an image row.
            if (photo.fileType != FileTypes.typeImage) {
                // skip non-image entries in the swipe direction, wrapping around at the ends
                int add = 1;

                if (position - currentPosition < 0) {
                    add = -1;
                }

                do {
                    position += add;
                    if (position < 0) {
                        position = cursor.getCount() - 1;
                    } else if (position >= cursor.getCount()) {
                        position = 0;
                    }
                    cursor.moveToPosition(position);
                } while (StorageDbManager.cursorToEntry(cursor).fileType != FileTypes.typeImage);
                // Scrolling to the image page fires onPageSelected again, and that call takes the
                // else branch.
                pager.setCurrentItem(position, true);
                currentPosition = position;
            } else {
                currentPosition = position;
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Sets the title to the entry name and the subtitle to its full path for the row at position,
     * then puts the cursor back on its earlier row. A null or closed cursor changes nothing, and a
     * null entry resets the title to the app name.
     */
    public static void updateActionBar(StorageModel photoModel, android.app.Activity activity, int position,
                                       Cursor cursor) {
        if (cursor == null || cursor.isClosed())
            return;

        // The cursor is shared with the pager adapter, so its row is saved here and restored at
        // the end.
        int origPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        FileEntry photo = StorageDbManager.cursorToEntry(cursor);
        if (photo != null) {
            currentPath = photo.id;
            activity.setTitle(photo.name);
            activity.getActionBar().setSubtitle(photoModel.getFullPath(photo));
        } else {
            activity.setTitle("Unclouded");
            activity.getActionBar().setSubtitle(null);
        }
        cursor.moveToPosition(origPosition);
    }
}
