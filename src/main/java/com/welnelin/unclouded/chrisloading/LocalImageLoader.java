/*
 * Loads pictures of files on the device, using the entry id as a filesystem path. openStream opens
 * that file directly. loadBitmap swaps in a system-generated frame for videos and otherwise defers
 * to the base decoder. postProcess then rotates decoded bitmaps to match their EXIF orientation
 * tag.
 */
package com.welnelin.unclouded.chrisloading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class LocalImageLoader extends ChrisImageLoader {

    public LocalImageLoader(
            StorageInfo user,
            FileEntry entry,
            ImageView container,
            int destWidth,
            int destHeight,
            int placeHolderResourceId,
            ImageView.ScaleType scaleType,
            com.squareup.picasso.Callback callback,
            ProgressListener listener)
    {
        super(user, entry, container, destWidth, destHeight, placeHolderResourceId, scaleType, callback, listener);
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        final File file = new File(item.id);
        final LoadResult result = new LoadResult();
        result.stream = new FileInputStream(file);
        // The length is read from the file on disk, not from the entry record.
        result.length = file.length();
        return result;
    }

    @Override
    protected final Bitmap loadBitmap() {
        if (item.fileType == FileTypes.typeVideo) {
            // MINI_KIND gives a small frame from the video, which extractThumbnail then scales and
            // center-crops to the target width and height.
            final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                    item.id,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            return ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        return super.loadBitmap();
    }

    @Override
    protected final Bitmap postProcess(Bitmap bitmap, BitmapFactory.Options options) {
        ExifInterface ex = null;
        final String file = item.id;

        try {
            ex = new ExifInterface(file);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }

        final String orientationString = ex.getAttribute(ExifInterface.TAG_ORIENTATION);
        // A missing orientation tag counts as normal orientation.
        final int orientation = orientationString != null ? Integer.parseInt(orientationString) : ExifInterface.ORIENTATION_NORMAL;

        int rotationAngle = 0;
        // Only the three pure rotations are mapped; mirrored orientations leave the angle at 0, so
        // the bitmap is returned untouched.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Matrix matrix = new Matrix();
        // The rotation pivots on the bitmap's centre; createBitmap then places the rotated result
        // at the origin.
        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

        if (rotationAngle != 0) {
            Bitmap oldBitmap = bitmap;
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
            // The unrotated source is recycled once the rotated copy exists, since only the copy
            // is returned.
            oldBitmap.recycle();
        }

        return bitmap;
    }
}
