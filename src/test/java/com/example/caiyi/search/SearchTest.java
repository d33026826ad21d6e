/*
 * Exercises search through the UI. The expected result text is built from the store's feed of all
 * videos, then queries are typed into SearchActivity and the search_content text is compared for a
 * matching query, a query with no match, and blank input.
 */
package com.example.caiyi.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.search.SearchActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

public class SearchTest extends AppTestBase {

    @Test
    public void searchListsOneLinePerMatchingVideo() {
        List<String> lines = new ArrayList<>();
        // Expected lines follow the order of store.feed("all"): one "title  @nickname" line for
        // each video whose title contains 山.
        for (Store.Video v : store.feed("all")) {
            if (v.title.contains("山")) lines.add(v.title + "  @" + store.users.get(v.authorId).nickname);
        }
        // At least two matches are required, so the join separator below is actually exercised.
        assertTrue(lines.size() >= 2);

        MainActivity home = launch(MainActivity.class);
        click(home, R.id.btn_search);
        SearchActivity search = next(SearchActivity.class);
        assertEquals("暂无数据", text(search, R.id.search_content));
        EditText input = search.findViewById(R.id.search_input);

        input.setText("山");
        click(search, R.id.btn_search);
        // The header and a blank line come first, then the result lines joined by blank lines.
        String expected = "搜索结果：山\n\n" + String.join("\n\n", lines);
        // The answer arrives asynchronously, so the text is polled; only the blank-input case
        // below can be checked at once.
        waitUntil("results", () -> expected.equals(text(search, R.id.search_content)));

        input.setText("火星");
        click(search, R.id.btn_search);
        waitUntil("no match", () -> "搜索结果：火星\n\n暂无数据".equals(text(search, R.id.search_content)));

        // Blank input resets at once, with no call ("搜索中..." would show while one runs).
        input.setText("  ");
        click(search, R.id.btn_search);
        assertEquals("暂无数据", text(search, R.id.search_content));
    }
}
