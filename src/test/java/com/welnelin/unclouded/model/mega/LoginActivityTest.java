/*
 * Checks MEGA sign-in through the MegaApp helper, which seeds an account in a temporary folder and
 * drives the login screens. A successful sign-in must store the API's session dump as the account
 * key and show name, email, usage and title on the main screen. A wrong password must keep the
 * login screen open with the error toast, no session and no stored account.
 */
package com.welnelin.unclouded.model.mega;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.MegaApp;
import com.welnelin.unclouded.model.MegaCloud;
import com.welnelin.unclouded.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.welnelin.unclouded.model.MegaApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Adding a MEGA account from the service list. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A fresh folder per test for MegaApp's account data, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInStoresTheSessionAndShowsTheAccount() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "ann@example.com");
        // These 1000 bytes are the used part of the quota line checked below.
        app.put("docs/a.txt", new byte[1000]);
        MainActivity main = app.signIn();

        StorageInfo account = StorageDbManager.getInstance().getAccount();
        assertEquals(4, account.type);
        assertEquals(MegaCloud.getMegaApi().dumpSession(), account.accessKey);
        assertEquals("MEGA", text(main, R.id.accountUserName));
        assertEquals("ann@example.com", text(main, R.id.accountEmail));
        // The usage view appears after the account name, so the test waits for it.
        waitUntil(() -> main.findViewById(R.id.usedSpaceText) != null);
        assertEquals("1000 Bytes/10.0 GB", text(main, R.id.usedSpaceText));
        assertEquals("MEGA", text(main, R.id.accountTitleText));
    }

    @Test
    public void wrongPasswordIsRefusedWithMegasError() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "bob@example.com");
        LoginActivity login = app.openMegaLogin("wrong");
        // The login button showing again marks the end of the failed attempt.
        waitUntil(() -> login.findViewById(R.id.button_login).getVisibility() == View.VISIBLE);

        assertEquals(login.getString(R.string.error_incorrect_email_or_password), ShadowToast.getTextOfLatestToast());
        assertEquals(login.getString(R.string.login_text), text(login, R.id.title_text_view));
        assertFalse(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // The API must report no login (0) and no account may be stored.
        assertEquals(0, MegaCloud.getMegaApi().isLoggedIn());
        assertNull(StorageDbManager.getInstance().getAccount());
    }
}
