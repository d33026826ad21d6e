/*
 * Collects a video post (title, description, category, a video file and a cover image) into one
 * PublishVideoForm and hands it to PublishVideoRepository. onCreate binds the views, registers the
 * two media pickers, adds length limits and counters to the text fields, wires the clicks and
 * starts loading categories. Picker results go to handleVideoSelected and handleCoverSelected,
 * which fill the form and swap the empty placeholders for previews, while the category sheet's
 * callback writes the chosen name and code into the same form. submit checks the fields in a fixed
 * order and only then calls publish, which disables the button until the repository answers and
 * closes the screen on success.
 */
package com.example.caiyi.ui.publish;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.PublishVideoRepository;
import com.example.caiyi.repository.VideoCategoryRepository;
import com.example.caiyi.utils.InsetsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PublishVideoActivity extends BaseActivity {

    /**
     * Used three times: the LengthFilter caps typing, the counter shows "n/30", and submit checks
     * it again. The toast texts in submit spell out 30 and 200 literally, so those strings must
     * change along with these limits.
     */
    private static final int TITLE_LIMIT = 30;
    private static final int DESCRIPTION_LIMIT = 200;

    /**
     * The one mutable form, filled step by step by the pickers, the category callback and submit;
     * publish hands this same instance to the repository.
     */
    private final PublishVideoForm form = new PublishVideoForm();
    private final VideoCategoryRepository categoryRepository = new VideoCategoryRepository();
    /**
     * Filled by loadCategories and read by showCategorySheet. An empty list means the load has not
     * finished, or it returned null or nothing.
     */
    private final List<VideoCategoryBottomSheet.Category> categories = new ArrayList<>();

    private EditText etTitle;
    private EditText etDescription;
    private TextView tvTitleCount;
    private TextView tvDescriptionCount;
    private TextView tvCategoryAction;
    private TextView tvVideoName;
    private TextView tvVideoInfo;
    private TextView tvVideoDuration;
    private TextView tvDurationOnPreview;
    private TextView btnReplaceVideo;
    private TextView tvPublish;
    private ImageView ivVideoPreview;
    private ImageView ivCoverPreview;
    private View videoInfoContainer;
    private View videoEmptyContainer;
    private View coverUploadContainer;
    private View coverHintGroup;

    /**
     * Both launchers are registered in onCreate, because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> videoPickerLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> coverPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_video);
        InsetsUtils.applyTopInset(findViewById(R.id.publish_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.publish_root));
        bindViews();
        setupPickers();
        setupInputs();
        setupEvents();
        // Categories start loading here so the list is usually ready when the category row is
        // first tapped.
        loadCategories();
    }

    private void bindViews() {
        etTitle = findViewById(R.id.et_title);
        etDescription = findViewById(R.id.et_description);
        tvTitleCount = findViewById(R.id.tv_title_count);
        tvDescriptionCount = findViewById(R.id.tv_description_count);
        tvCategoryAction = findViewById(R.id.tv_category_action);
        tvVideoName = findViewById(R.id.tv_video_name);
        tvVideoInfo = findViewById(R.id.tv_video_info);
        tvVideoDuration = findViewById(R.id.tv_video_duration);
        tvDurationOnPreview = findViewById(R.id.tv_duration_on_preview);
        btnReplaceVideo = findViewById(R.id.btn_replace_video);
        tvPublish = findViewById(R.id.btn_publish);
        ivVideoPreview = findViewById(R.id.iv_video_preview);
        ivCoverPreview = findViewById(R.id.iv_cover_preview);
        videoInfoContainer = findViewById(R.id.video_info_container);
        videoEmptyContainer = findViewById(R.id.video_empty_container);
        coverUploadContainer = findViewById(R.id.cover_upload_container);
        coverHintGroup = findViewById(R.id.cover_hint_group);
    }

    private void setupPickers() {
        // A null uri means the user closed the picker without choosing, and the form is left as it
        // was.
        videoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                handleVideoSelected(uri);
            }
        });
        coverPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                handleCoverSelected(uri);
            }
        });
    }

    private void setupInputs() {
        // setFilters replaces any filters set in the layout, so these LengthFilters are the only
        // caps on each field.
        etTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TITLE_LIMIT)});
        etDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DESCRIPTION_LIMIT)});
        etTitle.addTextChangedListener(counterWatcher(tvTitleCount, TITLE_LIMIT));
        etDescription.addTextChangedListener(counterWatcher(tvDescriptionCount, DESCRIPTION_LIMIT));
    }

    private void setupEvents() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.category_row).setOnClickListener(v -> showCategorySheet());
        findViewById(R.id.video_card_action).setOnClickListener(v -> pickVideo());
        videoEmptyContainer.setOnClickListener(v -> pickVideo());
        btnReplaceVideo.setOnClickListener(v -> pickVideo());
        coverUploadContainer.setOnClickListener(v -> pickCover());
        tvPublish.setOnClickListener(v -> submit());
    }

    /**
     * Builds a watcher that shows the current length against the limit; for example, typing "abc"
     * in the title shows "3/30". Because the LengthFilter caps the text, the count never goes past
     * the limit.
     */
    private TextWatcher counterWatcher(TextView target, int limit) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.setText(s.length() + "/" + limit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void showCategorySheet() {
        // With no categories yet, the user gets a toast and a fresh load is started instead of an
        // empty sheet; another tap is needed once the load finishes.
        if (categories.isEmpty()) {
            toast("分类加载中，请稍后重试");
            loadCategories();
            return;
        }
        VideoCategoryBottomSheet sheet = new VideoCategoryBottomSheet();
        sheet.setCategories(categories);
        // setSelectedCode searches the list given just above, so it must come after setCategories.
        // The empty initial code leaves nothing preselected.
        sheet.setSelectedCode(form.categoryCode);
        sheet.setCallback(category -> {
            form.categoryName = category.name;
            form.categoryCode = category.code;
            // The row text changes only through this callback, so closing the sheet without
            // confirming keeps the previous choice.
            tvCategoryAction.setText(category.name + "  >");
            tvCategoryAction.setTextColor(getColor(R.color.color_text_main));
        });
        sheet.show(getSupportFragmentManager(), "video_category");
    }

    private void loadCategories() {
        UiExecutor.run(categoryRepository::getCategories, result -> {
            // The result is dropped if the activity is finishing or destroyed, so a closed screen
            // never gets its list updated.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Clearing first means each reload replaces the list, with no duplicates. A null
            // result leaves it empty, so the next tap on the category row retries.
            categories.clear();
            if (result != null) {
                categories.addAll(result);
            }
        });
    }

    private void pickVideo() {
        videoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                .build());
    }

    private void pickCover() {
        coverPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void handleVideoSelected(Uri uri) {
        form.videoUri = uri;
        // Name and size come from FileUtils; duration, size in pixels and the preview frame come
        // from getVideoMeta. A video that cannot be read shows up as 0x0 and 00:00.
        form.videoName = FileUtils.getFileName(this, uri);
        form.videoSize = FileUtils.getFileSize(this, uri);
        VideoMeta meta = getVideoMeta(uri);
        form.durationMs = meta.durationMs;
        form.width = meta.width;
        form.height = meta.height;

        tvVideoName.setText(form.videoName);
        tvVideoInfo.setText(meta.width + "x" + meta.height + "   " + FileUtils.formatFileSize(form.videoSize));
        String duration = formatDuration(meta.durationMs);
        tvVideoDuration.setText(duration);
        tvDurationOnPreview.setText(duration);
        // Without a decodable first frame the preview keeps whatever image it showed before.
        if (meta.firstFrame != null) {
            ivVideoPreview.setImageBitmap(meta.firstFrame);
        }
        btnReplaceVideo.setVisibility(View.VISIBLE);
        videoInfoContainer.setVisibility(View.VISIBLE);
        videoEmptyContainer.setVisibility(View.GONE);
    }

    private void handleCoverSelected(Uri uri) {
        // A null MIME type passes the check and the cover is accepted; only a known type other
        // than JPEG or PNG is rejected, and then the form keeps its previous cover.
        String type = getContentResolver().getType(uri);
        if (type != null && !"image/jpeg".equals(type) && !"image/png".equals(type)) {
            toast("封面仅支持 JPG / PNG");
            return;
        }
        form.coverUri = uri;
        ivCoverPreview.setImageURI(uri);
        ivCoverPreview.setVisibility(View.VISIBLE);
        coverHintGroup.setVisibility(View.GONE);
        // Setting the selected state lets the container's drawable show the chosen state, if it
        // defines one.
        coverUploadContainer.setSelected(true);
    }

    // Reads duration, size and first frame; falls back to empty metadata on any failure.
    private VideoMeta getVideoMeta(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String durationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Missing keys become 0, while a value that fails to parse throws and is turned into
            // all-zero metadata by the catch.
            long duration = durationValue == null ? 0 : Long.parseLong(durationValue);
            int width = widthValue == null ? 0 : Integer.parseInt(widthValue);
            int height = heightValue == null ? 0 : Integer.parseInt(heightValue);
            // Asks for the frame at time 0 microseconds; the result can be null, which
            // handleVideoSelected checks for.
            Bitmap frame = retriever.getFrameAtTime(0);
            return new VideoMeta(duration, width, height, frame);
        } catch (Exception e) {
            return new VideoMeta(0, 0, 0, null);
        } finally {
            // release has its own try so that an error while releasing cannot replace the value
            // already being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Cuts off to whole seconds, then splits into minutes and seconds: 125400 ms gives 125 s,
     * which shows as "02:05". %02d sets only a minimum width, so 6000000 ms shows as "100:00".
     */
    private String formatDuration(long durationMs) {
        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Stops at the first failed check with that check's toast, so the user sees one problem at a
     * time. Title and description are trimmed first, so a title of only spaces counts as empty.
     */
    private void submit() {
        form.title = text(etTitle);
        form.description = text(etDescription);
        if (form.title.isEmpty()) {
            toast("请输入视频标题");
            return;
        }
        if (form.title.length() > TITLE_LIMIT) {
            toast("视频标题最多 30 字");
            return;
        }
        if (form.description.length() > DESCRIPTION_LIMIT) {
            toast("简介最多 200 字");
            return;
        }
        if (TextUtils.isEmpty(form.categoryCode)) {
            toast("请选择视频分类");
            return;
        }
        if (form.videoUri == null) {
            toast("请上传视频");
            return;
        }
        if (form.coverUri == null) {
            toast("请上传视频封面");
            return;
        }
        publish();
    }

    private void publish() {
        // Disabling the button stops a second tap from sending the same form twice while the
        // request is pending.
        tvPublish.setEnabled(false);
        tvPublish.setText("发布中...");
        PublishVideoRepository repository = new PublishVideoRepository(this);
        UiExecutor.run(() -> repository.publish(form), success -> {
            tvPublish.setEnabled(true);
            tvPublish.setText("发布");
            // Only Boolean.TRUE counts as success; false or null both show the failure toast and
            // leave the screen open for a retry.
            if (Boolean.TRUE.equals(success)) {
                toast("提交审核成功");
                finish();
            } else {
                toast("提交审核失败，请稍后重试");
            }
        });
    }

    private String text(EditText editText) {
        // Gives "" rather than null so the isEmpty and length checks in submit never hit a null
        // string.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
