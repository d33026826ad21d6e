/*
 * Shows a payment-result page with fixed text and a back action that closes the screen. The
 * content does not depend on any intent extras, so every launch shows the same success details.
 */
package com.example.caiyi.ui.recharge;

import android.os.Bundle;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class PaymentResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_simple);
        InsetsUtils.applyTopInset(findViewById(R.id.detail_root));
        ((TextView) findViewById(R.id.btn_back)).setText("‹  支付结果");
        TextView content = findViewById(R.id.content);
        // The order number, coin count and amount are literal text, not values passed from the
        // wallet screen.
        content.setText("支付成功\n\n订单号：MOCK202605180001\n金币：60\n金额：¥6\n\n支付失败状态已预留。");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
