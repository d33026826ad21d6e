/*
 * Reads one chapter as a single long image and puts paid chapters behind an unlock dialog. The
 * chapter id from the intent is fetched through ComicRepository: free or unlocked chapters go to
 * renderChapter, which loads the image with Glide, and locked ones go to showLockedChapter and the
 * dialog. The scroll listener, the bottom bar and the dialog callbacks share currentChapter,
 * lockedChapter, lockingNextChapter and hasReachBottom. Each repository or Glide callback that
 * touches views first checks isActivityActive. Scrolling to the end of the image reveals a bar
 * with the next-chapter button.
 */
package com.example.caiyi.ui.anime;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.ChapterDetail;
import com.example.caiyi.repository.ComicRepository;
import com.example.caiyi.utils.InsetsUtils;

public class ComicReaderActivity extends BaseActivity {
    /**
     * The chapter id chooses what to load. The comic title is used only when a fetched chapter has
     * an empty comicTitle.
     */
    public static final String EXTRA_CHAPTER_ID = "chapterId";
    public static final String EXTRA_COMIC_TITLE = "comicTitle";

    private final ComicRepository repository = new ComicRepository();

    private NestedScrollView scrollView;
    private ImageView comicImage;
    private ProgressBar loadingView;
    private View bottomActionLayout;

    private TextView tvComicTitle;
    private TextView tvChapterTitle;
    private TextView tvBottomTip;
    private TextView btnNext;
    private TextView btnUnlock;
    private TextView tvUnlockTip;

