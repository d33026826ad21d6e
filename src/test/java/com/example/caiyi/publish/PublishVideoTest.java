/*
 * Publishes a video from the Discover tab. After each field is filled it presses publish, checking
 * that validation asks for title, category, video and cover in that order. It then picks a
 * category from a bottom sheet, a video whose duration is registered with Robolectric's metadata
 * shadow, and a cover image. It confirms that the store holds a pending work with both uploads.
 * The second test shows that an empty video upload is refused: the button shows its busy text,
 * then comes back enabled, and no video is added.
 */
package com.example.caiyi.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.publish.PublishVideoActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

public class PublishVideoTest extends AppTestBase {
    private static final byte[] PNG = png(0xcc6633);

    @Test
    public void publishFromDiscover() throws IOException {
        login("13800000001");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_discover);
        PublishVideoActivity publish = next(PublishVideoActivity.class);

        ((EditText) publish.findViewById(R.id.et_title)).setText("   ");
        assertMessage(publish, "请输入视频标题");
        ((EditText) publish.findViewById(R.id.et_title)).setText("周末去爬山");
        assertMessage(publish, "请选择视频分类");
        // The sheet lists "全部" as well as the three real categories.
        assertEquals(List.of("全部", "搞笑", "美食", "旅行"), chooseCategory(publish, "旅行"));
        assertEquals("旅行  >", text(publish, R.id.tv_category_action));
        assertMessage(publish, "请上传视频");

        // The path is relative to the test's working directory.
        byte[] mp4 = Files.readAllBytes(Paths.get("stubs/media/placeholder.mp4"));
        Uri video = media("trip.mp4", mp4);
        // Duration is registered for this exact URI: 2000 ms is shown as 00:02 and stored as 2
        // seconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        click(publish, R.id.video_card_action);
        pick(publish, video);
        assertEquals("trip.mp4", text(publish, R.id.tv_video_name));
        assertEquals("00:02", text(publish, R.id.tv_video_duration));
        assertMessage(publish, "请上传视频封面");

        click(publish, R.id.cover_upload_container);
        pick(publish, media("cover.png", PNG));
        ((EditText) publish.findViewById(R.id.et_description)).setText("山顶的风很舒服");
        click(publish, R.id.btn_publish);
        waitForToast("提交审核成功");
        assertTrue(publish.isFinishing());

        // Reads user 10001's works from the store and takes the first one.
        Store.Video work = store.works(10001L, true).get(0);
        assertEquals("周末去爬山", work.title);
        assertEquals("山顶的风很舒服", work.description);
        // The label "旅行" is saved as the code "travel".
        assertEquals("travel", work.categoryCode);
        // A new work starts out "pending" review rather than published.
        assertEquals("pending", work.status);
        assertEquals(2, work.duration);
        assertArrayEquals(mp4, upload(work.videoUrl, "video").bytes);
        assertArrayEquals(PNG, upload(work.coverUrl, "cover").bytes);
    }

    /** The stand-in refuses an empty video: the screen stays, the button comes back, nothing is created. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an empty image then only fails to show, as on a device
    public void refusedUploadKeepsTheForm() {
        login("13800000002");
        // Counted before publishing so the test can show that the refused upload adds nothing.
        int videos = store.videos.size();
        PublishVideoActivity publish = launch(PublishVideoActivity.class);
        ((EditText) publish.findViewById(R.id.et_title)).setText("空文件");
        chooseCategory(publish, "美食");
        click(publish, R.id.video_card_action);
        pick(publish, media("empty.mp4", new byte[0]));
        click(publish, R.id.cover_upload_container);
        pick(publish, media("cover.png", PNG));
        click(publish, R.id.btn_publish);
        // The busy text is set on the click itself, before the upload finishes.
        assertEquals("发布中...", text(publish, R.id.btn_publish));
        waitForToast("提交审核失败，请稍后重试");
        assertFalse(publish.isFinishing());
        assertTrue(publish.findViewById(R.id.btn_publish).isEnabled());
        assertEquals("发布", text(publish, R.id.btn_publish));
        assertEquals(videos, store.videos.size());
    }

    private static void assertMessage(PublishVideoActivity publish, String message) {
        // Clears old toasts so the assertion reads the one this click produced.
        ShadowToast.reset();
        click(publish, R.id.btn_publish);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the sheet (tapping again while the categories load), picks one; returns the names it listed. */
    private static List<String> chooseCategory(PublishVideoActivity publish, String name) {
        FragmentManager fm = publish.getSupportFragmentManager();
        waitUntil("the category sheet", () -> {
            // Taps only while the sheet is absent; waitUntil repeats this while the categories are
            // still loading.
            if (fm.findFragmentByTag("video_category") == null) click(publish, R.id.category_row);
            return fm.findFragmentByTag("video_category") != null;
        });
        Fragment sheet = fm.findFragmentByTag("video_category");
        ViewGroup grid = sheet.getView().findViewById(R.id.category_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView chip = (TextView) grid.getChildAt(i);
            names.add(chip.getText().toString());
            // Keeps iterating after the match so every name is collected.
            if (name.equals(chip.getText().toString())) chip.performClick();
        }
        sheet.getView().findViewById(R.id.btn_confirm).performClick();
        idle();
        return names;
    }

    private Store.Upload upload(String url, String bizType) {
        // The last URL segment is the upload key; the bizType check catches a video and a cover
        // being swapped.
        Store.Upload upload = store.uploads.get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(bizType, upload.bizType);
        return upload;
    }
}
