/*
 * Tests the recharge wallet screen. The first test, from the Mine tab, sets the user's balance to
 * 120 and checks the seven rows: six packages and a custom row. It opens the agreement link, shows
 * that confirm is blocked until the agreement box is ticked, and then creates an unpaid WeChat
 * order that leaves the balance unchanged. The second test checks the custom amount dialog's
 * validation and that a custom amount cannot be confirmed. It then shows that after a package is
 * removed from the store, ordering it fails and no order is stored.
 */
package com.example.caiyi.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.recharge.WalletActivity;
import com.example.caiyi.ui.recharge.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

public class WalletTest extends AppTestBase {

    @Test
    public void rechargeFromMineLeavesAnUnpaidOrder() {
        Store.User user = login("13800000002");
        // Changed under the store's lock, as the request-serving thread reads it too.
        synchronized (store) {
            user.coinBalance = 120;
        }
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.nav_mine);
        click(main, R.id.wallet_card);
        WalletActivity wallet = next(WalletActivity.class);
        RecyclerView list = loaded(wallet);
        waitUntil("the balance", () -> "120".equals(text(wallet, R.id.tv_balance)));
        assertEquals("60", text(rowOf(list, 0), R.id.tv_coin));
        assertEquals("¥ 6", text(rowOf(list, 0), R.id.tv_price));
        // Only the first package shows the first-gift badge here.
        assertEquals(View.VISIBLE, rowOf(list, 0).findViewById(R.id.first_gift).getVisibility());
        assertEquals("300", text(rowOf(list, 1), R.id.tv_coin));
        assertEquals(View.GONE, rowOf(list, 1).findViewById(R.id.first_gift).getVisibility());
        assertEquals("6480", text(rowOf(list, 5), R.id.tv_coin));
        assertEquals("自定义", text(rowOf(list, 6), R.id.tv_coin));

        TextView agreement = wallet.findViewById(R.id.tv_agreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        idle();
        assertEquals("用户充值协议", text(next(WebViewActivity.class), R.id.web_title));

        rowOf(list, 1).performClick();
        click(wallet, R.id.pay_wechat);
        // The chosen channel shows a check drawable; the other has none.
        assertNotNull(((ImageView) wallet.findViewById(R.id.iv_wechat_check)).getDrawable());
        assertNull(((ImageView) wallet.findViewById(R.id.iv_alipay_check)).getDrawable());
        click(wallet, R.id.btn_confirm);
        assertEquals("请先同意用户充值协议", ShadowToast.getTextOfLatestToast());
        // Without the agreement, no order reaches the store.
        assertTrue(store.orders.isEmpty());

        click(wallet, R.id.cb_agreement);
        click(wallet, R.id.btn_confirm);
        waitForToast("充值订单已创建");
        assertEquals(1, store.orders.size());
        Store.Order order = store.orders.values().iterator().next();
        assertEquals(user.id, order.userId);
        // Row 1 maps to package 2: 300 coins for 30.
        assertEquals(2, order.packageId);
        assertEquals(300, order.coin);
        assertEquals(30, order.price);
        assertEquals("wechat", order.payChannel);
        assertFalse(order.paid);
        // Creating the order credits no coins; the balance stays at 120 until payment.
        assertEquals(120, user.coinBalance);
        assertEquals("120", text(wallet, R.id.tv_balance));
    }

    /** A custom amount is checked in its dialog and refused at confirm; an order the stand-in refuses fails. */
    @Test
    public void customAmountAndRefusedOrder() {
        login("13800000003");
        WalletActivity wallet = launch(WalletActivity.class);
        RecyclerView list = loaded(wallet);
        click(wallet, R.id.cb_agreement);

        rowOf(list, 6).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.input_amount);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Pressing OK on an empty field asks for an amount.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        amount.setText("6.5");
        dialog.findViewById(R.id.btn_ok).performClick();
        // "6.5" is rejected as an invalid amount.
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        amount.setText("50");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // 50 is accepted and closes the dialog; the row then shows 5000 coins for ¥ 50.
        assertEquals("5000", text(rowOf(list, 6), R.id.tv_coin));
        assertEquals("¥ 50", text(rowOf(list, 6), R.id.tv_price));
        click(wallet, R.id.btn_confirm);
        // A custom amount is still refused at confirm, which asks for a package instead.
        assertEquals("请选择套餐充值", ShadowToast.getTextOfLatestToast());

        synchronized (store) {
            // The store's coinPackages is changed after the list has loaded, so the row below no
            // longer matches what the backend offers.
            store.coinPackages.remove(3);
        }
        rowOf(list, 2).performClick();
        click(wallet, R.id.btn_confirm);
        waitForToast("充值失败，请稍后重试");
        // The failed order leaves the store without any order.
        assertTrue(store.orders.isEmpty());
    }

    private static RecyclerView loaded(WalletActivity wallet) {
        RecyclerView list = wallet.findViewById(R.id.recharge_list);
        // Seven rows: six packages plus the custom row at index 6.
        waitUntil("the coin packages", () -> list.getAdapter().getItemCount() == 7);
        return list;
    }
}
