/*
 * Shows a titled page whose body is HTML built in memory from the title passed in the launching
 * intent, loaded into a WebView, with a back button that only finishes the activity.
 */
package com.example.caiyi.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class WebViewActivity extends BaseActivity {
    /**
     * Intent extra key for the page title; when the extra is missing or empty, a fixed fallback
     * title is used for both the toolbar and the page.
     */
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_webview);
        InsetsUtils.applyTopInset(findViewById(R.id.web_toolbar));
        getWindow().setNavigationBarColor(getColor(R.color.settings_bg));

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null || title.isEmpty()) {
            title = "隐私协议";
        }
        ((TextView) findViewById(R.id.web_title)).setText(title);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getColor(R.color.settings_bg));
        // A null base URL and null history URL load the generated string directly, so no remote
        // address is fetched. The WebView background is set to the settings colour before this so
        // the view is not blank-white while the HTML paints.
        webView.loadDataWithBaseURL(null, html(title), "text/html", "utf-8", null);
    }

    private String html(String title) {
        // The title comes from the intent, so it is escaped before being placed into markup.
        String safeTitle = TextUtils.htmlEncode(title);
        return "<html><head><meta name='viewport' content='width=device-width,initial-scale=1' /></head>"
                + "<body style='margin:0;background:#070B10;color:#FFFFFF;font-size:15px;line-height:1.8;padding:22px;'>"
                + "<h2 style='font-size:22px;margin:12px 0 18px;'>" + safeTitle + "</h2>"
                + "<p style='color:#C9CAD1;'>这里是" + safeTitle + "的本地示例内容，用于完成设置页跳转闭环。</p>"
                + "<p style='color:#9A9CA6;'>后续可以替换为真实 H5 地址或接口返回的协议正文。</p>"
                + "</body></html>";
    }
}
