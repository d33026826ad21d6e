/*
 * Builds a settings list in code from inflated rows separated by 1dp dividers. Each row gets a
 * tinted icon, a title, an optional status and a click action. The clear-cache and logout rows go
 * through CommonConfirmDialog. The activity is the dialog's listener, and onActionClick dispatches
 * on the action string, which also serves as the dialog's fragment tag. Clearing deletes
 * everything under the cache directory and re-measures it into the kept status view; logout clears
 * the session and restarts at the login screen in a fresh task.
 */
package com.example.caiyi.ui.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.ui.common.CommonConfirmDialog;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.SessionManager;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements CommonConfirmDialog.OnActionClickListener {
    /**
     * Shared by showConfirm and onActionClick; a confirm only has an effect when its action string
     * matches one of these.
     */
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_CLEAR_CACHE = "clear_cache";
    private TextView cacheStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dark);
        InsetsUtils.applyTopInset(findViewById(R.id.settings_toolbar));
        getWindow().setNavigationBarColor(Color.parseColor("#070B10"));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        LinearLayout list = findViewById(R.id.settings_list);
        addRows(list);
    }

    private void addRows(LinearLayout list) {
        // The dark-mode row only shows a toast; nothing is toggled.
        addRow(list, "深色模式", "已开启", R.drawable.ic_moon, "#7A6CFF", () -> toast("当前已开启深色模式"));
        addDivider(list);
        // The size shown is that of the app's cache folder, where Glide's and the videos' caches
        // live. The status view is kept so clearing can change its text.
        cacheStatus = addRow(list, "清除缓存", formatSize(sizeOf(getCacheDir())), R.drawable.ic_cache, "#7CF0D1",
                () -> showConfirm(ACTION_CLEAR_CACHE, "确定清除缓存？"));
        addDivider(list);
        // The agreement rows open WebViewActivity with nothing but a title extra.
        addRow(list, "隐私协议", "", R.drawable.ic_privacy, "#5EA0FF", () -> openWeb("隐私协议"));
        addDivider(list);
        addRow(list, "用户协议", "", R.drawable.ic_agreement, "#FFC45B", () -> openWeb("用户协议"));
        addDivider(list);
        addRow(list, "关于我们", "", R.drawable.ic_about, "#A779FF", () -> startActivity(new Intent(this, AboutActivity.class)));
        addDivider(list);
        addRow(list, "退出登录", "", R.drawable.ic_logout, "#FF6B6B", () -> showConfirm(ACTION_LOGOUT, "确定退出登录？"));
    }

    /**
     * Inflates a row without attaching it, then adds it to the list. The status view is hidden
     * when status is null or empty, so those rows show only the title. The status view is returned
     * so a caller can update it later.
     */
    private TextView addRow(LinearLayout list, String title, String status, int iconRes, String iconColor, Runnable action) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_settings_row, list, false);
        ImageView icon = row.findViewById(R.id.settings_row_icon);
        TextView titleView = row.findViewById(R.id.settings_row_title);
        TextView statusView = row.findViewById(R.id.settings_row_status);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.parseColor(iconColor));
        titleView.setText(title);
        statusView.setText(status);
        statusView.setVisibility(status == null || status.isEmpty() ? View.GONE : View.VISIBLE);
        row.setOnClickListener(v -> action.run());
        list.addView(row);
        return statusView;
    }

    private void addDivider(LinearLayout list) {
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#2A2E38"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(0, 0, 0, 0);
        list.addView(divider, lp);
    }

    private int dp(float v) {
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /**
     * Sums file lengths recursively. listFiles returns null for a plain file, or for a directory
     * it cannot list, and that entry then counts its own length. A listable directory adds only
     * its children.
     */
    private long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Deletes children depth-first before the file itself, because File.delete fails on a
     * non-empty directory. The results of the delete calls are ignored.
     */
    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Divides by 1024 × 1024 and prints one decimal using Locale.ROOT, so the decimal separator is
     * always a dot. For example, 1572864 bytes shows "1.5 MB".
     */
    private String formatSize(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f));
    }

    private void openWeb(String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * The cancel button carries the action "negative". onActionClick matches only the two
     * constants, so cancelling does nothing.
     */
    private void showConfirm(String action, String message) {
        CommonConfirmDialog dialog = CommonConfirmDialog.newInstance(
                "提示",
                message,
                "取消",
                "确定",
                "negative",
                action
        );
        dialog.setOnActionClickListener(this);
        dialog.show(getSupportFragmentManager(), action);
    }

    @Override
    public void onActionClick(String action) {
        if (ACTION_CLEAR_CACHE.equals(action)) {
            // Only the children of the cache directory are deleted; the directory itself stays in
            // place so it can be re-measured.
            File[] files = getCacheDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    delete(file);
                }
            }
            // Measured again after deleting, so any file that could not be removed still counts in
            // the shown size.
            cacheStatus.setText(formatSize(sizeOf(getCacheDir())));
            toast("缓存已清除");
        } else if (ACTION_LOGOUT.equals(action)) {
            SessionManager.clear(this);
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so pressing
            // back from login cannot return to the signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
