/*
 * Builds the user's own page. onCreateView wires the header, the stat counters and the wallet
 * card, builds the quick-action row and the menu in code, then calls refreshProfile, which
 * onResume calls again. refreshProfile shows a logged-out state, or binds the cached profile from
 * UserSession straight away and then fetches a fresh one through UserRepository, saving it back to
 * the session before binding it. Most entries pass through openLoginOr. rootView and
 * loadingProfile are shared between the refresh and its callback, so a refresh never binds into a
 * missing view and only one fetch runs at a time.
 */
package com.example.caiyi.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.model.UserProfile;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.UserRepository;
import com.example.caiyi.ui.anchor.AnchorApplyActivity;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.profile.EditProfileActivity;
import com.example.caiyi.ui.profile.FollowFansActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.ui.recharge.WalletActivity;
import com.example.caiyi.ui.teen.TeenModeActivity;
import com.example.caiyi.ui.video.VideoLikeListActivity;
import com.example.caiyi.ui.video.VideoWorksListActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;

public class MineFragment extends BaseFragment {
    private final UserRepository userRepository = new UserRepository();
    /**
     * Root of the inflated layout. refreshProfile returns early while it is null, that is, before
     * onCreateView has run.
     */
    private View rootView;
    /**
     * True while a profile fetch is in flight. A refresh from onCreateView followed at once by one
     * from onResume therefore starts only one fetch.
     */
    private boolean loadingProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        rootView = v;
        InsetsUtils.applyTopInset(v.findViewById(R.id.mine_content));

        v.findViewById(R.id.wallet_card).setOnClickListener(view -> openLoginOr(() ->
                startActivity(new Intent(requireContext(), WalletActivity.class))));
        v.findViewById(R.id.btn_settings).setOnClickListener(view -> startActivity(new Intent(requireContext(), SettingsActivity.class)));
        View.OnClickListener openProfile = view -> openProfileEntry();
        v.findViewById(R.id.avatar).setOnClickListener(openProfile);
        v.findViewById(R.id.profile_name).setOnClickListener(openProfile);
        v.findViewById(R.id.profile_id).setOnClickListener(openProfile);
        v.findViewById(R.id.stat_follow).setOnClickListener(view -> openFollowFans("follow"));
        v.findViewById(R.id.stat_fans).setOnClickListener(view -> openFollowFans("fans"));
        v.findViewById(R.id.stat_work).setOnClickListener(view -> openLoginOr(() ->
                startActivity(new Intent(requireContext(), VideoWorksListActivity.class))));
        v.findViewById(R.id.stat_like).setOnClickListener(view -> openLoginOr(() ->
                startActivity(new Intent(requireContext(), VideoLikeListActivity.class))));

