/*
 * Generic placeholder page. The title extra, or a fixed label when it is absent, is shown in the
 * back button text and above a no-data line in the content view.
 */
package com.example.caiyi.ui.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class SimplePageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_simple);
        InsetsUtils.applyTopInset(findViewById(R.id.detail_root));
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "功能页";
        }
        ((TextView) findViewById(R.id.btn_back)).setText("‹  " + title);
        ((TextView) findViewById(R.id.content)).setText(title + "\n\n暂无数据");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
