/*
 * Tests how tapped items open on device-storage accounts, using helpers inherited from
 * DeviceStorageBase such as root, write, addAccount, explorer, tap and next. A plain file resolves
 * to an ACTION_VIEW wrapped in a chooser, photos go to CursorSwipeActivity, and search suggestions
 * route a GIF to FullscreenPhotoActivity and a folder to ExplorerActivity. The nested DecodedMovie
 * shadow makes Movie.decodeByteArray return a Movie, so GIF playback can be checked.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.welnelin.unclouded.AppTests;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.*;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.fullscreen.*;
import com.welnelin.unclouded.view.AnimatedGifImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenItemTest extends DeviceStorageBase {

    /**
     * Writes a real 40x30 image in the given ImageIO format under root, making parent folders
     * first, so viewers can check a decoded width of 40.
     */
    private void image(String path, String format) throws Exception {
        new File(root, path).getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, new File(root, path));
    }

    /** The ACTION_VIEW in the chooser a tap on the file opens. */
    private static Intent viewed(ExplorerActivity explorer, String name) {
        tap(grid(explorer), name);
        // The chooser's EXTRA_INTENT holds the intent another app would receive.
        Intent view = next(explorer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    @Test
    public void opensPhotosInTheSwipeViewerAndOtherFilesInAnotherApp() throws Exception {
        write("notes.txt", "some notes");
        image("photo.png", "png");
        addAccount(5);
        ExplorerActivity explorer = explorer("photo.png");
        Intent view = viewed(explorer, "notes.txt");
        // A plain file opens by the file: URI of its path under root, typed text/plain for .txt.
        assertEquals(Uri.fromFile(new File(root, "notes.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        tap(grid(explorer), "photo.png");
        Intent photos = next(explorer);
        assertEquals(CursorSwipeActivity.class.getName(), photos.getComponent().getClassName());
        Activity viewer = start(CursorSwipeActivity.class, photos);
        // The viewer may not have inflated its full-screen view yet, so a missing view counts as
        // not ready.
        waitFor(() -> {
            View full = viewer.findViewById(R.id.fullscreen_content);
            Object image = full == null ? null : ((ImageView) full).getDrawable();
            return image instanceof BitmapDrawable && ((BitmapDrawable) image).getIntrinsicWidth() == 40;
        });
    }

    /** A swipe onto another file goes on to the next photo. */
    @Test
    public void swipesPastOtherFiles() throws Exception {
        image("a.png", "png");
        image("c.jpg", "jpg");
        // Sized between the two photos, so it lies between them in the biggest-first list.
        AppTests.write("b.txt", (int) (new File(root, "a.png").length() + new File(root, "c.jpg").length()) / 2);
        addAccount(5);
        ExplorerActivity explorer = explorer("b.txt");
        assertEquals(1, position(grid(explorer), "b.txt"));
        tap(grid(explorer), "c.jpg");
        Activity viewer = start(CursorSwipeActivity.class, next(explorer));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.fullscreenPager);
        // Page 1 is b.txt's place in the listing; the pager must move on to 2, the next photo.
        pager.setCurrentItem(1, false);
        assertEquals(2, pager.getCurrentItem());
    }

    /** Robolectric decodes no GIF into a Movie; a device does and hands one back. */
    @Implements(Movie.class)
    public static class DecodedMovie {
        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            // Builds a Movie by reflection through its long-taking constructor with the non-zero
            // value 1, so the player receives a non-null movie.
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    /** From search suggestions: a GIF plays in the photo viewer, a folder opens in the explorer. */
    @Test
    @Config(shadows = DecodedMovie.class)
    public void opensAGifAndAFolderFromTheSearchSuggestions() throws Exception {
        image("pics/anim.gif", "gif");
        write("pics/notes.txt", "notes");
        addAccount(5);
        explorer("pics");
        MainActivity main = start(MainActivity.class, null);
        // The search action view's suggestions adapter is queried directly below instead of typing
        // into the field.
        CursorAdapter suggestions = ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView()).getSuggestionsAdapter();

        Activity gif = start(FullscreenPhotoActivity.class, suggestion(main, suggestions, "anim"));
        assertEquals("anim.gif", gif.getTitle().toString());
        AnimatedGifImageView player = (AnimatedGifImageView) gif.findViewById(R.id.fullscreen_gif);
        // movie is set once the GIF is decoded, here through DecodedMovie.
        waitFor(() -> player.movie != null);
        assertTrue(player.animating);
        assertEquals(View.VISIBLE, player.getVisibility());

        Intent folder = suggestion(main, suggestions, "pics");
        assertEquals(ExplorerActivity.class.getName(), folder.getComponent().getClassName());
        Activity pics = start(ExplorerActivity.class, folder);
        waitFor(() -> position(grid(pics), "notes.txt") >= 0 && position(grid(pics), "anim.gif") >= 0);
    }

    /** Taps the first suggestion for the text; returns the screen it starts. */
    private static Intent suggestion(MainActivity main, CursorAdapter suggestions, String text) {
        // Runs the query on this thread and installs the cursor, then builds the row at adapter
        // position 1 detached in a fresh FrameLayout and clicks it; the started intent is read
        // from the main screen.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread(text));
        suggestions.getView(1, null, new FrameLayout(main)).performClick();
        return next(main);
    }

    /** The SD card row adds the card; its files browse and open as the device's do. */
    @Test
    public void addsTheCardThenBrowsesAndOpensItsFiles() throws Exception {
        addAccount(6);
        // The card account is named by the external_storage string, and its email field holds the
        // card's path, which becomes root for the writes below.
        assertEquals(string(R.string.external_storage), StorageDbManager.getInstance().getAccount().username);
        root = new File(StorageDbManager.getInstance().getAccount().email);
        write("music/notes.txt", "la");
        write("song.mp3", "do re mi");
        ExplorerActivity explorer = explorer("music");
        tap(grid(explorer), "music");
        waitFor(() -> position(grid(explorer), "notes.txt") >= 0);
        assertEquals(Uri.fromFile(new File(root, "music/notes.txt")), viewed(explorer, "notes.txt").getData());
        // Back goes from music to the card's top folder, where song.mp3 is listed.
        explorer.onBackPressed();
        waitFor(() -> position(grid(explorer), "song.mp3") >= 0);
    }
}
