/*
 * Exercises the profile editor. The first test reaches it from the Mine menu and checks the seeded
 * values. It rejects an empty nickname, then edits nickname, signature, gender, birthday and
 * avatar. It backs out of the unsaved-changes dialog, saves, and verifies both the backend store
 * and the refreshed Mine header. The second test shows that a refused empty avatar upload keeps
 * the screen open and the store unchanged. It also shows that the later successful save keeps the
 * gender, birthday and signature it never edited. Helpers open each edit dialog or sheet by
 * clicking its row and find the fragment by tag.
 */
package com.example.caiyi.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.profile.EditProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class EditProfileTest extends AppTestBase {
    /**
     * Built once from a colour by the base class's png(...); the avatar upload must match these
     * bytes exactly.
     */
    private static final byte[] PNG = png(0x3366cc);

    @Test
    public void editProfileFromMine() {
        Store.User user = login("13800000001");
        // A controller rather than launch(...) so the test can pause and resume the activity at
        // the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        click(main.get(), R.id.nav_mine);
        EditProfileActivity edit = openEditProfile(main.get());
        assertEquals("小彩", text(edit, R.id.tv_nickname));
        assertEquals("男", text(edit.findViewById(R.id.row_gender), R.id.tv_row_value));
        assertEquals("1998.05.20", text(edit.findViewById(R.id.row_birthday), R.id.tv_row_value));

        // The dialog accepts an empty value; the refusal comes on save, and the store's nickname
        // stays as seeded.
        editText(edit, R.id.row_nickname, "edit_nickname", "");
        click(edit, R.id.btn_save);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小彩", user.nickname);

        editText(edit, R.id.row_nickname, "edit_nickname", "彩虹糖");
        editText(edit, R.id.row_signature, "edit_signature", "今天也要开心");
        // The signature holds 6 characters, counted against the limit of 30.
        assertEquals("6/30", text(edit, R.id.tv_signature_count));
        chooseGender(edit, "女");
        click(edit, R.id.row_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March: shown as 2001.03.14 and stored as
        // 2001-03-14.
        picker.updateDate(2001, 2, 14);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2001.03.14", text(edit.findViewById(R.id.row_birthday), R.id.tv_row_value));
        click(edit, R.id.avatar_area);
        pick(edit, media("me.png", PNG));

        click(edit, R.id.btn_back);
        // Going back with unsaved edits opens the confirm dialog tagged "leave_edit_profile"
        // instead of closing.
        DialogFragment leave = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("leave_edit_profile");
        assertEquals("资料尚未保存", text(leave.getDialog().getWindow().getDecorView(), R.id.tv_dialog_title));
        // The negative button keeps the editor open with the edits in place.
        leave.getDialog().findViewById(R.id.btn_negative).performClick();
        idle();
        assertFalse(edit.isFinishing());

        click(edit, R.id.btn_save);
        waitForToast("保存成功");
        assertTrue(edit.isFinishing());
        assertEquals("彩虹糖", user.nickname);
        assertEquals("今天也要开心", user.signature);
        assertEquals("female", user.gender);
        assertEquals("2001-03-14", user.birthday);
        // The last path segment of the avatar URL is the key under which the store keeps the
        // upload.
        Store.Upload avatar = store.uploads.get(user.avatarUrl.substring(user.avatarUrl.lastIndexOf('/') + 1));
        assertEquals("avatar", avatar.bizType);
        assertArrayEquals(PNG, avatar.bytes);

        // Pausing and resuming makes the Mine tab reload the profile, so the header picks up the
        // saved name.
        main.pause().resume();
        waitUntil("Mine shows the new name", () -> "彩虹糖".equals(text(main.get(), R.id.profile_name)));
    }

    /** A user with no birthday: a refused avatar upload keeps the screen; the retry keeps what was not edited. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an empty image then only fails to show, as on a device
    public void failedSaveKeepsTheScreenAndUntouchedFields() {
        // This user has no birthday, shown as the "未知" label.
        Store.User user = login("13800000004");
        EditProfileActivity edit = launch(EditProfileActivity.class);
        assertEquals("未知", text(edit.findViewById(R.id.row_birthday), R.id.tv_row_value));
        editText(edit, R.id.row_nickname, "edit_nickname", "星星");
        click(edit, R.id.avatar_area);
        // A zero-byte image is the upload the server refuses, which makes the whole save fail.
        pick(edit, media("empty.png", new byte[0]));
        click(edit, R.id.btn_save);
        waitForToast("保存失败，请稍后再试");
        assertFalse(edit.isFinishing());
        // The failed save changed nothing, not even the nickname that needed no upload.
        assertEquals("主播星星", user.nickname);

        click(edit, R.id.avatar_area);
        pick(edit, media("star.png", PNG));
        click(edit, R.id.btn_save);
        waitForToast("保存成功");
        assertEquals("星星", user.nickname);
        assertEquals("female", user.gender);
        // The birthday that was never picked is stored as an empty string, not as the display
        // label.
        assertEquals("", user.birthday);
        assertEquals("唱歌给你听", user.signature);
    }

    private EditProfileActivity openEditProfile(MainActivity main) {
        ViewGroup menu = main.findViewById(R.id.mine_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) menu.getChildAt(i);
            // The first child of each menu item holds its label; no matching entry ends in an
            // AssertionError.
            if ("编辑资料".equals(((TextView) item.getChildAt(0)).getText().toString())) {
                item.performClick();
                idle();
                return next(EditProfileActivity.class);
            }
        }
        throw new AssertionError("no 编辑资料 entry");
    }

    private static void editText(EditProfileActivity edit, int row, String tag, String value) {
        click(edit, row);
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.et_edit_text)).setText(value);
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    private static void chooseGender(EditProfileActivity edit, String label) {
        click(edit, R.id.row_gender);
        Fragment sheet = edit.getSupportFragmentManager().findFragmentByTag("gender");
        ViewGroup grid = sheet.getView().findViewById(R.id.option_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View option = grid.getChildAt(i);
            // The loop has no break, so it clicks every option with this label.
            if (label.equals(((TextView) option).getText().toString())) option.performClick();
        }
        sheet.getView().findViewById(R.id.btn_confirm).performClick();
        idle();
        // After confirm, the row shows the chosen label.
        assertEquals(label, text(edit.findViewById(R.id.row_gender), R.id.tv_row_value));
    }
}