        fillQuick(v.findViewById(R.id.mine_quick));
        fillMenu(v.findViewById(R.id.mine_menu));
        refreshProfile();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a login or logout that happened elsewhere is
        // reflected here.
        refreshProfile();
    }

    private void refreshProfile() {
        if (rootView == null || !isAdded()) {
            return;
        }
        if (!UserSession.isLoggedIn(requireContext())) {
            bindLoggedOut(rootView);
            return;
        }
        UserProfile cachedProfile = UserSession.getUserProfile(requireContext());
        // The cached profile fills the header at once, so the user does not see placeholders while
        // the network request runs.
        if (cachedProfile != null) {
            bindProfile(rootView, cachedProfile);
        }
        if (loadingProfile) {
            return;
        }
        loadingProfile = true;
        UiExecutor.run(userRepository::getProfile, profile -> {
            // Cleared before the checks below, so a null result or a detached fragment does not
            // block every later refresh.
            loadingProfile = false;
            if (profile == null || !isAdded() || rootView == null) {
                return;
            }
            // Saved to the session before binding, so the next refresh starts from this profile as
            // its cached copy.
            UserSession.saveProfile(requireContext(), profile);
            bindProfile(rootView, profile);
        });
    }

    private void openProfileEntry() {
        openLoginOr(() -> {
            long userId = UserSession.getCurrentUserId(requireContext());
            // A non-positive id means the user is logged in but the session has no user id yet. A
            // refresh is started so that a later tap can succeed.
            if (userId <= 0) {
                Toast.makeText(requireContext(), "用户信息加载中，请稍后再试", Toast.LENGTH_SHORT).show();
                refreshProfile();
                return;
            }
            Intent intent = new Intent(requireContext(), UserProfileActivity.class);
            intent.putExtra("user_id", userId);
            startActivity(intent);
        });
    }

    /**
     * Runs the action only when the session is logged in. Otherwise it opens LoginActivity and
     * drops the action, so the user has to tap again after logging in.
     */
    private void openLoginOr(Runnable action) {
        if (UserSession.isLoggedIn(requireContext())) {
            action.run();
        } else {
            startActivity(new Intent(requireContext(), LoginActivity.class));
        }
    }

    /**
     * Resets every header field to zero placeholders and the default avatar. This clears whatever
     * a previous profile bound into the same views.
     */
    private void bindLoggedOut(View v) {
        ((TextView) v.findViewById(R.id.profile_name)).setText("未登录");
        ((TextView) v.findViewById(R.id.profile_id)).setText("点击头像登录");
        ((TextView) v.findViewById(R.id.stat_follow)).setText("0\n关注");
        ((TextView) v.findViewById(R.id.stat_fans)).setText("0\n粉丝");
        ((TextView) v.findViewById(R.id.stat_work)).setText("0\n作品");
        ((TextView) v.findViewById(R.id.stat_like)).setText("0\n获赞");
        ((TextView) v.findViewById(R.id.wallet_balance)).setText("0");
        ((ImageView) v.findViewById(R.id.avatar)).setImageResource(R.drawable.icon_user);
    }

    /**
     * Each field has its own fallback: an empty nickname shows a generic name, an empty mobile
     * shows the signature, and empty counts show 0 through value. Each count is joined to its
     * label with a newline, so a follow count of "12" displays as 12 above the follow label.
     */
    private void bindProfile(View v, UserProfile profile) {
        ((TextView) v.findViewById(R.id.profile_name)).setText(empty(profile.nickname) ? "用户" : profile.nickname);
        ((TextView) v.findViewById(R.id.profile_id)).setText(empty(profile.mobile) ? profile.signature : profile.mobile);
        ((TextView) v.findViewById(R.id.stat_follow)).setText(value(profile.followCount) + "\n关注");
        ((TextView) v.findViewById(R.id.stat_fans)).setText(value(profile.fansCount) + "\n粉丝");
        ((TextView) v.findViewById(R.id.stat_work)).setText(value(profile.workCount) + "\n作品");
        ((TextView) v.findViewById(R.id.stat_like)).setText(value(profile.likeCount) + "\n获赞");
        ((TextView) v.findViewById(R.id.wallet_balance)).setText(value(profile.coinBalance));
        ImageView avatar = v.findViewById(R.id.avatar);
        // An empty avatar uses the bundled user icon instead of calling ImageLoader.
        if (empty(profile.avatar)) {
            avatar.setImageResource(R.drawable.icon_user);
        } else {
            ImageLoader.circle(v, profile.avatar, avatar);
        }
    }

    /**
     * Adds four quick entries. Teen mode opens without a login check, and the other three go
     * through openLoginOr.
     */
    private void fillQuick(LinearLayout box) {
        addQuick(box, "青少年模式", R.drawable.icon_adolescent,
                () -> startActivity(new Intent(requireContext(), TeenModeActivity.class)));
        addQuick(box, "申请主播", R.drawable.icon_follow,
                () -> openLoginOr(() -> startActivity(new Intent(requireContext(), AnchorApplyActivity.class))));
        addQuick(box, "我的作品", R.drawable.icon_rank,
                () -> openLoginOr(() -> startActivity(new Intent(requireContext(), VideoWorksListActivity.class))));
        addQuick(box, "我的点赞", R.drawable.icon_collect,
                () -> openLoginOr(() -> startActivity(new Intent(requireContext(), VideoLikeListActivity.class))));
    }

    /**
     * Builds each entry in code: a 28dp icon above a 24dp-high label with a 6dp gap, inside a
     * vertical LinearLayout. Width 0 with weight 1 makes the entries share the row equally, so
     * with four entries each takes a quarter of the row less its 2dp side margins.
     */
    private void addQuick(LinearLayout box, String text, int iconRes, Runnable action) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setGravity(Gravity.CENTER);
        item.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TextView label = new TextView(requireContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getResources().getColor(R.color.color_text_second));
        label.setTextSize(12);
        item.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24));
        labelLp.topMargin = dp(6);
        item.addView(label, labelLp);
        // A null action leaves the entry with no click listener.
        if (action != null) item.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(dp(2), 0, dp(2), 0);
        box.addView(item, lp);
    }

    /**
     * The settings row passes a null action, which addMenu handles as its settings case.
     */
    private void fillMenu(LinearLayout box) {
        addMenu(box, "编辑资料", "edit_profile");
        addMenu(box, "设置", null);
    }

    /**
     * Builds a 48dp row with a weighted label and a fixed 24dp arrow. The action string picks the
     * target: edit_profile goes through the login check, and any other value, null included, opens
     * SettingsActivity directly.
     */
    private void addMenu(LinearLayout box, String text, String action) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setPadding(dp(16), 0, dp(16), 0);
        TextView label = new TextView(requireContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(getResources().getColor(R.color.color_text_main));
        label.setTextSize(15);
        TextView arrow = new TextView(requireContext());
        arrow.setText(">");
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextColor(getResources().getColor(R.color.color_text_weak));
        arrow.setTextSize(18);
        item.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        item.addView(arrow, new LinearLayout.LayoutParams(dp(24), LinearLayout.LayoutParams.MATCH_PARENT));
        item.setOnClickListener(v -> {
            if ("edit_profile".equals(action)) {
                openLoginOr(() -> startActivity(new Intent(requireContext(), EditProfileActivity.class)));
            } else {
                startActivity(new Intent(requireContext(), SettingsActivity.class));
            }
        });
        box.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * Passes the list type ("follow" or "fans"), the current user id and the nickname to
     * FollowFansActivity. The same id check as openProfileEntry applies first.
     */
    private void openFollowFans(String type) {
        openLoginOr(() -> {
            long userId = UserSession.getCurrentUserId(requireContext());
            if (userId <= 0) {
                Toast.makeText(requireContext(), "用户信息加载中，请稍后再试", Toast.LENGTH_SHORT).show();
                refreshProfile();
                return;
            }
            Intent intent = new Intent(requireContext(), FollowFansActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("user_id", userId);
            // The nickname is read from the header view rather than from the session, so it is
            // whatever bindProfile or bindLoggedOut last wrote there.
            TextView name = requireView().findViewById(R.id.profile_name);
            intent.putExtra("nickname", name.getText().toString());
            startActivity(intent);
        });
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(28) is 28 × 2.75 +
     * 0.5 = 77.5, which truncates to 77.
     */
    private int dp(float v) {
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /**
     * Turns a null or empty count string into "0".
     */
    private String value(String v) {
        return empty(v) ? "0" : v;
    }

    private boolean empty(String v) {
        return v == null || v.isEmpty();
    }
}
