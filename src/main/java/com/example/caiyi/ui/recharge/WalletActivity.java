/*
 * Shows the coin balance, a three-column grid of recharge plans with a trailing custom-amount
 * cell, a payment channel choice and an agreement checkbox, then submits a recharge order.
 * onCreate creates the adapter before requesting plans, so the plan callback can fill
 * rechargeItems, the list the adapter shares. selectedRechargeIndex mirrors the adapter's
 * highlighted position and is what confirmRecharge reads. The balance is drawn first from the
 * cached session profile and then replaced by a freshly fetched profile, which is saved back to
 * the session.
 */
package com.example.caiyi.ui.recharge;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.RechargePlan;
import com.example.caiyi.model.UserProfile;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.RechargeRepository;
import com.example.caiyi.repository.UserRepository;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;
import com.example.caiyi.widget.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends BaseActivity {

    private final RechargeRepository repository = new RechargeRepository();
    private final UserRepository userRepository = new UserRepository();
    /**
     * Same list instance the adapter renders; it is cleared and refilled in place, followed by
     * adapter notifications.
     */
    private final List<RechargeItem> rechargeItems = new ArrayList<>();
    private RecyclerView rechargeList;
    private View rechargeEmpty;
    private RechargeAmountAdapter adapter;
    /**
     * Kept equal to the adapter's selected position; -1 blocks confirmation.
     */
    private int selectedRechargeIndex = -1;
    private PayType selectedPayType = PayType.ALIPAY;
    private CheckBox agreementCheckBox;
    private ImageView alipayCheck;
    private ImageView wechatCheck;
    private TextView balanceView;
    /**
     * Guards against starting a second profile request while one is still pending, since onCreate
     * and onResume both refresh.
     */
    private boolean loadingBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_recharge_dark);

        getWindow().setNavigationBarColor(getColor(R.color.wallet_bg));
        InsetsUtils.applyTopInset(findViewById(R.id.wallet_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.bottom_area));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        agreementCheckBox = findViewById(R.id.cb_agreement);
        alipayCheck = findViewById(R.id.iv_alipay_check);
        wechatCheck = findViewById(R.id.iv_wechat_check);
        balanceView = findViewById(R.id.tv_balance);
        refreshBalance();

        setupRechargeList();
        setupPaymentSelector();
        setupAgreement();

        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirmRecharge());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up balance changes made while another screen was on top.
        refreshBalance();
    }

    private void setupRechargeList() {
        rechargeList = findViewById(R.id.recharge_list);
        rechargeEmpty = findViewById(R.id.recharge_empty);

        // dp rounds to the nearest pixel, e.g. 9 dp at density 2.75 gives 24.75 + 0.5 = 25.25,
        // truncated to 25 px.
        int spacing = dp(9);

        rechargeList.setLayoutManager(new GridLayoutManager(this, 3));
        rechargeList.setHasFixedSize(false);
        // With no item animator, the frequent notifyItemChanged calls on selection redraw
        // instantly instead of cross-fading.
        rechargeList.setItemAnimator(null);
        rechargeList.addItemDecoration(new GridSpacingItemDecoration(spacing));
        adapter = new RechargeAmountAdapter(rechargeItems, (pos, item) -> {
            // Drops taps on cells that are no longer bound.
            if (pos == RecyclerView.NO_POSITION) return;
            // Tapping the custom cell only opens the dialog; the selection moves to it only when
            // the dialog's OK accepts a valid amount.
            if (item.custom) {
                showCustomRechargeDialog(pos, item);
            } else {
                selectedRechargeIndex = pos;
                adapter.setSelectedPosition(pos);
            }
        });
        rechargeList.setAdapter(adapter);

        UiExecutor.run(() -> repository.getPlans(this), plans -> {
            // A null result leaves the previous list and selection untouched.
            if (plans == null) return;
            rechargeItems.clear();
            for (RechargePlan plan : plans) {
                // isEmpty() is true only while adding the first plan, so only that plan gets the
                // first-gift badge.
                rechargeItems.add(new RechargeItem(plan.id, plan.coin, plan.price, rechargeItems.isEmpty(), false));
            }
            if (!rechargeItems.isEmpty()) {
                // Trailing entry lets the user enter a custom amount
                rechargeItems.add(new RechargeItem(0, 0, 0, false, true));
                // Preselects the first plan so confirm works without a tap; with no plans, nothing
                // is selected and the empty view is shown.
                selectedRechargeIndex = 0;
                adapter.setSelectedPosition(0);
            } else {
                selectedRechargeIndex = -1;
                adapter.setSelectedPosition(-1);
            }
            // Needed because clear and add change the whole list; setSelectedPosition alone
            // notifies only single rows.
            adapter.notifyDataSetChanged();
            rechargeList.setVisibility(rechargeItems.isEmpty() ? View.GONE : View.VISIBLE);
            rechargeEmpty.setVisibility(rechargeItems.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void setupPaymentSelector() {
        findViewById(R.id.pay_alipay).setOnClickListener(v -> {
            selectedPayType = PayType.ALIPAY;
            refreshPaySelector();
        });

        findViewById(R.id.pay_wechat).setOnClickListener(v -> {
            selectedPayType = PayType.WECHAT;
            refreshPaySelector();
        });

        refreshPaySelector();
    }

    /**
     * Exactly one of the two indicators is drawn as checked, matching selectedPayType.
     */
    private void refreshPaySelector() {
        setPayChecked(alipayCheck, selectedPayType == PayType.ALIPAY);
        setPayChecked(wechatCheck, selectedPayType == PayType.WECHAT);
    }

    private void setPayChecked(ImageView iv, boolean checked) {
        if (checked) {
            // Clearing the background and the image in opposite branches stops the checked icon
            // from stacking on the unchecked ring when the state flips.
            iv.setBackgroundResource(0);
            iv.setImageResource(R.drawable.ic_check_pink);
        } else {
            iv.setImageDrawable(null);
            iv.setBackgroundResource(R.drawable.bg_pay_unchecked);
        }
    }

    private void setupAgreement() {
        TextView tv = findViewById(R.id.tv_agreement);
        String text = "我已阅读并同意《用户充值协议》";

        SpannableString spannable = new SpannableString(text);
        // The clickable range runs from the opening title bracket to the end of the string, so
        // only the agreement title is a link.
        int start = text.indexOf("《");
        int end = text.length();

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(WalletActivity.this, WebViewActivity.class);
                intent.putExtra("title", "用户充值协议");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getColor(R.color.wallet_primary));
                ds.setUnderlineText(false);
            }
        };

        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannable);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight colour stops the link from showing a tinted background when tapped.
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Edits the passed item in place and selects its position only after validation passes. Cancel
     * leaves both the item and the current selection unchanged.
     */
    private void showCustomRechargeDialog(int position, RechargeItem item) {
        final Dialog dialog = new Dialog(this);
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_custom_recharge, null, false);
        EditText input = content.findViewById(R.id.input_amount);
        // Prefills the previously accepted amount; a fresh custom cell has price 0 and starts
        // empty.
        if (item.price > 0) {
            input.setText(String.valueOf(item.price));
        }

        content.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        content.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
                return;
            }

            int amount;
            try {
                amount = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
                return;
            }
            // The coin count is amount * 100, so larger amounts would overflow an int.
            if (amount <= 0 || amount > Integer.MAX_VALUE / 100) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
                return;
            }

            // For example, entering 6 sets price 6 and coin 600. packageId stays 0, so
            // confirmRecharge still refuses this cell.
            item.price = amount;
            item.coin = amount * 100;
            item.packageId = 0;
            selectedRechargeIndex = position;
            adapter.setSelectedPosition(position);
            adapter.notifyItemChanged(position);
            dialog.dismiss();
        });

        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        // Set after show(), because the dialog applies its default window size when shown. The
        // width leaves a 43 dp margin split across both sides.
        if (window != null) {
            int width = getResources().getDisplayMetrics().widthPixels - dp(43);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Checks run in order: an amount is chosen, a channel is chosen, the agreement is ticked, and
     * the item is a real plan. The first failing check shows its message and stops.
     */
    private void confirmRecharge() {
        if (selectedRechargeIndex == -1) {
            Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedPayType == null) {
            Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!agreementCheckBox.isChecked()) {
            Toast.makeText(this, "请先同意用户充值协议", Toast.LENGTH_SHORT).show();
            return;
        }

        RechargeItem item = rechargeItems.get(selectedRechargeIndex);
        // Only server plans carry a positive packageId, so a custom amount or a plan without an id
        // is rejected before any request is sent.
        if (item.custom || item.packageId <= 0) {
            Toast.makeText(this, "请选择套餐充值", Toast.LENGTH_SHORT).show();
            return;
        }
        // Maps the enum to the channel string sent with the request; any value other than WECHAT
        // falls back to "alipay".
        String payChannel = selectedPayType == PayType.WECHAT ? "wechat" : "alipay";
        UiExecutor.run(() -> repository.recharge(item.packageId, payChannel, "Android app recharge"), success -> {
            // Skips UI work if the screen closed while the request was pending.
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, success ? "充值订单已创建" : "充值失败，请稍后重试", Toast.LENGTH_SHORT).show();
            // Only a successful order refreshes the balance.
            if (success) refreshBalance();
        });
    }

    /**
     * Draws the cached balance immediately (or "0" without a cached profile), then starts at most
     * one fetch that overwrites it.
     */
    private void refreshBalance() {
        UserProfile cachedProfile = UserSession.getUserProfile(this);
        if (cachedProfile != null) {
            bindBalance(cachedProfile.coinBalance);
        } else {
            bindBalance("0");
        }
        if (loadingBalance) return;
        loadingBalance = true;
        UiExecutor.run(userRepository::getProfile, profile -> {
            // Cleared before the finishing and null checks, so a failed or discarded fetch does
            // not block later refreshes.
            loadingBalance = false;
            if (isFinishing() || isDestroyed() || profile == null) return;
            UserSession.saveProfile(this, profile);
            bindBalance(profile.coinBalance);
        });
    }

    private void bindBalance(String value) {
        if (balanceView == null) return;
        // Null or empty balance strings show as "0".
        balanceView.setText(value == null || value.isEmpty() ? "0" : value);
    }

    private int dp(int value) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
