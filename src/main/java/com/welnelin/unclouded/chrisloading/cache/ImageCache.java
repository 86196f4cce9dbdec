/*
 * Keeps images in a process-wide singleton with two independent tiers. One is a byte-sized LRU
 * memory map of BitmapDrawables or byte arrays; the other is a folder of files named by the MD5
 * hex of each key. The memory and disk overloads of get and put never consult each other, so
 * callers decide when to fill or read each tier. The disk folder is opened by init, or lazily by
 * the first disk access.
 */
package com.welnelin.unclouded.chrisloading.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.welnelin.unclouded.ui.App;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The image cache: drawables and GIF bytes in memory, and the same images as files on disk.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, Object> memory;
    private File diskDir;

    private ImageCache() {
        // An eighth of the heap, counted in bytes.
        memory = new LruCache<String, Object>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            // Bitmaps weigh getByteCount (a 100x100 ARGB_8888 bitmap is 40,000). Byte arrays weigh
            // their length. Anything else, including a drawable without a bitmap, weighs 1, so no
            // entry ever counts as zero.
            @Override
            protected int sizeOf(String key, Object value) {
                if (value instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                    return bitmap == null ? 1 : bitmap.getByteCount();
                }
                return value instanceof byte[] ? ((byte[]) value).length : 1;
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls can't build two caches.
     */
    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /** Opens the disk cache folder. */
    public synchronized void init() {
        // Needs App.context set; the mkdirs result is ignored, so an unusable folder only shows up
        // as printed write errors.
        diskDir = new File(App.context.getCacheDir(), "images");
        diskDir.mkdirs();
    }

    /** The object kept in memory under the key, if it is of the given type. */
    public Object get(String key, Class type) {
        // A null key, a miss, or a value of another type all give null; type itself must not be
        // null.
        Object value = key == null ? null : memory.get(key);
        return type.isInstance(value) ? value : null;
    }

    /** Reads the key's file from disk, decoded to a Bitmap or as raw bytes. */
    public Object get(String key, boolean decode, boolean raw) {
        File file = diskFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        // decode wins over raw, and an undecodable file gives null. With neither flag set, null is
        // returned even when the file exists.
        if (decode) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        try {
            return raw ? FileUtils.readFileToByteArray(file) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public BitmapDrawable getDrawable(String key) {
        // The cast cannot fail, because get already returns null for anything but a
        // BitmapDrawable.
        return (BitmapDrawable) get(key, BitmapDrawable.class);
    }

    public void put(String key, byte[] data) {
        if (key != null && data != null) {
            memory.put(key, data);
        }
    }

    public void put(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            memory.put(key, drawable);
        }
    }

    /** Writes the bytes, or else the drawable's bitmap as PNG, to the key's file. */
    public void put(String key, BitmapDrawable drawable, byte[] data) {
        File file = diskFile(key);
        if (file == null) {
            return;
        }
        // Given bytes are written as they are; only when there are none is the bitmap re-encoded
        // as lossless PNG, where the quality argument is ignored.
        if (data == null && drawable != null && drawable.getBitmap() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            data = out.toByteArray();
        }
        if (data != null) {
            try {
                // Replaces any earlier file for the key; IO errors are printed and dropped.
                FileUtils.writeByteArrayToFile(file, data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File diskFile(String key) {
        if (key == null) {
            return null;
        }
        // Lazy open lets the disk methods work even if init was never called.
        if (diskDir == null) {
            init();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // BigInteger(1, ...) reads the digest as positive, and toString(16) drops leading
            // zeros. A digest starting 0x0f therefore gives a name starting with f, and names can
            // be shorter than 32 characters. MD5 and UTF-8 are required on every Java platform, so
            // the catch only rethrows unchecked.
            return new File(diskDir, new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
