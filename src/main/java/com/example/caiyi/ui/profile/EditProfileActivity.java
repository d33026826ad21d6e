/*
 * Edits the profile cached by SessionManager, keeping edits in a mutable working copy and
 * comparing it with a snapshot taken at load to decide whether leaving needs confirmation. Each
 * row opens a dialog, sheet or picker whose callback writes into the working copy and refreshes
 * only its own view. Saving uploads a newly picked avatar if there is one and sends the profile in
 * a background call through UiExecutor. On success it writes the result back to the stored session
 * and closes. Values are held in display form and converted to API form only when sent.
 */
package com.example.caiyi.ui.profile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.UserProfile;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.UploadRepository;
import com.example.caiyi.repository.UserRepository;
import com.example.caiyi.ui.common.CommonConfirmDialog;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.SessionManager;
import com.example.caiyi.utils.UserSession;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.Calendar;
import java.util.Locale;

public class EditProfileActivity extends BaseActivity {
    private static final int NICKNAME_MAX = 20;
    private static final int SIGNATURE_MAX = 30;

    private final UserRepository repository = new UserRepository();

    /**
     * Working copy that every editor callback writes into; original is a copy() of it taken after
     * loading and again after a successful save, and handleBack compares the two.
     */
    private final UserProfileInfo current = new UserProfileInfo();
    private UserProfileInfo original;

    private ShapeableImageView avatarView;
    private TextView nicknameView;
    private TextView signatureView;
    private TextView signatureCountView;
    private TextView genderValueView;
    private TextView birthdayValueView;
    private UploadRepository uploadRepository;

