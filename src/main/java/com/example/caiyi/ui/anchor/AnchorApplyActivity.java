/*
 * Collects an anchor application form, validates it and hands it to AnchorRepository for
 * submission. Gender, skill choices and picked images are written into one shared
 * AnchorApplyRequest as the user acts. submit() copies the three text fields in last, then checks
 * every field in a fixed order. When the repository call reports true, AnchorApplySuccessActivity
 * is started; any other result shows a retry message.
 */
package com.example.caiyi.ui.anchor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.AnchorRepository;
import com.example.caiyi.utils.InsetsUtils;

public class AnchorApplyActivity extends BaseActivity {
    /**
     * Filled piece by piece by the gender buttons, skill sheets and image pickers, and completed
     * from the text inputs only in submit(); the same instance is reused for every attempt.
     */
    private final AnchorApplyRequest request = new AnchorApplyRequest();
    private AnchorRepository repository;
    private EditText realNameInput;
    private EditText phoneInput;
    private EditText idCardInput;
    private TextView femaleButton;
    private TextView maleButton;
    private TextView skillTypeText;
    private TextView skillCategoryText;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private TextView coverHint;
    private TextView backgroundHint;
    /**
     * Both launchers are registered in onCreate because the activity result library requires
     * registration before the activity is started; the click listeners only launch them.
     */
    private ActivityResultLauncher<String> coverPicker;
    private ActivityResultLauncher<String> backgroundPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_apply);
        repository = new AnchorRepository(this);
        InsetsUtils.applyTopInset(findViewById(R.id.anchor_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.anchor_root));
        // Views must be bound before events are wired and before setGender styles the gender
        // buttons. Female is preselected, so request.gender always holds a value by the time
        // submit runs.
        bindViews();
        setupPickers();
        setupEvents();
        setGender("女");
    }

    private void bindViews() {
        realNameInput = findViewById(R.id.et_real_name);
        phoneInput = findViewById(R.id.et_phone);
        idCardInput = findViewById(R.id.et_id_card);
        femaleButton = findViewById(R.id.btn_female);
        maleButton = findViewById(R.id.btn_male);
        skillTypeText = findViewById(R.id.txt_skill_type);
        skillCategoryText = findViewById(R.id.txt_skill_category);
        coverImage = findViewById(R.id.img_cover);
        backgroundImage = findViewById(R.id.img_background);
        coverHint = findViewById(R.id.txt_cover_hint);
        backgroundHint = findViewById(R.id.txt_background_hint);
    }

    private void setupPickers() {
        coverPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null uri means the picker was cancelled, and any earlier choice is kept.
            if (uri == null) return;
            request.coverUri = uri;
            showImage(coverImage, coverHint, uri);
        });
        backgroundPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) return;
            request.backgroundUri = uri;
            showImage(backgroundImage, backgroundHint, uri);
        });
    }

    private void setupEvents() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        femaleButton.setOnClickListener(v -> setGender("女"));
        maleButton.setOnClickListener(v -> setGender("男"));
        skillTypeText.setOnClickListener(v -> showSkillType());
        skillCategoryText.setOnClickListener(v -> showSkillCategory());
        findViewById(R.id.cover_upload).setOnClickListener(v -> coverPicker.launch("image/*"));
        findViewById(R.id.background_upload).setOnClickListener(v -> backgroundPicker.launch("image/*"));
        findViewById(R.id.btn_next).setOnClickListener(v -> submit());
    }

    private void setGender(String gender) {
        request.gender = gender;
        // Any value other than the female string styles the male button as selected.
        boolean female = "女".equals(gender);
        femaleButton.setBackgroundResource(female ? R.drawable.bg_option_selected : R.drawable.bg_option_normal);
        maleButton.setBackgroundResource(female ? R.drawable.bg_option_normal : R.drawable.bg_option_selected);
        femaleButton.setTextColor(getColor(female ? R.color.color_text_main : R.color.color_text_second));
        maleButton.setTextColor(getColor(female ? R.color.color_text_second : R.color.color_text_main));
    }

    private void showSkillType() {
        SkillTypeBottomSheet sheet = new SkillTypeBottomSheet();
        // Runs only when the sheet's confirm button is pressed after an option was tapped. The
        // value is then shown with a trailing arrow in the main text color.
        sheet.setCallback(value -> {
            request.skillType = value;
            skillTypeText.setText(value + "  ›");
            skillTypeText.setTextColor(getColor(R.color.color_text_main));
        });
        sheet.show(getSupportFragmentManager(), "skillType");
    }

    private void showSkillCategory() {
        SkillCategoryBottomSheet sheet = new SkillCategoryBottomSheet();
        sheet.setCallback(value -> {
            request.skillCategory = value;
            skillCategoryText.setText(value + "  ›");
            skillCategoryText.setTextColor(getColor(R.color.color_text_main));
        });
        sheet.show(getSupportFragmentManager(), "skillCategory");
    }

    /**
     * Checks stop at the first failure with one toast and a return, so their order decides which
     * message appears. For example, an empty name with a bad phone reports only the name. Inputs
     * are trimmed first, so a field of spaces counts as empty.
     */
    private void submit() {
        request.realName = text(realNameInput);
        request.phone = text(phoneInput);
        request.idCard = text(idCardInput);
        if (request.realName.isEmpty()) {
            toast("请输入真实姓名");
            return;
        }
        if (request.phone.isEmpty()) {
            toast("请输入手机号");
            return;
        }
        if (!ValidateUtils.isPhone(request.phone)) {
            toast("请输入正确的手机号");
            return;
        }
        if (request.idCard.isEmpty()) {
            toast("请输入身份证号");
            return;
        }
        if (!ValidateUtils.isIdCard(request.idCard)) {
            toast("请输入正确的身份证号");
            return;
        }
        if (empty(request.skillType)) {
            toast("请选择擅长类型");
            return;
        }
        if (empty(request.skillCategory)) {
            toast("请选择擅长分类");
            return;
        }
        if (request.coverUri == null) {
            toast("请上传直播封面");
            return;
        }
        if (request.backgroundUri == null) {
            toast("请上传直播间背景");
            return;
        }
        // The button stays disabled while the request runs, so repeated taps send one application.
        View submitButton = findViewById(R.id.btn_next);
        submitButton.setEnabled(false);
        UiExecutor.run(() -> repository.submit(request), success -> {
            // Skips all view work and navigation if the user left the screen before the result
            // arrived.
            if (isFinishing() || isDestroyed()) return;
            // Re-enabled on both outcomes. After a failure this allows a retry; after success the
            // form stays in the back stack because it is not finished.
            submitButton.setEnabled(true);
            // A failed upload or network error hands back null, which is a failure too.
            if (Boolean.TRUE.equals(success)) {
                startActivity(new Intent(this, AnchorApplySuccessActivity.class));
            } else {
                toast("提交失败，请稍后重试");
            }
        });
    }

    /**
     * Shared by both pickers, each passing its own image and hint pair.
     */
    private void showImage(ImageView image, TextView hint, Uri uri) {
        image.setImageURI(uri);
        image.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
    }

    /**
     * Null means the sheet was never confirmed; an empty string is treated the same way.
     */
    private boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns "" for missing text so callers can use isEmpty() without a null check.
     */
    private String text(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
