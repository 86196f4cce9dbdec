package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static com.welnelin.unclouded.model.MegaApp.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MegaOpsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static GridView grid(MainActivity main) { return (GridView) main.findViewById(R.id.foldersGrid); }

    static int pos(GridView g, String name) {
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (((FileEntry) g.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    static void action(GridView g, String name, int actionId) throws Exception {
        g.setItemChecked(pos(g, name), true);
        idle();
        Field f = AbsListView.class.getDeclaredField("mChoiceActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(g);
        System.out.println("MODE " + mode);
        mode.getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    static void show(MainActivity main, String label) {
        GridView g = grid(main);
        System.out.println("== " + label + " toast=" + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < g.getAdapter().getCount(); i++) System.out.print("   " + g.getAdapter().getItem(i));
    }

    @Test
    public void ops() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "ops@example.com");
        app.put("docs/a.txt", new byte[1000]);
        app.put("b.txt", new byte[10]);
        app.put("old.txt", new byte[20]);
        MainActivity main = app.signIn();
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitUntil(() -> grid(main) != null && grid(main).getAdapter() != null && grid(main).getAdapter().getCount() > 0);
        idleFor(5000);
        show(main, "start");

        // create folder
        shadowOf(main).clickMenuItem(R.id.actionCreateFolder);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText("made");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(2000); idleFor(2000); Thread.sleep(500); idleFor(2000);
        show(main, "created");
        System.out.println("STORE made " + new File(app.home, "made").isDirectory());

        // upload
        File local = tmp.newFile("up.txt");
        Files.write(local.toPath(), new byte[77]);
        shadowOf(main).clickMenuItem(R.id.actionUpload);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("PICK " + pick.intent);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        Thread.sleep(2000); idleFor(2000); Thread.sleep(500); idleFor(2000);
        show(main, "uploaded");
        System.out.println("STORE up " + new File(app.home, "up.txt").length());

        // rename
        action(grid(main), "old.txt", R.id.rename);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText("new.txt");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(2000); idleFor(2000);
        show(main, "renamed");
        System.out.println("STORE new " + new File(app.home, "new.txt").exists() + " old " + new File(app.home, "old.txt").exists());

        // move b.txt into docs
        action(grid(main), "b.txt", R.id.cut);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        System.out.println("CUT " + chooser);
        FolderChooserActivity fc = Robolectric.buildActivity(FolderChooserActivity.class, chooser).setup().get();
        idleFor(1000); Thread.sleep(500); idleFor(1000);
        AbsListView fg = (AbsListView) fc.findViewById(R.id.chooseFoldersGrid);
        System.out.println("FC count " + fg.getAdapter().getCount());
        for (int i = 0; i < fg.getAdapter().getCount(); i++) System.out.print("   FC " + fg.getAdapter().getItem(i));
        int docs = -1;
        for (int i = 0; i < fg.getAdapter().getCount(); i++) if (((FileEntry) fg.getAdapter().getItem(i)).name.equals("docs")) docs = i;
        fg.performItemClick(null, docs, docs);
        idleFor(1000); Thread.sleep(500); idleFor(1000);
        fc.findViewById(R.id.chooseFolderMove).performClick();
        Thread.sleep(2000); idleFor(2000); Thread.sleep(1000); idleFor(2000);
        show(main, "moved");
        System.out.println("STORE moved " + new File(app.home, "docs/b.txt").exists() + " " + new File(app.home, "b.txt").exists());

        // delete docs
        action(grid(main), "docs", R.id.delete);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(2000); idleFor(2000); Thread.sleep(1000); idleFor(2000);
        show(main, "deleted");
        System.out.println("STORE docs " + new File(app.home, "docs").exists());
    }
}
