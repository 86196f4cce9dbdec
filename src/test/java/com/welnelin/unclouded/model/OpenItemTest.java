package com.welnelin.unclouded.model;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.DeviceStorageBase;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.fullscreen.FullscreenPhotoActivity;
import com.welnelin.unclouded.view.AnimatedGifImageView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenItemTest extends DeviceStorageBase {

    private File image(String path, String format) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    /** Explorer taps: a photo opens the swipe viewer, other files the chooser of viewer apps. */
    @Test
    public void opensPhotosInTheViewerAndOtherFilesInAnotherApp() throws Exception {
        File notes = new File(root, "notes.txt");
        FileUtils.writeStringToFile(notes, "some notes");
        image("photo.png", "png");
        addAccount(5);
        ExplorerActivity explorer = explorer("photo.png");
        AbsListView grid = grid(explorer);

        tap(grid, "notes.txt");
        Intent chooser = shadowOf(explorer).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());
        assertEquals("text/plain", view.getType());

        tap(grid, "photo.png");
        Intent photos = shadowOf(explorer).getNextStartedActivity();
        assertEquals(CursorSwipeActivity.class.getName(), photos.getComponent().getClassName());
        Activity viewer = start(CursorSwipeActivity.class, photos);
        assertEquals("photo.png", viewer.getTitle().toString());
        waitFor(() -> {
            ImageView full = (ImageView) viewer.findViewById(R.id.fullscreen_content);
            return full != null && full.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) full.getDrawable()).getBitmap() != null
                    && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 40;
        });
    }

    /** Robolectric decodes no GIF into a Movie; a device does, and hands one back. */
    @Implements(Movie.class)
    public static class DecodedMovie {
        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    /** Search suggestions: a GIF plays in the single photo viewer, a folder opens in the explorer. */
    @Test
    @Config(shadows = DecodedMovie.class)
    public void opensAGifAndAFolderFromTheSearchSuggestions() throws Exception {
        image("pics/anim.gif", "gif");
        FileUtils.writeStringToFile(new File(root, "pics/notes.txt"), "notes");
        addAccount(5);
        explorer("pics");
        MainActivity main = start(MainActivity.class, null);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
        CursorAdapter suggestions = search.getSuggestionsAdapter();

        Activity gif = start(FullscreenPhotoActivity.class, suggestion(main, suggestions, "anim"));
        assertEquals("anim.gif", gif.getTitle().toString());
        waitFor(() -> ((AnimatedGifImageView) gif.findViewById(R.id.fullscreen_gif)).movie != null);
        AnimatedGifImageView player = (AnimatedGifImageView) gif.findViewById(R.id.fullscreen_gif);
        assertTrue(player.animating);
        assertEquals(View.VISIBLE, player.getVisibility());

        Intent folder = suggestion(main, suggestions, "pics");
        assertEquals(ExplorerActivity.class.getName(), folder.getComponent().getClassName());
        Activity pics = start(ExplorerActivity.class, folder);
        waitFor(() -> position(grid(pics), "notes.txt") >= 0 && position(grid(pics), "anim.gif") >= 0);
    }

    /** Taps the first match among the suggestions for the text; returns the screen it starts. */
    private static Intent suggestion(MainActivity main, CursorAdapter suggestions, String text) {
        Cursor cursor = suggestions.runQueryOnBackgroundThread(text);
        suggestions.changeCursor(cursor);
        View row = suggestions.getView(1, null, new android.widget.FrameLayout(main));
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().contains(text));
        row.performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
