package com.welnelin.unclouded.model;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.welnelin.unclouded.model.MegaApp.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MegaExploreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    void dump(StorageInfo account, String parent, String indent) {
        for (FileEntry e : StorageDbManager.getInstance().getChildren(account, parent, true)) {
            System.out.print(indent + e + "   path=" + e.path + " depth=" + e.depth + " type=" + e.fileType);
            if (e.isFolder) dump(account, e.id, indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "explore@example.com");
        app.put("docs/a.txt", new byte[1000]);
        app.put("docs/deep/b.txt", new byte[500]);
        app.put("pic.png", png());
        app.put("empty/.keep", new byte[0]);
        MainActivity main = app.signIn();
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        System.out.println("ROOT " + account.accessSecret);
        dump(account, account.accessSecret, "");

        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        waitUntil(() -> {
            GridView g = (GridView) main.findViewById(R.id.foldersGrid);
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0;
        });
        idleFor(1000);
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.print("GRID " + grid.getAdapter().getItem(i));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            MegaLoginPrint.print(grid.getChildAt(i));
        }
        Thread.sleep(2000);
        idle();
        dump(account, account.accessSecret, "AFTER ");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.folders_item_icon);
            System.out.println("ROW " + i + " " + ((TextView) row.findViewById(R.id.folders_item_title)).getText() + " drawable=" + (icon == null ? null : icon.getDrawable()));
        }
    }
}
