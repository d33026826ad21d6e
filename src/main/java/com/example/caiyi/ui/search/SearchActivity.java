/*
 * Search screen that reads a keyword from the input field and shows the repository's results as
 * one block of text in a single TextView. The search button and the keyboard's search or Enter key
 * both call showResult. showResult trims the keyword, shows a searching message and runs
 * repository.search through UiExecutor. When the result arrives it writes the formatted list back,
 * unless the activity is finishing or destroyed by then.
 */
package com.example.caiyi.ui.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.SearchRepository;
import com.example.caiyi.utils.InsetsUtils;

import java.util.List;

public class SearchActivity extends BaseActivity {
    private final SearchRepository repository = new SearchRepository();
    private TextView content;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        InsetsUtils.applyTopInset(findViewById(R.id.search_root));
        content = findViewById(R.id.search_content);
        input = findViewById(R.id.search_input);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search).setOnClickListener(v -> showResult());
        // Returns true only when a search is handled, so the editor consumes just that action.
        // Hardware Enter counts only on key release; without that check, the down and up events of
        // one press would each start a search.
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean enterUp = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enterUp) {
                showResult();
                return true;
            }
            return false;
        });
        showDefault();
    }

    private void showDefault() {
        content.setText("暂无数据");
    }

    private void showResult() {
        String keyword = input.getText().toString().trim();
        // A blank or whitespace-only keyword never reaches the repository and resets the content
        // to the no-data text.
        if (keyword.isEmpty()) {
            content.setText("暂无数据");
            return;
        }
        content.setText("搜索中...");
        UiExecutor.run(() -> repository.search(keyword), result -> {
            // The result can arrive after the user has left the screen, and this check stops it
            // from updating the views of a closing activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            content.setText(formatResults(keyword, result));
        });
    }

    /**
     * A null or empty list gives the keyword header followed by the no-data text. Otherwise each
     * item follows the header after a blank line: keyword "tea" with ["a","b"] gives the header
     * with tea, a blank line, a, a blank line, b.
     */
    private String formatResults(String keyword, List<String> result) {
        if (result == null || result.isEmpty()) {
            return "搜索结果：" + keyword + "\n\n暂无数据";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("搜索结果：").append(keyword);
        for (String item : result) {
            builder.append("\n\n").append(item);
        }
        return builder.toString();
    }
}
