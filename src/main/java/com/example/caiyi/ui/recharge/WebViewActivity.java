/*
 * Shows an agreement page inside a WebView, titled from the "title" intent extra. The HTML is
 * built in code and loaded from a string with no base URL, so no network address is requested for
 * the page itself.
 */
package com.example.caiyi.ui.recharge;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class WebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_webview);
        InsetsUtils.applyTopInset(findViewById(R.id.web_toolbar));
        getWindow().setNavigationBarColor(getColor(R.color.wallet_bg));
        String title = getIntent().getStringExtra("title");
        // A missing extra falls back to the recharge agreement title that the wallet screen
        // passes.
        if (title == null) {
            title = "用户充值协议";
        }
        ((TextView) findViewById(R.id.web_title)).setText(title);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getColor(R.color.wallet_bg));
        webView.loadDataWithBaseURL(null, html(title), "text/html", "utf-8", null);
    }

    /**
     * The title is HTML-escaped before insertion, so characters such as < or & in the extra appear
     * as text instead of being parsed as markup.
     */
    private String html(String title) {
        return "<html><body style='background:#0E1118;color:#FFFFFF;font-size:15px;line-height:1.8;padding:20px;'>"
                + "<h2>" + TextUtils.htmlEncode(title) + "</h2>"
                + "<p>本协议用于说明充值金币的购买、到账、使用和退款规则。</p>"
                + "<p>当前页面为本地模拟内容，后续可替换为真实 H5 协议地址。</p>"
                + "</body></html>";
    }
}
