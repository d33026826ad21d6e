/*
 * Exercises the anchor application form end to end: it is reached from the Mine tab, filled in,
 * sent with two uploaded images, and its record and uploads are read back from the backend Store.
 * Validation is checked by tapping the next button after each partial fill and reading the latest
 * toast, and an upload the backend refuses must leave the form open with nothing stored. The
 * helpers fill the three text fields, pick options from bottom sheets found by fragment tag, and
 * peek at started activities without consuming them.
 */
package com.example.caiyi.anchor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.anchor.AnchorApplyActivity;
import com.example.caiyi.ui.anchor.AnchorApplySuccessActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class AnchorApplyTest extends AppTestBase {
    /**
     * Two distinct single-color images, so each stored upload can be matched byte for byte to the
     * field it came from.
     */
    private static final byte[] COVER = png(0x33cc66);
    private static final byte[] BACKGROUND = png(0x6633cc);

    @Test
    public void applyFromMine() {
        Store.User user = login("13800000002");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);
        AnchorApplyActivity apply = openApply(main);

        fill(apply, "林小鹿", "13900001111", "11010519900307123X");
        click(apply, R.id.btn_male);
        choose(apply, R.id.txt_skill_type, "skillType", "音乐");
        assertEquals("音乐  ›", text(apply, R.id.txt_skill_type));
        choose(apply, R.id.txt_skill_category, "skillCategory", "唱歌");
        click(apply, R.id.cover_upload);
        pick(apply, media("cover.png", COVER));
        assertEquals(View.GONE, apply.findViewById(R.id.txt_cover_hint).getVisibility());
        // With only the cover chosen, submitting stops at the background check.
        assertMessage(apply, "请上传直播间背景");

        click(apply, R.id.background_upload);
        pick(apply, media("room.png", BACKGROUND));
        click(apply, R.id.btn_next);
        waitUntil("the success page", () -> started(AnchorApplySuccessActivity.class));
        next(AnchorApplySuccessActivity.class);

        assertEquals(1, store.anchorApplications.size());
        Store.AnchorApplication a = store.anchorApplications.get(0);
        assertEquals(user.id, a.userId);
        assertEquals("林小鹿", a.realName);
        assertEquals("13900001111", a.mobile);
        assertEquals("11010519900307123X", a.idCardNo);
        assertEquals("音乐", a.talentType);
        // The form stores the skill category in city and the chosen gender in description, and
        // these checks pin that mapping.
        assertEquals("唱歌", a.city);
        assertEquals("男", a.description);
        assertEquals("pending", a.status);
        // The cover ends up behind portfolioUrl and the room background behind idCardFrontUrl.
        assertArrayEquals(COVER, upload(a.portfolioUrl).bytes);
        assertArrayEquals(BACKGROUND, upload(a.idCardFrontUrl).bytes);
    }

    /** The checks run in order and stop at the first failure; spaces alone count as empty. */
    @Test
    public void formChecksInOrder() {
        login("13800000003");
        AnchorApplyActivity apply = launch(AnchorApplyActivity.class);
        assertMessage(apply, "请输入真实姓名");
        fill(apply, "   ", "", "");
        assertMessage(apply, "请输入真实姓名");
        fill(apply, "李四", "", "");
        assertMessage(apply, "请输入手机号");
        fill(apply, "李四", "12800000000", "");
        // A number starting with 12 is rejected while 13800000003 passes; below, a 17-character ID
        // number is rejected and an 18-character one passes.
        assertMessage(apply, "请输入正确的手机号");
        fill(apply, "李四", "13800000003", "");
        assertMessage(apply, "请输入身份证号");
        fill(apply, "李四", "13800000003", "11010519900307123");
        assertMessage(apply, "请输入正确的身份证号");
        fill(apply, "李四", "13800000003", "110105199003071234");
        assertMessage(apply, "请选择擅长类型");
        choose(apply, R.id.txt_skill_type, "skillType", "游戏");
        assertMessage(apply, "请选择擅长分类");
        choose(apply, R.id.txt_skill_category, "skillCategory", "其他");
        assertMessage(apply, "请上传直播封面");
        // Validation stops before any upload, so the store has received no file.
        assertTrue(store.uploads.isEmpty());
    }

    /** An image the stand-in refuses (empty file): the failure is told and the form stays up. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an empty image then only fails to show, as on a device
    public void failedUploadShowsAnErrorAndStays() {
        login("13800000003");
        AnchorApplyActivity apply = launch(AnchorApplyActivity.class);
        fill(apply, "李四", "13800000003", "110105199003071234");
        choose(apply, R.id.txt_skill_type, "skillType", "游戏");
        choose(apply, R.id.txt_skill_category, "skillCategory", "其他");
        click(apply, R.id.cover_upload);
        pick(apply, media("empty.png", new byte[0]));
        click(apply, R.id.background_upload);
        pick(apply, media("room.png", BACKGROUND));
        click(apply, R.id.btn_next);
        waitForToast("提交失败，请稍后重试");
        // The activity is not finishing and no success page was started, so the form keeps its
        // entries on screen.
        assertFalse(apply.isFinishing());
        assertFalse(started(AnchorApplySuccessActivity.class));
        assertTrue(store.anchorApplications.isEmpty());
    }

    private AnchorApplyActivity openApply(MainActivity main) {
        ViewGroup quick = main.findViewById(R.id.mine_quick);
        for (int i = 0; i < quick.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) quick.getChildAt(i);
            // Each quick entry's second child is its label; the entry whose label matches is
            // clicked and the next started activity must be the form. Running past all entries
            // fails the test.
            if ("申请主播".equals(((TextView) item.getChildAt(1)).getText().toString())) {
                item.performClick();
                idle();
                return next(AnchorApplyActivity.class);
            }
        }
        throw new AssertionError("no 申请主播 entry");
    }

    private static void fill(AnchorApplyActivity apply, String name, String phone, String idCard) {
        ((EditText) apply.findViewById(R.id.et_real_name)).setText(name);
        ((EditText) apply.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) apply.findViewById(R.id.et_id_card)).setText(idCard);
    }

    private static void assertMessage(AnchorApplyActivity apply, String message) {
        // Clearing toasts first means the assertion sees only what this click showed; if the click
        // shows none, the latest text is null and the assertion fails.
        ShadowToast.reset();
        click(apply, R.id.btn_next);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static void choose(AnchorApplyActivity apply, int field, String tag, String option) {
        click(apply, field);
        Fragment sheet = apply.getSupportFragmentManager().findFragmentByTag(tag);
        ViewGroup grid = sheet.getView().findViewById(R.id.option_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every option whose text matches is clicked; when none matches, confirm is still
            // pressed with nothing picked.
            if (option.equals(((TextView) grid.getChildAt(i)).getText().toString())) grid.getChildAt(i).performClick();
        }
        sheet.getView().findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    private boolean started(Class<?> type) {
        // peekNextStartedActivity leaves the intent queued, so a later next call can still take
        // the same activity.
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName());
    }

    private Store.Upload upload(String url) {
        // The upload key is the URL's last path segment, e.g. a URL ending in /abc looks up abc;
        // with no slash, lastIndexOf gives -1 and the whole URL is the key.
        Store.Upload upload = store.uploads.get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals("certificate", upload.bizType);
        return upload;
    }
}