    /**
     * The launcher is a field initialiser because result launchers must be registered while the
     * activity is being created; a cancelled pick delivers null and leaves the avatar unchanged.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> imagePicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri == null) {
                    return;
                }
                // The picked image is kept as a local URI and uploaded only on save; avatarUrl
                // keeps the previous remote value until then.
                current.avatarUri = uri;
                avatarView.setImageURI(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        uploadRepository = new UploadRepository(this);
        getWindow().setNavigationBarColor(android.graphics.Color.BLACK);

        InsetsUtils.applyTopInset(findViewById(R.id.edit_profile_toolbar));

        avatarView = findViewById(R.id.iv_avatar);
        nicknameView = findViewById(R.id.tv_nickname);
        signatureView = findViewById(R.id.tv_signature);
        signatureCountView = findViewById(R.id.tv_signature_count);

        View genderRow = findViewById(R.id.row_gender);
        View birthdayRow = findViewById(R.id.row_birthday);
        ((TextView) genderRow.findViewById(R.id.tv_row_title)).setText("性别");
        genderValueView = genderRow.findViewById(R.id.tv_row_value);
        ((TextView) birthdayRow.findViewById(R.id.tv_row_title)).setText("生日");
        birthdayValueView = birthdayRow.findViewById(R.id.tv_row_value);

        findViewById(R.id.btn_back).setOnClickListener(v -> handleBack());
        findViewById(R.id.btn_save).setOnClickListener(v -> saveProfile());
        findViewById(R.id.avatar_area).setOnClickListener(v -> pickAvatar());
        findViewById(R.id.btn_edit_avatar).setOnClickListener(v -> pickAvatar());
        findViewById(R.id.row_nickname).setOnClickListener(v -> showNicknameDialog());
        findViewById(R.id.row_signature).setOnClickListener(v -> showSignatureDialog());
        genderRow.setOnClickListener(v -> showGenderSheet());
        birthdayRow.setOnClickListener(v -> showBirthdayPicker());

        // Routes system back through the same unsaved-changes check as the toolbar back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        // Loading must run before binding, because bindProfile reads the fields that
        // loadInitialProfile fills.
        loadInitialProfile();
        bindProfile();
    }

    private void loadInitialProfile() {
        UserProfile profile = SessionManager.getUserProfile(this);
        current.avatarUrl = profile == null ? "" : profile.avatar;
        // A missing profile or an empty nickname falls back to a fixed default nickname.
        current.nickname = profile == null || TextUtils.isEmpty(profile.nickname) ? "用户" : profile.nickname;
        current.signature = profile == null ? "" : value(profile.signature);
        // Gender and birthday are converted to display form, e.g. "female" becomes the female
        // label and "2000-01-05" becomes "2000.01.05".
        current.gender = genderForDisplay(profile == null ? "" : profile.gender);
        current.birthday = birthdayForDisplay(profile == null ? "" : profile.birthday);
        original = current.copy();
    }

    private void bindProfile() {
        if (!TextUtils.isEmpty(current.avatarUrl)) {
            ImageLoader.circle(findViewById(R.id.edit_profile_root), current.avatarUrl, avatarView);
        } else {
            avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        nicknameView.setText(current.nickname);
        bindSignature();
        genderValueView.setText(current.gender);
        birthdayValueView.setText(current.birthday);
    }

    private void bindSignature() {
        // An empty signature shows hint text in the weak colour with a 0/30 counter; otherwise the
        // real length is shown, e.g. a 12-character signature gives 12/30.
        int count = TextUtils.isEmpty(current.signature) ? 0 : current.signature.length();
        signatureView.setText(TextUtils.isEmpty(current.signature) ? "输入个性签名..." : current.signature);
        signatureView.setTextColor(getColor(TextUtils.isEmpty(current.signature) ? R.color.profile_text_weak : android.R.color.white));
        signatureCountView.setText(count + "/" + SIGNATURE_MAX);
    }

    private void pickAvatar() {
        imagePicker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void showNicknameDialog() {
        // Passes the current nickname and the 20-character cap to the dialog; the confirmed text
        // replaces the working nickname untrimmed, and trimming happens only at save.
        EditTextDialog dialog = EditTextDialog.newInstance("修改昵称", "请输入昵称", current.nickname, NICKNAME_MAX);
        dialog.setOnConfirmListener(text -> {
            current.nickname = text;
            nicknameView.setText(current.nickname);
        });
        dialog.show(getSupportFragmentManager(), "edit_nickname");
    }

    private void showSignatureDialog() {
        EditTextDialog dialog = EditTextDialog.newInstance("修改个性签名", "输入个性签名...", current.signature, SIGNATURE_MAX);
        dialog.setOnConfirmListener(text -> {
            current.signature = text;
            bindSignature();
        });
        dialog.show(getSupportFragmentManager(), "edit_signature");
    }

    private void showGenderSheet() {
        GenderBottomSheet sheet = new GenderBottomSheet();
        sheet.setOnGenderSelectedListener(gender -> {
            current.gender = gender;
            genderValueView.setText(gender);
        });
        sheet.show(getSupportFragmentManager(), "gender");
    }

    private void showBirthdayPicker() {
        Calendar calendar = birthdayCalendar();
        DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert,
                (view, year, month, dayOfMonth) -> {
                    // DatePicker months are zero-based, so month + 1 is stored; picking 5 March
                    // 2001 yields "2001.03.05", and Locale.ROOT keeps ASCII digits.
                    current.birthday = String.format(Locale.ROOT, "%04d.%02d.%02d", year, month + 1, dayOfMonth);
                    birthdayValueView.setText(current.birthday);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Future dates cannot be chosen; the dialog buttons exist only after show(), so they are
        // recoloured after it.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.profile_primary));
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.profile_text_weak));
    }

    /**
     * Starts from today and overrides it with the stored birthday when that splits into three
     * numeric parts, e.g. "1999.12.31" sets year 1999, month index 11, day 31. The unknown marker,
     * an empty value, a wrong part count or a non-number all leave today's date.
     */
    private Calendar birthdayCalendar() {
        Calendar calendar = Calendar.getInstance();
        String birthday = value(current.birthday);
        if (!birthday.isEmpty() && !"未知".equals(birthday)) {
            // Accepts either dash or dot separators, so both API and display forms parse.
            String[] parts = birthday.replace("-", ".").split("\\.");
            if (parts.length == 3) {
                try {
                    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                } catch (Exception ignored) {
                }
            }
        }
        return calendar;
    }

