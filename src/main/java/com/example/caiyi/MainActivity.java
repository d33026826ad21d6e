/*
 * Hosts the main screen, where a bottom navigation bar swaps the home, message and mine fragments
 * into one container. Its discover item opens the video publishing screen instead of a fragment.
 * Every selection first redraws the tab icons so only the chosen tab shows its highlighted
 * drawable. At creation the home tab is selected, and a teen-mode guide dialog is queued for users
 * who are neither logged in nor already in teen mode.
 */
package com.example.caiyi;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.ui.home.HomeFragment;
import com.example.caiyi.ui.message.MessageFragment;
import com.example.caiyi.ui.mine.MineFragment;
import com.example.caiyi.ui.publish.PublishVideoActivity;
import com.example.caiyi.ui.teen.TeenModeGuideDialog;
import com.example.caiyi.ui.teen.TeenModeStorage;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav =
                findViewById(R.id.bottom_nav);

        // Clearing the tint list keeps the tab drawables in their own colors instead of having the
        // navigation view recolor them.
        nav.setItemIconTintList(null);

        // 底部导航栏适配底部系统安全区（手势/虚拟按键）
        InsetsUtils.applyBottomInset(nav);

        nav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_discover) {
                // Returning false rejects the selection, so the discover tab never stays
                // highlighted after the publish screen opens.
                openPage(PublishVideoActivity.class);
                return false;
            } else {
                updateBottomIcons(nav, item.getItemId());
                if (item.getItemId() == R.id.nav_home) {
                    return switchFragment(new HomeFragment());
                } else if (item.getItemId() == R.id.nav_message) {
                    return switchFragment(new MessageFragment());
                } else if (item.getItemId() == R.id.nav_mine) {
                    return switchFragment(new MineFragment());
                }
            }
            // An id other than the four known tabs ends here, and the selection is rejected.
            return false;
        });

        // Selecting home goes through the listener above, which commits HomeFragment on first
        // launch.
        updateBottomIcons(nav, R.id.nav_home);
        nav.setSelectedItemId(R.id.nav_home);

        maybeShowTeenModeGuide(nav);
    }

    private void maybeShowTeenModeGuide(@NonNull BottomNavigationView nav) {
        if (TeenModeStorage.isOpen(this) || UserSession.isLoggedIn(this)) {
            return;
        }
        // Posting defers the dialog until the UI queue reaches it after onCreate; the isFinishing
        // check skips it if the activity is closing by then.
        nav.post(() -> {
            if (!isFinishing()) {
                TeenModeGuideDialog.newInstance()
                        .show(getSupportFragmentManager(), "teen_mode_guide");
            }
        });
    }

    /**
     * Resets the three switchable tabs to either the highlighted or the plain drawable for the
     * selected id, while discover always keeps one icon because it is never selected.
     */
    private void updateBottomIcons(BottomNavigationView nav, int selectedId) {
        nav.getMenu()
                .findItem(R.id.nav_home)
                .setIcon(selectedId == R.id.nav_home
                        ? R.drawable.home1 : R.drawable.home);

        nav.getMenu()
                .findItem(R.id.nav_discover)
                .setIcon(R.drawable.video_tab);

        nav.getMenu()
                .findItem(R.id.nav_message)
                .setIcon(selectedId == R.id.nav_message
                        ? R.drawable.message1
                        : R.drawable.message);

        nav.getMenu()
                .findItem(R.id.nav_mine)
                .setIcon(selectedId == R.id.nav_mine
                        ? R.drawable.mine1 : R.drawable.mine);
    }

    /**
     * Each switch replaces the container's content with a newly built fragment, so no tab state is
     * kept between switches; returning true lets the item show as selected.
     */
    private boolean switchFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
        return true;
    }


}
