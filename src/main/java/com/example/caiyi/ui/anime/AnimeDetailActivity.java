/*
 * Shows one comic's detail page. The title and cover passed in the launching intent appear at
 * once, and then the detail fetched by id from ComicRepository replaces them and fills a row of
 * chapter buttons. The fetched detail is kept in a field so that the read button and each chapter
 * button can open ComicReaderActivity with a chapter id and the comic title. Until that fetch
 * succeeds, the read button only shows a toast.
 */
package com.example.caiyi.ui.anime;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.ComicChapter;
import com.example.caiyi.model.ComicDetail;
import com.example.caiyi.repository.ComicRepository;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;

public class AnimeDetailActivity extends BaseActivity {
    /**
     * Intent extra keys. The id is required for loading; the title and cover are optional and only
     * give the header something to show before the fetch returns.
     */
    public static final String EXTRA_ID = "anime_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COVER = "cover";

    private final ComicRepository repository = new ComicRepository();
    /**
     * Null until getComicDetail succeeds. continueRead and openReader test it before using it.
     */
    private ComicDetail detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_detail);
        InsetsUtils.applyTopInset(findViewById(R.id.detail_root));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Binding the intent values before loadDetail keeps the header from being blank during the
        // fetch. bindDetail later overwrites the title, and the cover too when the fetched one is
        // non-empty.
        bindIntentFallback();
        findViewById(R.id.btn_read).setOnClickListener(v -> continueRead());
        loadDetail();
    }

    private void bindIntentFallback() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.anime_title)).setText(title);
        }
        String cover = getIntent().getStringExtra(EXTRA_COVER);
        if (!TextUtils.isEmpty(cover)) {
            ImageLoader.rounded(findViewById(R.id.anime_cover), cover);
        }
    }

    private void loadDetail() {
        String comicId = getIntent().getStringExtra(EXTRA_ID);
        // With no id nothing is fetched, so detail stays null and the read button keeps answering
        // with the still-loading toast.
        if (TextUtils.isEmpty(comicId)) {
            Toast.makeText(this, "漫画ID为空", Toast.LENGTH_SHORT).show();
            return;
        }
        repository.getComicDetail(comicId, new ComicRepository.Callback<ComicDetail>() {
            @Override
            public void onSuccess(ComicDetail value) {
                // Stored before binding so the read button and chapter buttons can use it as soon
                // as the page fills in.
                detail = value;
                bindDetail(value);
            }

            @Override
            public void onError(Throwable throwable) {
                Toast.makeText(AnimeDetailActivity.this, "动漫详情加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null result is ignored. Each empty text falls back to a placeholder, the score suffix is
     * added only when a score exists, and the chapter count reads value.chapters.size(), so
     * chapters must be non-null.
     */
    private void bindDetail(ComicDetail value) {
        if (value == null) {
            return;
        }
        ((TextView) findViewById(R.id.anime_title)).setText(defaultText(value.title, "暂无数据"));
        ((TextView) findViewById(R.id.anime_status)).setText(defaultText(value.statusText, "暂无状态"));
        ((TextView) findViewById(R.id.anime_author)).setText("作者: " + defaultText(value.author, "未知"));
        ((TextView) findViewById(R.id.anime_tags)).setText(defaultText(value.tags, "暂无标签"));
        ((TextView) findViewById(R.id.anime_score)).setText(TextUtils.isEmpty(value.score) ? "" : value.score + " 分");
        ((TextView) findViewById(R.id.anime_desc)).setText(defaultText(value.description, "暂无数据"));
        ((TextView) findViewById(R.id.chapter_count)).setText(value.chapters.size() + " 话");
        // An empty fetched cover leaves the cover from the intent in place.
        if (!TextUtils.isEmpty(value.coverUrl)) {
            ImageLoader.rounded(findViewById(R.id.anime_cover), value.coverUrl);
        }
        bindChapters(value);
    }

    private void bindChapters(ComicDetail value) {
        LinearLayout row = findViewById(R.id.chapter_row);
        // Cleared first so that binding again replaces the chapter buttons instead of adding
        // duplicates.
        row.removeAllViews();
        for (ComicChapter chapter : value.chapters) {
            TextView item = new TextView(this);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            // A positive chapter number wins: chapterNo 3 gives "第3话". A number of 0 or less falls
            // back to the chapter title, or to a generic label when the title is empty.
            item.setText(chapter.chapterNo > 0 ? "第" + chapter.chapterNo + "话" : defaultText(chapter.title, "章节"));
            item.setTextColor(getColor(R.color.color_text_main));
            item.setTextSize(13f);
            item.setBackgroundResource(R.drawable.bg_chapter);
            item.setPadding(dp(12), 0, dp(12), 0);
            // Each button captures its own chapter id. openReader ignores an empty one.
            item.setOnClickListener(v -> openReader(chapter.id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(78), dp(38));
            lp.setMargins(0, dp(5), dp(8), dp(5));
            row.addView(item, lp);
        }
    }

    private void continueRead() {
        if (detail == null) {
            Toast.makeText(this, "详情加载中，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Which chapter counts as readable is decided by ComicDetail. An empty id means there is
        // nothing to open and only a toast is shown.
        String chapterId = detail.firstReadableChapterId();
        if (TextUtils.isEmpty(chapterId)) {
            Toast.makeText(this, "暂无可阅读章节", Toast.LENGTH_SHORT).show();
            return;
        }
        openReader(chapterId);
    }

    private void openReader(String chapterId) {
        if (TextUtils.isEmpty(chapterId)) {
            return;
        }
        Intent intent = new Intent(this, ComicReaderActivity.class);
        intent.putExtra(ComicReaderActivity.EXTRA_CHAPTER_ID, chapterId);
        // The comic title is attached only when detail has loaded. The reader uses it when the
        // fetched chapter carries no comic title of its own.
        if (detail != null) {
            intent.putExtra(ComicReaderActivity.EXTRA_COMIC_TITLE, detail.title);
        }
        startActivity(intent);
    }

    private String defaultText(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to nearest for positive values: 38 dp at density 2.625
        // is 99.75, plus 0.5 gives 100.25, which truncates to 100.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