    /**
     * The chapter whose content or lock is on screen. It is null until the first load, and while
     * it is null both the next-chapter action and the end-of-scroll check do nothing.
     */
    private ChapterDetail currentChapter;
    // Chapter waiting for unlock; null while reading normally
    private ChapterDetail lockedChapter;
    // Whether the locked chapter is the next one rather than the current one
    private boolean lockingNextChapter;
    /**
     * Set once per displayed chapter when the end is reached, so the bar is revealed only once. It
     * is reset whenever a chapter is rendered or locked.
     */
    private boolean hasReachBottom;
    /**
     * The single Glide target in flight. It is always replaced through clearImageTarget, so an
     * older chapter's image cannot land after a newer request.
     */
    private CustomTarget<Drawable> imageTarget;
    /**
     * Set at the start of onDestroy, before the platform's own destroyed state, so callbacks
     * arriving during teardown already see the activity as inactive.
     */
    private boolean destroyed;

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        setContentView(R.layout.activity_comic_reader);
        InsetsUtils.applyTopInset(findViewById(R.id.reader_toolbar));
        bindViews();
        bindActions();
        loadChapter(getIntent().getStringExtra(EXTRA_CHAPTER_ID));
    }

    private void bindViews(){
        scrollView=findViewById(R.id.scroll_view);
        comicImage=findViewById(R.id.comic_image);
        loadingView=findViewById(R.id.loading_view);
        bottomActionLayout=findViewById(R.id.bottom_action_layout);

        tvComicTitle=findViewById(R.id.tv_comic_title);
        tvChapterTitle=findViewById(R.id.tv_chapter_title);
        tvBottomTip=findViewById(R.id.tv_bottom_tip);
        btnNext=findViewById(R.id.btn_next);
        btnUnlock=findViewById(R.id.btn_unlock);
        tvUnlockTip=findViewById(R.id.tv_unlock_tip);
    }

    private void bindActions(){
        findViewById(R.id.btn_back).setOnClickListener(v->finish());
        btnNext.setOnClickListener(v->checkAndEnterNextChapter());
        // Reopens the dialog for a pending lock; with no lock it acts like the next button.
        btnUnlock.setOnClickListener(v->{
            if(lockedChapter!=null){
                showUnlockDialog(lockedChapter,lockingNextChapter);
            }else{
                checkAndEnterNextChapter();
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(()->{
            View child=scrollView.getChildAt(0);
            // No bottom bar while nothing is loaded or a chapter is locked.
            if(child==null||currentChapter==null||lockedChapter!=null){
                return;
            }
            // The distance in pixels from the content's bottom to the viewport's bottom. For
            // example, child bottom 5000, height 1800 and scrollY 3185 give 15, which is within
            // 20, so the bar appears.
            int diff=child.getBottom()-(scrollView.getHeight()+scrollView.getScrollY());
            if(diff<=20&&!hasReachBottom){
                hasReachBottom=true;
                bottomActionLayout.setVisibility(View.VISIBLE);
                updateBottomAction(currentChapter);
            }
        });
    }

    private void loadChapter(String chapterId){
        // A missing or empty id falls back to a fixed chapter id instead of aborting.
        String targetId=TextUtils.isEmpty(chapterId)?"9101":chapterId;
        showLoading();
        repository.getChapterDetail(targetId,new ComicRepository.Callback<ChapterDetail>(){
            @Override public void onSuccess(ChapterDetail chapter){
                if(!isActivityActive()){
                    return;
                }
                handleCurrentChapterLoaded(chapter);
            }

            @Override public void onError(Throwable throwable){
                if(!isActivityActive()){
                    return;
                }
                hideLoading();
                Toast.makeText(ComicReaderActivity.this,"加载失败，请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkAndEnterNextChapter(){
        if(currentChapter==null){
            return;
        }
        // The next id comes from the current chapter. An empty id means this is the last chapter.
        String nextId=currentChapter.nextChapterId;
        if(TextUtils.isEmpty(nextId)){
            Toast.makeText(this,"已经是最后一章",Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading view stays up until the chapter renders, a lock is shown, or an error hides
        // it.
        showLoading();
        repository.getChapterDetail(nextId,new ComicRepository.Callback<ChapterDetail>(){
            @Override public void onSuccess(ChapterDetail chapter){
                if(!isActivityActive()){
                    return;
                }
                handleNextChapterLoaded(chapter);
            }

            @Override public void onError(Throwable throwable){
                if(!isActivityActive()){
                    return;
                }
                hideLoading();
                Toast.makeText(ComicReaderActivity.this,"加载失败，请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Differs from handleNextChapterLoaded only in the flag passed to showLockedChapter. A locked
     * chapter opened directly replaces the screen, while a locked next chapter leaves the current
     * one visible.
     */
    private void handleCurrentChapterLoaded(ChapterDetail newChapter){
        if(newChapter==null){
            hideLoading();
            Toast.makeText(this,"章节不存在",Toast.LENGTH_SHORT).show();
            return;
        }

        if(requiresUnlock(newChapter)){
            showLockedChapter(newChapter,false);
            return;
        }
        renderChapter(newChapter);
    }

    private void handleNextChapterLoaded(ChapterDetail nextChapter){
        if(nextChapter==null){
            hideLoading();
            Toast.makeText(this,"章节不存在",Toast.LENGTH_SHORT).show();
            return;
        }

        if(requiresUnlock(nextChapter)){
            showLockedChapter(nextChapter,true);
            return;
        }
        renderChapter(nextChapter);
    }

    /**
     * A null chapter counts as not needing an unlock, so callers must test for null first.
     */
    private boolean requiresUnlock(ChapterDetail chapter){
        return chapter!=null&&!chapter.isFree&&!chapter.isUnlocked;
    }

    private void showLockedChapter(ChapterDetail chapter,boolean fromNextChapter){
        lockedChapter=chapter;
        lockingNextChapter=fromNextChapter;
        // Stops any pending image load so its callbacks cannot hide the loading view or reset the
        // bar afterwards. A locked next chapter keeps the current image's request, because the
        // view still shows that image.
        if(!fromNextChapter){
            clearImageTarget();
        }
        hideLoading();
        // The bar is hidden and hasReachBottom reset while locked, because the scroll listener
        // skips while lockedChapter is set and must reveal the bar afresh after an unlock or
        // cancel.
        bottomActionLayout.setVisibility(View.GONE);
        hasReachBottom=false;

        if(!fromNextChapter){
            // For a locked current chapter, currentChapter points at it and the image is blanked,
            // so the titles show the locked chapter but nothing readable is displayed.
            currentChapter=chapter;
            comicImage.setImageDrawable(null);
            tvComicTitle.setText(TextUtils.isEmpty(chapter.comicTitle)?getIntent().getStringExtra(EXTRA_COMIC_TITLE):chapter.comicTitle);
            tvChapterTitle.setText(chapter.chapterTitle);
        }
        showUnlockDialog(chapter,fromNextChapter);
    }

    private void showUnlockDialog(ChapterDetail chapter,boolean fromNextChapter){
        if(chapter==null||TextUtils.isEmpty(chapter.chapterId)){
            return;
        }
        String title=fromNextChapter?"解锁下一章节":"解锁本章节";
        String target=fromNextChapter?"下一章节":"当前章节";
        // The message states the chapter's unlockCoin cost and whether the current or the next
        // chapter is meant.
        String message="消耗"+chapter.unlockCoin+"金币后即可解锁并继续阅读"+target;
        // Cancelling a locked next chapter keeps the current one; otherwise the reader closes
        Runnable onCancel=fromNextChapter?this::restoreCurrentChapterActions:this::finish;
        // Confirming runs unlockChapter with this chapter's id. Cancelling runs onCancel.
        new UnlockChapterDialog(
                this,
                title,
                message,
                chapter.unlockCoin,
                ()->unlockChapter(chapter.chapterId),
                onCancel
        ).show();
    }

    /**
     * Used when a locked next chapter is declined: the lock state is dropped and the bar comes
     * back for the chapter still on screen.
     */
    private void restoreCurrentChapterActions(){
        if(!isActivityActive()||currentChapter==null){
            return;
        }
        lockedChapter=null;
        lockingNextChapter=false;
        bottomActionLayout.setVisibility(View.VISIBLE);
        updateBottomAction(currentChapter);
    }

    /**
     * Works in two steps: the unlock call must report TRUE, then the chapter is fetched again. On
     * any failure the lock fields are left as they were, so the dialog can be reopened.
     */
    private void unlockChapter(String chapterId){
        if(TextUtils.isEmpty(chapterId)){
            return;
        }
        showLoading();
        repository.unlockChapter(chapterId,new ComicRepository.Callback<Boolean>(){
            @Override public void onSuccess(Boolean value){
                if(!isActivityActive()){
                    return;
                }
                // A null result is treated as failure, the same as false.
                if(!Boolean.TRUE.equals(value)){
                    hideLoading();
                    Toast.makeText(ComicReaderActivity.this,"解锁失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Re-fetched to confirm the unlock took effect. If the chapter is missing or still
                // reports locked, the screen is left as it was.
                repository.getChapterDetail(chapterId,new ComicRepository.Callback<ChapterDetail>(){
                    @Override public void onSuccess(ChapterDetail unlockedChapter){
                        if(!isActivityActive()){
                            return;
                        }
                        if(unlockedChapter==null||requiresUnlock(unlockedChapter)){
                            hideLoading();
                            Toast.makeText(ComicReaderActivity.this,"解锁失败，请稍后重试",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // renderChapter makes the unlocked chapter current, so unlocking a next
                        // chapter also moves the reader forward to it.
                        renderChapter(unlockedChapter);
                    }

                    @Override public void onError(Throwable throwable){
                        if(!isActivityActive()){
                            return;
                        }
                        hideLoading();
                        Toast.makeText(ComicReaderActivity.this,"加载失败，请重试",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onError(Throwable throwable){
                if(!isActivityActive()){
                    return;
                }
                hideLoading();
                Toast.makeText(ComicReaderActivity.this,"解锁失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderChapter(ChapterDetail newChapter){
        if(!isActivityActive()){
            return;
        }
        // Checked again here so that no caller can display a locked chapter by mistake.
        if(requiresUnlock(newChapter)){
            showLockedChapter(newChapter,false);
            return;
        }
        currentChapter=newChapter;
        lockedChapter=null;
        lockingNextChapter=false;
        tvComicTitle.setText(TextUtils.isEmpty(newChapter.comicTitle)?getIntent().getStringExtra(EXTRA_COMIC_TITLE):newChapter.comicTitle);
        tvChapterTitle.setText(newChapter.chapterTitle);
        hasReachBottom=false;
        bottomActionLayout.setVisibility(View.GONE);
        // The old image is blanked and the loading view shown before the new request, so the
        // previous chapter's picture is never shown under the new titles.
        comicImage.setImageDrawable(null);
        showLoading();

        // The previous target is cleared first, so its late callbacks cannot overwrite this
        // chapter's image or hide the loading view.
        clearImageTarget();
        imageTarget=new CustomTarget<Drawable>(){
            @Override public void onResourceReady(Drawable resource,Transition<? super Drawable> transition){
                if(!isActivityActive()){
                    return;
                }
                comicImage.setImageDrawable(resource);
                // Posted so that scrolling and the end check run after layout has measured the new
                // image.
                scrollView.post(()->{
                    if(!isActivityActive()){
                        return;
                    }
                    scrollView.scrollTo(0,0);
                    hideLoading();
                    hasReachBottom=false;
                    bottomActionLayout.setVisibility(View.GONE);
                    // An image short enough to fit the viewport produces no scroll event, so the
                    // end is checked explicitly here.
                    revealBottomActionIfAlreadyAtEnd();
                });
            }

            @Override public void onLoadCleared(Drawable placeholder){
            }

            @Override public void onLoadFailed(Drawable errorDrawable){
                if(!isActivityActive()){
                    return;
                }
                hideLoading();
                Toast.makeText(ComicReaderActivity.this,"图片加载失败",Toast.LENGTH_SHORT).show();
            }
        };
        // Loaded with the application context, so the request is not tied to this activity's
        // lifecycle; clearImageTarget and onDestroy cancel it instead.
        Glide.with(getApplicationContext()).load(newChapter.longImageUrl).into(imageTarget);
    }

    private void revealBottomActionIfAlreadyAtEnd(){
        // Posted again so that the check runs after any pending layout pass.
        scrollView.post(()->{
            if(!isActivityActive()||currentChapter==null||lockedChapter!=null){
                return;
            }
            View child=scrollView.getChildAt(0);
            if(child==null){
                return;
            }
            int diff=child.getBottom()-(scrollView.getHeight()+scrollView.getScrollY());
            if(diff<=20&&!hasReachBottom){
                hasReachBottom=true;
                bottomActionLayout.setVisibility(View.VISIBLE);
                updateBottomAction(currentChapter);
            }
        });
    }

    /**
     * The bar always hides the unlock controls. The next button appears only when a next chapter
     * id exists.
     */
    private void updateBottomAction(ChapterDetail chapter){
        tvBottomTip.setText("- 已经到底部 -");
        btnUnlock.setVisibility(View.GONE);
        tvUnlockTip.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(chapter.nextChapterId)){
            btnNext.setVisibility(View.VISIBLE);
            return;
        }

        btnNext.setVisibility(View.GONE);
    }

    private void showLoading(){ loadingView.setVisibility(View.VISIBLE); }

    private void hideLoading(){ loadingView.setVisibility(View.GONE); }

    private boolean isActivityActive(){
        // Combines the activity's own flag with the platform's finishing and destroyed states.
        return !destroyed&&!isFinishing()&&!isDestroyed();
    }

    private void clearImageTarget(){
        if(imageTarget==null){
            return;
        }
        // Clearing through Glide cancels a pending request, so this target gets no further
        // resource or failure callbacks.
        Glide.with(getApplicationContext()).clear(imageTarget);
        imageTarget=null;
    }

    @Override protected void onDestroy(){
        // The flag is set before clearing and before super, so anything that runs meanwhile
        // already sees the activity as inactive.
        destroyed=true;
        clearImageTarget();
        super.onDestroy();
    }
}
