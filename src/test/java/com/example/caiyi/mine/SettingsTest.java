/*
 * Drives the settings screen end to end from the Mine tab with Robolectric. A logged-in user's
 * cache directory is seeded with 2 MB of files, and the cache row must show that size. The test
 * then cancels and confirms the clear-cache dialog, opens both agreement pages and the About page,
 * and finally logs out through a confirm dialog. Helpers find a settings row by its title text,
 * press a button in a dialog fragment found by tag, and write zero-filled files. Each step reads
 * state left by the one before, so the order of steps matters.
 */
package com.example.caiyi.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.mine.AboutActivity;
import com.example.caiyi.ui.mine.SettingsActivity;
import com.example.caiyi.ui.mine.WebViewActivity;
import com.example.caiyi.utils.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsTest extends AppTestBase {

    @Test
    public void cacheAgreementsAboutAndLogout() throws IOException {
        login("13800000001");
        File cache = app().getCacheDir();
        // 1024 KiB + 512 KiB + 512 KiB = 2 MiB, shown as "2.0 MB", so the size includes files
        // inside subdirectories.
        write(new File(cache, "a.bin"), 1024 * 1024);
        write(new File(cache, "videos/b.bin"), 512 * 1024);
        write(new File(cache, "videos/c.bin"), 512 * 1024);

        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);
        click(main, R.id.btn_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        View cacheRow = row(settings, "清除缓存");
        assertEquals("2.0 MB", text(cacheRow, R.id.settings_row_status));

        cacheRow.performClick();
        idle();
        // The negative button must leave both the files and the shown size untouched.
        confirm(settings, "clear_cache", R.id.btn_negative);
        assertTrue(new File(cache, "videos/b.bin").exists());
        assertEquals("2.0 MB", text(cacheRow, R.id.settings_row_status));

        cacheRow.performClick();
        idle();
        confirm(settings, "clear_cache", R.id.btn_positive);
        // listFiles also counts directories, so a length of 0 means the "videos" folder itself was
        // removed too.
        assertEquals(0, cache.listFiles().length);
        assertEquals("0.0 MB", text(cacheRow, R.id.settings_row_status));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        for (String title : new String[]{"隐私协议", "用户协议"}) {
            row(settings, title).performClick();
            idle();
            // next(...) returns the activity the row click just started; each agreement row opens
            // a web view titled with the row's own text.
            assertEquals(title, text(next(WebViewActivity.class), R.id.web_title));
        }

        row(settings, "关于我们").performClick();
        idle();
        assertEquals("Version " + app().getString(R.string.app_version_name),
                text(next(AboutActivity.class), R.id.about_version));

        row(settings, "退出登录").performClick();
        idle();
        // The tap only opens the "logout" dialog; the session survives until its positive button
        // is pressed.
        assertTrue(UserSession.isLoggedIn(app()));
        confirm(settings, "logout", R.id.btn_positive);
        assertFalse(UserSession.isLoggedIn(app()));
        assertEquals("", UserSession.getToken());
        next(LoginActivity.class);
    }

    private static View row(SettingsActivity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a title view are skipped before text() reads one.
            if (row.findViewById(R.id.settings_row_title) != null && title.equals(text(row, R.id.settings_row_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void confirm(SettingsActivity activity, String tag, int button) {
        // The dialog must already be showing; an unknown tag yields null here and a
        // NullPointerException on the next line.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }

    private static void write(File file, int bytes) throws IOException {
        // Creates "videos" for the nested files; the result is ignored because mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
