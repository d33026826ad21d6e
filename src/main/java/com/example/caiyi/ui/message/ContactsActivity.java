/*
 * Shows a contacts screen with only a back button and an empty-state view. No contact data is
 * loaded, so the empty state is bound once with the follow icon and fixed text.
 */
package com.example.caiyi.ui.message;

import android.os.Bundle;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.widget.GlobalEmptyStateView;

public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        InsetsUtils.applyTopInset(findViewById(R.id.contacts_top_bar));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The top bar gets its status-bar inset first, and the empty state is always what this
        // screen shows.
        GlobalEmptyStateView emptyView = findViewById(R.id.contacts_empty_text);
        emptyView.bind(
                R.drawable.ic_empty_follow_state,
                "暂无联系人",
                "关注的人会出现在这里"
        );
    }
}