    private void saveProfile() {
        // The nickname is validated after trimming, so one made only of spaces is rejected.
        String nickname = current.nickname == null ? "" : current.nickname.trim();
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The signature length is checked again here against SIGNATURE_MAX before anything is
        // sent.
        if (!TextUtils.isEmpty(current.signature) && current.signature.length() > SIGNATURE_MAX) {
            Toast.makeText(this, "个性签名最多30字", Toast.LENGTH_SHORT).show();
            return;
        }
        UiExecutor.run(() -> {
            // Runs off the main thread: the upload result is used only when a new image was
            // picked, otherwise the existing URL or an empty string is sent. The task returns null
            // when updateProfile reports false, and the callback treats null as failure.
            String avatarValue = current.avatarUri == null ? value(current.avatarUrl)
                    : uploadRepository.upload(current.avatarUri, "avatar");
            return repository.updateProfile(current.nickname.trim(), avatarValue,
                    genderForApi(current.gender), birthdayForApi(current.birthday), value(current.signature))
                    ? avatarValue : null;
        }, avatarValue -> {
            if (avatarValue != null) {
                current.avatarUrl = avatarValue;
                // Clearing the URI and re-snapshotting marks the form as saved, so sameContent
                // matches again.
                current.avatarUri = null;
                original = current.copy();
                // Updates the cached profile, or a new one when none is cached, with the values in
                // API form so the stored session matches what was sent.
                UserProfile updated = SessionManager.getUserProfile(this);
                if (updated == null) {
                    updated = new UserProfile();
                }
                updated.nickname = current.nickname.trim();
                updated.avatar = current.avatarUrl;
                updated.signature = value(current.signature);
                updated.gender = genderForApi(current.gender);
                updated.birthday = birthdayForApi(current.birthday);
                UserSession.saveProfile(this, updated);
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, "保存失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleBack() {
        // Confirmation is asked only when the working copy differs from the snapshot; only the
        // positive action finishes, and the other action keeps the screen open.
        if (original != null && !current.sameContent(original)) {
            CommonConfirmDialog dialog = CommonConfirmDialog.newInstance("资料尚未保存",
                    "确定离开吗？", "取消", "确定", "negative", "positive");
            dialog.setOnActionClickListener(action -> {
                if ("positive".equals(action)) {
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "leave_edit_profile");
            return;
        }
        finish();
    }

    /**
     * Any value other than the two gender labels, including the secret label, is sent as "secret".
     */
    private String genderForApi(String gender) {
        if ("女".equals(gender)) return "female";
        if ("男".equals(gender)) return "male";
        return "secret";
    }

    /**
     * Accepts API values case-insensitively or display labels; anything else, including empty,
     * shows as the secret label.
     */
    private String genderForDisplay(String gender) {
        if ("female".equalsIgnoreCase(gender) || "女".equals(gender)) return "女";
        if ("male".equalsIgnoreCase(gender) || "男".equals(gender)) return "男";
        return "保密";
    }

    /**
     * The unknown marker is sent as an empty string; other values swap dots for dashes, e.g.
     * "2001.03.05" becomes "2001-03-05".
     */
    private String birthdayForApi(String birthday) {
        if ("未知".equals(birthday)) return "";
        return value(birthday).replace(".", "-");
    }

    /**
     * Null or empty becomes the unknown marker, the inverse of birthdayForApi.
     */
    private String birthdayForDisplay(String birthday) {
        return TextUtils.isEmpty(birthday) ? "未知" : birthday.replace("-", ".");
    }

    /**
     * Null-to-empty helper used wherever a profile field may be null.
     */
    private String value(String input) {
        return input == null ? "" : input;
    }
}
