/*
 * Displays an agreement page whose heading comes from the title extra, falling back to the
 * user-agreement title when none is given. html() builds the page locally as an HTML string, which
 * is loaded into the WebView with no base URL, and the back button closes the screen.
 */
package com.example.caiyi.ui.login;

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
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "用户协议";
        }
        ((TextView) findViewById(R.id.web_title)).setText(title);
        WebView webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getColor(R.color.login_bg));
        webView.loadDataWithBaseURL(null, html(title), "text/html", "utf-8", null);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    private String html(String title) {
        // The title comes from the intent, so it is escaped before being placed into markup
        String safeTitle = TextUtils.htmlEncode(title);
        // Inline styles give a dark background and white text; the escaped title appears both as
        // the heading and inside the body sentence.
        return "<html><body style='background:#0E0F14;color:#FFFFFF;font-size:15px;line-height:1.8;padding:20px;'>"
                + "<h2>" + safeTitle + "</h2>"
                + "<p>这里是" + safeTitle + "的模拟内容，用于完成登录流程跳转闭环。</p>"
                + "<p>后续可替换为真实 H5 地址或接口返回的协议内容。</p>"
                + "</body></html>";
    }
}
