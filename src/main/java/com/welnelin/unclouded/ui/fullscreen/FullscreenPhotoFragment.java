/*
 * Shows one FileEntry full screen, with a thumbnail placeholder, a progress bar and either a
 * zoomable PhotoView or an AnimatedGifImageView, chosen by whether the name ends in .gif.
 * onCreateView reads the arguments, picks a StorageModel and starts loadImage, whose load reports
 * back through onProgressChanged, onSuccess and onError, and onError may schedule further
 * loadImage calls. A tap anywhere on the page toggles the action bar together with the system
 * bars. The destroyed flag set in onDestroyView is checked by the load callbacks and by the
 * delayed load and retry runnables, so work that arrives after the views are gone is dropped.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.view.AnimatedGifImageView;
import com.squareup.picasso.Callback;

public final class FullscreenPhotoFragment extends Fragment implements ProgressListener, Callback {

    private ProgressBar progressBar;
    private ImageView thumbView;
    private uk.co.senab.photoview.PhotoView photoView;
    private AnimatedGifImageView gifView;
    private FileEntry photo;
    /**
     * Chosen in onCreateView, then released and set to null in onDestroyView, so any late use must
     * first check destroyed.
     */
    private StorageModel imageLoader;
    /**
     * loadThumb comes from EXTRA_LOAD_THUMB. showingGif records whether the current load fills
     * gifView or photoView, so the callbacks know which view to reveal.
     */
    private boolean loadThumb, destroyed, showingGif;
    private int loadAttempts;
    /**
     * Uses the action bar as the record of state: if it is hidden, the system bars and the action
     * bar are shown, otherwise both are hidden.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            boolean actionBarShowing = getActivity().getActionBar().isShowing();
            if (!actionBarShowing) {

                View decorView = getActivity().getWindow().getDecorView();
                // Below KitKat, the KitKat branch inside applySystemUiFlags is skipped, so only
                // LOW_PROFILE or no flag is set; from KitKat on, the immersive variant also hides
                // the status and navigation bars.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    applySystemUiFlags(decorView, true);
                } else {
                    applyImmersiveFlags(decorView, true);
                }
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            } else {

                View decorView = getActivity().getWindow().getDecorView();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    applySystemUiFlags(decorView, false);
                } else {
                    applyImmersiveFlags(decorView, false);
                }
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen_photo, container, false);

        photoView = (uk.co.senab.photoview.PhotoView) view.findViewById(R.id.fullscreen_content);
        gifView = (AnimatedGifImageView) view.findViewById(R.id.fullscreen_gif);
        progressBar = (ProgressBar) view.findViewById(R.id.fullscreen_progress);
        thumbView = (ImageView) view.findViewById(R.id.fullscreen_thumb);

        destroyed = false;

        // Adds 19 dp, converted to pixels by screen density, to the top margin; for example, at
        // density 3.0 a 10 px margin becomes 67 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            float scale = getResources().getDisplayMetrics().density;
            layoutParams.topMargin = (int) (layoutParams.topMargin + 19.f * scale);
            progressBar.setLayoutParams(layoutParams);
        }


        photoView.setOnClickListener(clickListener);
        gifView.setOnClickListener(clickListener);
        thumbView.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);

        // PhotoView reports taps on the image through this listener, so routing them here lets
        // taps on a zoomable photo toggle the chrome as well.
        photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                clickListener.onClick(view);
            }
        });

        // The photo is required, since the tag branch below and loadImage both dereference it.
        photo = (FileEntry) getArguments().getSerializable("extra_photo");

        // Each view gets a distinct tag built from one key: position 5 gives "5", "5full" and
        // "5gif"; without a position, the photo id is used the same way.
        if (getArguments().containsKey("extra_position")) {
            int position = getArguments().getInt("extra_position");
            thumbView.setTag(String.valueOf(position));
            photoView.setTag(position + "full");
            gifView.setTag(position + "gif");
        } else {
            thumbView.setTag(photo.id);
            photoView.setTag(photo.id + "full");
            gifView.setTag(photo.id + "gif");
        }
        loadThumb = getArguments().getBoolean("EXTRA_LOAD_THUMB", false);


        // Without EXTRA_INFO the shared StorageModel instance is used, otherwise one bound to the
        // given account; either way it is released in onDestroyView.
        StorageInfo info = (StorageInfo) getArguments().getSerializable("EXTRA_INFO");
        if (info == null) {
            imageLoader = StorageModel.obtainInstance(getActivity());
        } else {
            imageLoader = StorageModel.createWithAccount(getActivity(), info);
        }


        loadImage();
        setHasOptionsMenu(true);

        view.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Builds the flags from scratch, so each call replaces whatever was set before: shown gives 0
     * and hidden gives LOW_PROFILE. From KitKat the three LAYOUT flags are always added so the
     * content keeps its layout as the bars come and go, and hiding also sets HIDE_NAVIGATION and
     * FULLSCREEN.
     */
    public static void applySystemUiFlags(View contentView, boolean shown) {
        int flags = shown ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if(!shown) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        contentView.setSystemUiVisibility(flags);
    }

    /**
     * Same as applySystemUiFlags, except that hiding also sets SYSTEM_UI_FLAG_IMMERSIVE, which
     * keeps the bars hidden while the user interacts with the content.
     */
    private static void applyImmersiveFlags(View contentView, boolean show) {
        int flags = show ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if(!show) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        contentView.setSystemUiVisibility(flags);
    }

    @Override
    public void onDestroyView() {

        // Pending loads are cancelled only when the view is really going away; during a
        // configuration change they are left running.
        if (!getActivity().isChangingConfigurations()) {
            ChrisImageLoader.cancelLoad(photoView);
            ChrisImageLoader.cancelLoad(thumbView);
        }
        imageLoader.release();
        imageLoader = null;
        photoView = null;
        thumbView = null;
        // Pending callbacks and delayed runnables check this flag before touching the views.
        destroyed = true;

        // The shared thumbnail is cleared only when the whole activity is finishing, not when a
        // single page is destroyed.
        if (loadThumb && getActivity().isFinishing()) {
            CursorSwipeActivity.sharedThumbnail = null;
        }
        super.onDestroyView();
    }

    private void loadImage() {
        // Counted on every call, including retries scheduled from onError(), which stops retrying after
        // the third attempt.
        loadAttempts++;

        progressBar.setVisibility(View.VISIBLE);
        thumbView.setVisibility(View.VISIBLE);

        // Uses the shorter screen side as a square bound, so a 1080x1920 screen gives 1080 in
        // either orientation.
        int screenWidth = Math.min(App.context.getResources().getDisplayMetrics().widthPixels, App.context.getResources().getDisplayMetrics().heightPixels);

        // A thumbnail is fetched from storage only when loadThumb is false and the model is shared
        // or the name ends in .gif in any case ("a.GIF" matches, "a.gif.png" does not); otherwise
        // the page reuses the handed-over bitmap or hides the thumbnail.
        if (loadThumb || (!imageLoader.isShared() && !photo.name.matches(".*\\.[gG][iI][fF]$"))) {
            // Each step of the chain is null-checked before the drawable is cast to BitmapDrawable
            // for its bitmap.
            if (loadThumb && CursorSwipeActivity.sharedThumbnail != null && CursorSwipeActivity.sharedThumbnail.get() != null && CursorSwipeActivity.sharedThumbnail.get().getDrawable() != null) {
                thumbView.setVisibility(View.VISIBLE);
                thumbView.setImageBitmap(((BitmapDrawable) CursorSwipeActivity.sharedThumbnail.get().getDrawable()).getBitmap());
            } else {
                thumbView.setVisibility(View.GONE);
            }
        } else {
            imageLoader.loadThumbnail(photo, 0, screenWidth, screenWidth, thumbView, false, ImageView.ScaleType.FIT_CENTER);
        }

        // When a thumbnail is handed over, the progress bar stays hidden and the full load starts
        // 400 ms later.
        if (loadThumb) {
            progressBar.setVisibility(View.GONE);
            photoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page may have been left before the delay ran out.
                    if (destroyed) {
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // showingGif is set before loading starts, so onSuccess and onProgressChanged
                    // reveal the matching view.
                    if (photo.name.matches(".*\\.[gG][iI][fF]$")) {
                        showingGif = true;
                        imageLoader.loadImage(photo, gifView, FullscreenPhotoFragment.this, FullscreenPhotoFragment.this);
                    } else {
                        showingGif = false;
                        imageLoader.loadImage(photo, photoView, FullscreenPhotoFragment.this, FullscreenPhotoFragment.this);
                    }
                }
            }, 400);
        } else if (photo.name.matches(".*\\.[gG][iI][fF]$")) {
            showingGif = true;
            imageLoader.loadImage(photo, gifView, this, this);
        } else {
            showingGif = false;
            imageLoader.loadImage(photo, photoView, this, this);
        }
    }

    @Override
    public void onSuccess() {
        if (!destroyed) {
            try {

                progressBar.setVisibility(View.GONE);
                // The thumbnail stays visible for 250 ms after success when it was handed over;
                // otherwise it is removed on the next pass of the message queue.
                final int duration = loadThumb ? 250 : 0;
                thumbView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            thumbView.setVisibility(View.GONE);
                            thumbView.setImageBitmap(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, duration);

                // The two checks are complementary, so exactly one of gifView and photoView ends
                // up visible.
                if (showingGif) {
                    gifView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                }
                if (!showingGif) {
                    gifView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError() {
        if (!destroyed) {
            try {
                // If a thumbnail is already showing, it is kept as the final image and no retry is
                // made.
                if (thumbView.getDrawable() != null) {
                    photoView.setVisibility(View.GONE);
                    gifView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else if (loadAttempts <= 3 && !destroyed) {
                    progressBar.setVisibility(View.VISIBLE);
                    thumbView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressBar.setIndeterminate(true);
                    // The two-second wait can outlast the page, so destroyed is checked again
                    // before retrying.
                    App.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!destroyed)
                                    loadImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                } else {
                    // Out of retries with nothing to show: both the progress bar and the thumbnail
                    // are hidden.
                    progressBar.setVisibility(View.GONE);
                    thumbView.setVisibility(View.GONE);
                }
            }
            catch(NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onProgressChanged(final long bytesRead, final long totalBytes) {
        // The view updates are posted to the main handler rather than made in the callback itself.
        App.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(!destroyed) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (showingGif) {
                        gifView.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                    }
                    if (!showingGif) {
                        photoView.setVisibility(View.VISIBLE);
                        gifView.setVisibility(View.GONE);
                    }
                    // 512 of 2048 bytes gives 25. With totalBytes at 0 the division gives NaN
                    // (cast to 0) or infinity (cast to Integer.MAX_VALUE).
                    int progress = (int) ((double) bytesRead / totalBytes * 100);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                }
            }
        });
    }

}
