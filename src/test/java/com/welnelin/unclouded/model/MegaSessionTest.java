package com.welnelin.unclouded.model;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.mega.LoginActivity;
import com.welnelin.unclouded.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.welnelin.unclouded.model.MegaApp.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MegaSessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrongPassword() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "wrong@example.com");
        MegaApp.Start start = app.openMegaLogin();
        LoginActivity login = typeLogin(start.megaLogin.intent, app.email, "nope");
        Thread.sleep(1000); idle(); Thread.sleep(500); idle();
        System.out.println("WRONG toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + login.isFinishing()
                + " title=" + ((TextView) login.findViewById(R.id.title_text_view)).getText()
                + " button=" + login.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void restoreAndExpire() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "session@example.com");
        app.put("a.txt", new byte[100]);
        MainActivity main = app.signIn();
        main.finish();
        idle();
        // new process: fresh SDK, fresh model
        ReflectionHelpers.setStaticField(MegaCloud.class, "megaApi", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        app.put("b.txt", new byte[50]);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Thread.sleep(1000); idle(); Thread.sleep(1000); idle();
        System.out.println("RESTORED logged=" + MegaCloud.getMegaApi().isLoggedIn() + " email=" + MegaCloud.getMegaApi().getMyEmail() + " root=" + MegaCloud.getMegaApi().getRootNode());
        MegaLoginPrint.print(again.findViewById(R.id.content_frame));
        ListView menu = (ListView) again.findViewById(R.id.side_panel_list_view);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Thread.sleep(1000); idleFor(2000); Thread.sleep(1000); idleFor(5000);
        System.out.println("EXPLORER after restore");
        MegaLoginPrint.print(again.findViewById(R.id.content_frame));
        again.finish();
        idle();

        // expired: password changed
        Files.write(new File(app.store.dir, app.email + ".password").toPath(), "changed".getBytes());
        ReflectionHelpers.setStaticField(MegaCloud.class, "megaApi", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        MainActivity third = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Thread.sleep(1000); idle(); Thread.sleep(1000); idle();
        System.out.println("EXPIRED logged=" + MegaCloud.getMegaApi().isLoggedIn() + " next=" + shadowOf(third).getNextStartedActivity());
        MegaLoginPrint.print(third.findViewById(R.id.content_frame));
        menu = (ListView) third.findViewById(R.id.side_panel_list_view);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Thread.sleep(1000); idleFor(2000); Thread.sleep(1000); idleFor(5000);
        System.out.println("EXPLORER expired next=" + shadowOf(third).getNextStartedActivity() + " toast=" + ShadowToast.getTextOfLatestToast());
        MegaLoginPrint.print(third.findViewById(R.id.content_frame));
    }
}
