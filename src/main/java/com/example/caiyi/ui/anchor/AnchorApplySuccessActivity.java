/*
 * Confirmation screen shown after a successful application. It applies the same toolbar and root
 * insets as the form, and both its back and finish buttons just close it, returning to the form
 * below.
 */
package com.example.caiyi.ui.anchor;

import android.os.Bundle;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;

public class AnchorApplySuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_apply_success);
        InsetsUtils.applyTopInset(findViewById(R.id.anchor_toolbar));
        InsetsUtils.applyBottomInset(findViewById(R.id.anchor_root));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_finish).setOnClickListener(v -> finish());
    }
}
