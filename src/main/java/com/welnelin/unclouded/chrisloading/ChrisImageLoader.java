/*
 * Loads one image into an ImageView on a shared thread pool, taking it from ImageCache when
 * present and otherwise from the stream a subclass opens, then posts the result to the main
 * thread. enqueue ties the loader to its view by installing a LoaderDrawable that weakly refers to
 * it, shows a cached bitmap or a placeholder, and submits the loader to the executor. run reads a
 * GIF as bytes decoded to a Movie, or decodes a still image at a reduced sample size, and caches
 * what it gets. display then shows the result only if the view still points at this loader;
 * otherwise it shows the type icon and either schedules a retry or parks the loader until an
 * ImageNetworkListener broadcast runs it again.
 */
package com.welnelin.unclouded.chrisloading;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressInputStream;
import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.chrisloading.cache.ImageCache;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.ChainedBlockingQueue;
import com.welnelin.unclouded.util.NetworkUtils;
import com.welnelin.unclouded.view.AnimatedGifImageView;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.commons.io.IOUtils;

public abstract class ChrisImageLoader extends Thread {

    /**
     * availableProcessors is at least 1, so cores * 4 is at least 4 and the pool always gets 4
     * threads.
     */
    protected static final int threadCount = Math.min(4, Runtime.getRuntime().availableProcessors() * 4);
    protected static final int maxPoolSize = threadCount;
    /**
     * Core and maximum sizes are equal, so the pool stays at threadCount threads; the 10 second
     * keep-alive only applies to threads above the core size.
     */
    protected static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            threadCount,
            maxPoolSize,
            10L,
            TimeUnit.SECONDS,
            new ChainedBlockingQueue());

    /**
     * Shared monitor guarding bitmapCache, pendingLoaders, downloadUrlCache and the cacheOpened
     * check.
     */
    protected static final Object lock = new Object();

    /**
     * Shared by subclasses for plain HTTP fetches, as DriveImageLoader does.
     */
    protected static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Holds placeholder bitmaps decoded from resources, keyed by resource id; nothing in this
     * class removes entries.
     */
    private static Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * Zero means the EGL limit has not been measured yet; calculateSampleSize fills it in once and
     * every later call reuses it.
     */
    private static int maxTextureSize = 0;
    /**
     * Set by cancel(); run and loadBitmap check it between steps and stop early.
     */
    private final AtomicBoolean cancelled;
    /**
     * Set by markFinished(); after that, a later run returns at once without posting.
     */
    private final AtomicBoolean finished;
    protected StorageInfo source;
    FileEntry item;
    int width;
    int height;
    private String cacheKey;
    private com.squareup.picasso.Callback callback;
    private ProgressListener progressListener;
    private InputStream stream;
    private Bitmap bitmap;
    private Movie movie;
    /**
     * Seconds to wait before retrying, copied from a LoadResult; zero means no server-requested
     * delay.
     */
    private int retryAfter;
    private WeakReference<ImageView> imageViewRef;
    private boolean cacheOpened;
    /**
     * Null means the source gave no answer, so display retries up to the cap; FALSE stops retries.
     */
    private Boolean shouldRetry;
    private int retryCount;
    /**
     * Grows by 1000 ms with each plain retry, so successive waits are 1 s, 2 s, 3 s and so on.
     */
    private long retryDelayMs;
    private ImageView.ScaleType scaleType;

    private int placeholderResId;
    boolean isGif;

    /**
     * enqueue records the latest loader submitted for each cacheKey here.
     */
    private static Map<String, ChrisImageLoader> loadersByKey = new HashMap<>();
    /**
     * Loaders that ended with no image while offline. The size check runs before the add, so the
     * list holds at most 21 entries, dropping the oldest first.
     */
    private static List<ChrisImageLoader> pendingLoaders = new LinkedList<>();

    public ChrisImageLoader(StorageInfo source, FileEntry item, ImageView imageView, int width, int height,
                            int placeholderResId, ImageView.ScaleType scaleType, com.squareup.picasso.Callback callback, ProgressListener listener) {
        cancelled = new AtomicBoolean();
        finished = new AtomicBoolean();

        // With a null item or source the loader keeps null fields; enqueue drops it as a failed
        // load and run() returns at once.
        if (item == null || source == null) {
            return;
        }
        this.source = source;
        this.progressListener = listener;
        this.item = item;
        imageViewRef = new WeakReference<>(imageView);
        this.width = width;
        this.height = height;
        this.placeholderResId = placeholderResId;
        this.callback = callback;
        this.scaleType = scaleType;
        // A GIF is only handled as one when the view is an AnimatedGifImageView and the name ends
        // in .gif in any letter case; otherwise it is decoded as a still bitmap.
        isGif = imageView != null && imageView instanceof AnimatedGifImageView && (item.name != null && item.name.matches(".*\\.[gG][iI][fF]$"));
        boolean isJpg = item.name != null && (item.name.matches(".*\\.[jJ][pP][gG]$")
                || item.name.matches(".*\\.[jJ][pP][eE][gG]$"));
        // item.id is a String, so this concatenates. For example, id "f1", 200 by 150 and
        // timestamp 42 give "f120015042", then "gif" or "jpg" is appended. The suffix makes GIF
        // bytes and decoded bitmaps use different keys.
        cacheKey = item.id + width + height + item.timestamp;
        if (isGif) {
            cacheKey += "gif";
        } else if (isJpg) {
            cacheKey += "jpg";
        }
    }

    /**
     * Outcome of openStream. A null stream with retryAfter > 0 means the server asked to retry
     * later; retryable, when set, decides whether a failed load is retried.
     */
    protected final static class LoadResult {
        InputStream stream;
        long length;
        int retryAfter;
        /**
         * A Boolean rather than a boolean, so the no-argument constructor leaves it null, which
         * display treats as allowing retries.
         */
        Boolean retryable;

        public LoadResult(InputStream stream, long length, boolean retryable) {
            this.stream = stream;
            this.length = length;
            this.retryable = retryable;
        }

        public LoadResult() {
        }
    }

    /**
     * Decoding happens outside the lock, so two threads may both decode the same resource; the
     * later put simply replaces the earlier bitmap.
     */
    private Bitmap loadPlaceholder(int placeHolder) {
        Bitmap result = null;
        synchronized (lock) {
            result = bitmapCache.get(placeHolder);
        }
        if (result == null) {
            result = BitmapFactory.decodeResource(App.context.getResources(), placeHolder);
            synchronized (lock) {
                bitmapCache.put(placeHolder, result);
            }
        }
        return result;
    }

    /**
     * The LoaderDrawable is what getLoaderFor reads to link the view back to this loader. The
     * bitmap may be null, as when enqueue has no placeholder resource.
     */
    private void applyBitmap(ImageView view, Bitmap placeHolderBitmap) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setColorFilter(App.getThemeColor(view.getContext(), R.attr.item_icon_color));
        view.setImageDrawable(new LoaderDrawable(App.context.getResources(), placeHolderBitmap, this));
    }

	@Override
	public void run() {
        // Lowers the pool thread's priority so decoding competes less with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (item == null || source == null) return;

        if (finished.get()) {
            return;
        }
        // A cancelled load still posts to display so that display can mark it finished and release
        // its references.
        if (isCancelled()) {
            postShowResult();
            return;
        }
        // ImageCache is initialised under the shared lock before its first use here.
        synchronized (lock) {
            if (!cacheOpened) {
                ImageCache.getInstance().init();
                cacheOpened = true;
            }
        }

        if (isCancelled()) {
            postShowResult();
            return;
        }

        if (isGif) {
            byte[] data = (byte[]) ImageCache.getInstance().get(cacheKey, byte[].class);
            if (data == null) {
                // A second lookup through the other get overload before going to the network.
                data = (byte[]) ImageCache.getInstance().get(cacheKey, false, true);
            }
            if (data == null) {
                try {
                    LoadResult result = openStream();
                    // Wraps the stream so progressListener receives read progress against
                    // result.length.
                    stream = new ProgressInputStream(result.stream, progressListener, result.length);
                    data = IOUtils.toByteArray(stream);
                    if (data != null && data.length > 0) {
                        movie = Movie.decodeByteArray(data, 0, data.length);

                        ImageCache cache = ImageCache.getInstance();
                        final String cacheKey = this.cacheKey;
                        if (cacheKey != null && data != null) {
                            // Written through both put calls, matching the two lookups above, so
                            // either one hits on the next load.
                            cache.put(cacheKey, data);
                            cache.put(cacheKey, null, data);
                        }
                    }
                } catch (Exception e) {
                    // Any failure leaves movie null, so display treats the load as having no image
                    // and may retry.
                    e.printStackTrace();
                } finally {
                    if(stream != null){
                        IOUtils.closeQuietly(stream);
                    }
                }
            } else {
                movie = Movie.decodeByteArray(data, 0, data.length);
            }
        } else {
            // Checks the drawable cache first, then the other lookup; a hit from the second is
            // copied into the drawable cache for next time.
            BitmapDrawable cachedDrawable = ImageCache.getInstance().getDrawable(cacheKey);
            if (cachedDrawable != null) {
                bitmap = cachedDrawable.getBitmap();
            }
            if (bitmap == null) {
                bitmap = (Bitmap) ImageCache.getInstance().get(cacheKey, true, false);
                if (bitmap != null) {
                    ImageCache.getInstance().put(cacheKey, new BitmapDrawable(bitmap));
                }
            }

            if (isCancelled()) {
                postShowResult();
            } else if (bitmap == null) {
                // May return null with retryAfter or shouldRetry set, which display uses to decide
                // on a retry.
                bitmap = loadBitmap();

                if (bitmap != null) {
                    ImageCache cache = ImageCache.getInstance();
                    final String cacheKey = this.cacheKey;
                    BitmapDrawable drawableBitmap = new BitmapDrawable(bitmap);
                    if (cacheKey != null) {
                        cache.put(cacheKey, drawableBitmap);
                        // The bitmap is stored through both put overloads, the same pair of
                        // lookups that run checks above.
                        cache.put(cacheKey, drawableBitmap, null);
                    }
                }
            }
        }
        postShowResult();
    }

    private void postShowResult() {
        App.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                display();
            }
        });
    }

	/**
	 * Decodes in two passes: a bounds-only decode on a first stream measures the image, then a
	 * second stream from openStream is decoded at the computed inSampleSize. openStream must
	 * therefore return a fresh stream on each call. A server-requested delay on either pass sets
	 * retryAfter and returns null.
	 */
	protected Bitmap loadBitmap() {
		Bitmap bitmap = null;
		InputStream stream = null;
        LoadResult result = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;

			result = openStream();

            if (result.stream == null && result.retryAfter > 0) {
                retryAfter = result.retryAfter;
                return null;
            }

			// With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
			// bitmap.
			BitmapFactory.decodeStream(result.stream, null, options);
			options.inSampleSize = calculateSampleSize(options, width, height);
            IOUtils.closeQuietly(result.stream);

            if (isCancelled()) {
                return null;
            }

            result = openStream();

            if (result != null && result.stream == null && result.retryAfter > 0) {
                retryAfter = result.retryAfter;
                return null;
            }

            // A null stream with no delay ends the load here with no bitmap.
            if (result == null || result.stream == null) {
                if (result != null) {
                    // A null stream with no delay stores retryable as shouldRetry. False stops the
                    // retry loop in display().
                    shouldRetry = result.retryable;
                }
                return null;
            }

            result.stream = new ProgressInputStream(result.stream, progressListener, result.length);
			options.inJustDecodeBounds = false;
			// Kept in the field so that display can release it later.
			this.stream = result.stream;
			bitmap = BitmapFactory.decodeStream(result.stream, null, options);
            if (bitmap != null) {
                bitmap = postProcess(bitmap, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            Runtime.getRuntime().gc();
        }

        // Reached only when the try block did not return early; if the close throws, the bitmap
        // already decoded is still returned.
        try {
            if (result != null) {
                result.stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }

        try {
            IOUtils.closeQuietly(result != null ? result.stream : stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

		return bitmap;
	}

    protected Bitmap postProcess(Bitmap bitmap, BitmapFactory.Options options) {
        return bitmap;
    }

	/**
	 * Halves the size by powers of two while both halves still exceed the request. For example,
	 * 4000x3000 for 500x500: halves 2000x1500 pass at 1 and 2, and 500 is not above 500 at 4, so
	 * the result is 4 (1000x750). Then it doubles further until both sides fit the texture limit;
	 * a 10000-pixel side with limit 2048 goes from 1 to 8, giving 1250.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
        // The check is not synchronized, so threads calling at the same time may each query EGL;
        // each writes the same result.
        if (maxTextureSize == 0) {
            // Largest pbuffer width over all EGL configs, but at least 2048
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] num_config = new int[1];
            // The first call only counts configs; the second fills an array of that size.
            egl.eglGetConfigs(display, null, 0, num_config);
            int numConfigs = num_config[0];
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglGetConfigs(display, configs, numConfigs, num_config);

            int[] value = new int[1];
            int maxSize = 0;
            for (int i = 0; i < numConfigs; i++) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if (maxSize < value[0])
                    maxSize = value[0];
            }
            egl.eglTerminate(display);
            maxTextureSize = Math.max(maxSize, 2048);
        }
        // This is always true once the block above has run, because the value is at least 2048.
        if (maxTextureSize > 0) {
            while (width / inSampleSize > maxTextureSize || height / inSampleSize > maxTextureSize) {
                inSampleSize *= 2;
            }
        }
		return inSampleSize;
	}

    /**
     * True only when the load is not cancelled, the view is still alive, and the view's drawable
     * is a LoaderDrawable pointing back to this loader. A view reused for another item therefore
     * ignores late results.
     */
    private boolean isStillWanted() {
        if (imageViewRef == null) {
            return false;
        }
        ImageView imageView = imageViewRef.get();
        ChrisImageLoader currentLoader = getLoaderFor(imageView);
        if (isCancelled()) {
            return false;
        }
        return this == currentLoader && imageView != null;
    }

	@Override
	public String toString() {
		return "ChrisImageLoader [w=" + width + ", h=" + height + ", item=" + item.name + "]";
	}

	/**
	 * Runs on the main thread via postShowResult. loadFailed true means the loader is done and its
	 * fields are released. Only the branch where no image arrived and the icon is shown sets it
	 * false, so a retry or parked rerun still has its item, view and key.
	 */
	public final void display() {
        boolean loadFailed = true;
        try {
            boolean hasImage = bitmap != null || movie != null;
            loadFailed = true;
            if (isStillWanted()) {
                ImageView imageView = imageViewRef.get();
                if (bitmap != null) {
                    imageView.setScaleType(scaleType);
                    imageView.setColorFilter(null);
                    imageView.setImageBitmap(bitmap);
                    // Fades the image in from transparent over 400 ms when no placeholder resource
                    // was given.
                    if (placeholderResId <= 0 || imageView.getDrawable() == null) {
                        ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f).setDuration(400).start();
                    }
                } else if (movie != null) {
                    // The cast holds because isGif was only set for AnimatedGifImageView.
                    AnimatedGifImageView gifImageView = (AnimatedGifImageView) imageView;
                    imageView.setColorFilter(null);
                    gifImageView.setImageBitmap(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        gifImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    gifImageView.stretchType = AnimatedGifImageView.StretchType.FIT_CENTER;
                    gifImageView.animating = true;
                    gifImageView.movie = movie;
                    gifImageView.paint = new Paint();
                    gifImageView.invalidate();
                    gifImageView.forceLayout();
                } else {
                    // While offline, the loader is parked, and ImageNetworkListener resubmits it
                    // later.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        // Keep for when the network comes back
                        synchronized (lock) {
                            if (pendingLoaders.size() > 20) {
                                pendingLoaders.remove(0);
                            }
                            pendingLoaders.add(this);
                        }
                    } else if (retryAfter > 0 || (retryCount < 10 && (shouldRetry == null || shouldRetry))) {
                        if (retryAfter > 0) {
                            // Retry-After is in seconds. For example, 5 becomes 5000 ms. It is
                            // used once, so a later failure of another kind keeps to the retry cap.
                            retryDelayMs = retryAfter * 1000;
                            retryAfter = 0;
                        } else {
                            retryDelayMs += 1000;
                        }
                        retryCount++;
                        final ChrisImageLoader loader = this;
                        App.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Resubmits this same loader; finished was not set because
                                // loadFailed becomes false below.
                                executor.execute(loader);
                            }
                        }, retryDelayMs);
                    }

                    // Shows the file type icon and installs a fresh LoaderDrawable, so
                    // isStillWanted still holds when the retry finishes.
                    applyBitmap(imageView, loadPlaceholder(FileTypes.getTypeIcon(item.fileType)));
                    loadFailed = false;
                }
                if (callback != null) {
                    // The callback gets onError whenever no image arrived, even if a retry has
                    // been scheduled.
                    if (!hasImage) {
                        callback.onError();
                    } else {
                        callback.onSuccess();
                    }
                }
            } else if (isStillWanted()) {
                finished.get();
            }
        } catch (NullPointerException e) {
        }
        // Drops references to the view, callback, stream and images so the finished loader holds
        // nothing alive.
        if (loadFailed) {
            markFinished();
            movie = null;
            bitmap = null;
            item = null;
            imageViewRef = null;
            callback = null;
            cacheKey = null;
            scaleType = null;
            progressListener = null;
            stream = null;
        }
	}

    private void markFinished() {
        finished.set(true);
    }

    private boolean isCancelled() {
        // Also true once the view has been collected or display has cleared imageViewRef.
        return cancelled.get() || imageViewRef == null || imageViewRef.get() == null;
    }

    /**
     * Runs on a pool thread and may be called twice per still-image load. Return a stream and its
     * length; or a null stream with retryAfter for a delayed retry; or a null stream with
     * retryable set.
     */
    protected abstract LoadResult openStream() throws Exception;

    /**
     * Changes the ImageView directly, so it must be called on the main thread.
     */
    public static void enqueue(ChrisImageLoader loader) {
        if (loader.imageViewRef == null) {
            return;
        }
        boolean needsDownload = true;
        final FileEntry item = loader.item;
        final int width = loader.width;
        final int height = loader.height;
        ChrisImageLoader currentLoader = getLoaderFor(loader.imageViewRef.get());
        String newKey = buildCacheKey(item, width, height);
        // A loader already on this view with the same key is left running and the new one is
        // dropped. A different key cancels the old load. The compared keys omit the gif/jpg
        // suffix.
        if (currentLoader != null) {
            String existingKey = buildCacheKey(currentLoader.item, currentLoader.width, currentLoader.height);
            if (existingKey != null && existingKey.equals(newKey)) {
                needsDownload = false;
            } else {
                currentLoader.cancel();
            }
        }
        if (needsDownload) {
            ImageView imageView = loader.imageViewRef.get();
            BitmapDrawable cachedDrawable = ImageCache.getInstance().getDrawable(loader.cacheKey);
            // On a cache hit the bitmap shows at once and the loader is marked finished, so its
            // run returns immediately. The posted display then sees a plain drawable rather than a
            // LoaderDrawable, so it only releases the loader.
            if (cachedDrawable != null) {
                loader.bitmap = cachedDrawable.getBitmap();
                imageView.setScaleType(loader.scaleType);
                imageView.setImageBitmap(loader.bitmap);
                imageView.setColorFilter(null);
                if (loader.callback != null) {
                    loader.callback.onSuccess();
                }
                loader.markFinished();
                loader.postShowResult();
            } else {
                Bitmap placeholder = null;
                if (loader.placeholderResId > 0) {
                    placeholder = loader.loadPlaceholder(loader.placeholderResId);
                }
                loader.applyBitmap(imageView, placeholder);
            }

            // The loader is submitted in both cases, including after a cache hit.
            executor.execute(loader);
            loadersByKey.put(loader.cacheKey, loader);
        }
    }

    /**
     * Same formula as the constructor but without the type suffix; a null item gives null, which
     * never equals another key.
     */
    private static String buildCacheKey(FileEntry item, int width, int height) {
        String cacheKey;
        if (item != null) {
            cacheKey = item.id + width + height + item.timestamp;
        } else {
            cacheKey = null;
        }
        return cacheKey;
    }

    /**
     * Only raises the flag; the loader sees it at its next check in run, loadBitmap or display.
     */
    private void cancel() {
        cancelled.set(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream current = ChrisImageLoader.this.stream;
                } catch (Exception e) {
                    //ignore
                }
            }
        }).start();
    }

    /**
     * Marks a view as owned by a loader. The reference is weak, so the drawable alone does not
     * keep a loader alive.
     */
    static final class LoaderDrawable extends BitmapDrawable {
        final WeakReference<ChrisImageLoader> loaderRef;

        public LoaderDrawable(Resources res, Bitmap bitmap, ChrisImageLoader loader) {
            super(res, bitmap);
            loaderRef = new WeakReference<ChrisImageLoader>(loader);
        }
    }

    private static ChrisImageLoader getLoaderFor(ImageView imageView) {
        Drawable drawable = imageView != null ? imageView.getDrawable() : null;
        if (drawable instanceof LoaderDrawable) {
            return ((LoaderDrawable) drawable).loaderRef.get();
        } else {
            return null;
        }
    }

    /**
     * Lets callers stop whatever load is tied to a view, for example before giving the view
     * another item.
     */
    public static void cancelLoad(ImageView imageView) {
        ChrisImageLoader loader = getLoaderFor(imageView);
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * When a broadcast arrives and the network is up, every parked loader is resubmitted under the
     * lock and the list is cleared. Loaders that fail again while still offline are parked again
     * by display.
     */
    public static class ImageNetworkListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable() && pendingLoaders != null) {
                synchronized (lock) {
                    for (final ChrisImageLoader loader : pendingLoaders) {
                        if (loader != null) {
                            executor.execute(loader);
                        }
                    }
                    pendingLoaders.clear();
                }
            }
        }
    }
}
