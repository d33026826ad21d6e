/*
 * Base for the app's activities. On creation it draws content edge to edge under a transparent
 * status bar and sets the bar icon appearance. It also gives shortcuts for opening another
 * activity and showing a short toast. Subclasses get the bar setup only by calling super.onCreate.
 */
package com.example.caiyi.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupImmersiveStatusBar();
    }

    private void setupImmersiveStatusBar() {
        // 让应用内容扩展到状态栏区域
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // 深色模式：状态栏文字浅色，背景透明/深色
        controller.setAppearanceLightStatusBars(false);

        // 底部导航栏也设置相似的处理
        controller.setAppearanceLightNavigationBars(false);
    }

    /**
     * Starts target through an explicit Intent from this activity, with no extras or flags.
     */
    protected void openPage(Class<?> target) {
        startActivity(new Intent(this, target));
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
