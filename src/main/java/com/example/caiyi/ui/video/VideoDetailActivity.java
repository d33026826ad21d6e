/*
 * Shows one video full screen with its author, description and like, comment and follow actions.
 * Launch extras fill a VideoDetailInfo, which is bound at once and drives the player setup. A
 * detail request then merges the server reply into it and rebinds. The player is rebuilt only if
 * the video address changed. Whether the video plays is decided in one place, tryPlay, from
 * whether a player exists and three flags that player events, taps and lifecycle callbacks set
 * before calling it. Like and follow change local state first and call the backend afterwards.
 */
package com.example.caiyi.ui.video;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.repository.VideoInteractionRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.SessionManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class VideoDetailActivity extends BaseActivity {

    /**
     * Extra keys read by intentInfo and filled by both list adapters. The author id must be put as
     * a long and the counts as ints, because intentInfo reads them with getLongExtra and
     * getIntExtra, and a key put with another type falls back to the default.
     */
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_VIDEO_URL = "video_url";
    public static final String EXTRA_AUTHOR_ID = "author_id";
    public static final String EXTRA_AUTHOR_NAME = "author_name";
    public static final String EXTRA_AUTHOR_AVATAR = "author_avatar";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_PUBLISH_DATE = "publish_date";
    public static final String EXTRA_LIKE_COUNT = "like_count";
    public static final String EXTRA_COMMENT_COUNT = "comment_count";
    public static final String EXTRA_LIKED = "liked";
    public static final String EXTRA_FOLLOWED = "followed";

    private final VideoInteractionRepository interactionRepository = new VideoInteractionRepository();
    private final ProfileRepository profileRepository = new ProfileRepository();

    /**
     * Current state of the screen, replaced whole by loadDetail; the click lambdas read it when
     * tapped, so they see the latest copy.
     */
    private VideoDetailInfo info;
    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView coverView, pauseIcon, likeIcon;
    private TextView likeCount, commentCount, followButton;
    private View videoBox;
    /**
     * isVideoReady turns true on STATE_READY and false on an error or a reset. isItemVisible
     * follows onStart and onStop. userPaused records a pause by a tap or by reaching the end, and
     * it keeps tryPlay from resuming.
     */
    private boolean isVideoReady = false;
    private boolean isItemVisible = true;
    private boolean userPaused = false;
    private boolean hasStartedPlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        getWindow().setNavigationBarColor(Color.BLACK);
        InsetsUtils.applyTopInset(findViewById(R.id.btn_back));
        playerView = findViewById(R.id.player_view);
        coverView = findViewById(R.id.iv_cover);
        pauseIcon = findViewById(R.id.iv_pause);
        likeIcon = findViewById(R.id.iv_like);
        likeCount = findViewById(R.id.tv_like_count);
        commentCount = findViewById(R.id.tv_comment_count);
        followButton = findViewById(R.id.btn_follow);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.like_action).setOnClickListener(v -> toggleLike());
        findViewById(R.id.comment_action).setOnClickListener(v -> CommentBottomSheet.newInstance(info.id).show(getSupportFragmentManager(), "comments"));
        findViewById(R.id.more_action).setOnClickListener(v -> MoreActionBottomSheet.newInstance().show(getSupportFragmentManager(), "more_actions"));
        followButton.setOnClickListener(v -> toggleFollow());
        View root = findViewById(R.id.video_detail_root);
        videoBox = findViewById(R.id.video_box);
        // One listener serves the root, video box, player view, cover and pause icon, so a tap on
        // any of them toggles playback whichever view is on top.
        View.OnClickListener playbackClick = v -> togglePlayback();
        root.setOnClickListener(playbackClick);
        videoBox.setOnClickListener(playbackClick);
        playerView.setOnClickListener(playbackClick);
        coverView.setOnClickListener(playbackClick);
        pauseIcon.setOnClickListener(playbackClick);
        // info must be set before bindInfo, initPlayer and loadDetail, which all read it; the
        // listeners above read it only later, when tapped.
        info = intentInfo();
        bindInfo();
        initPlayer();
        loadDetail();
    }

    private VideoDetailInfo intentInfo() {
        VideoDetailInfo item = new VideoDetailInfo();
        // The id is kept as given, possibly null, because loadDetail treats null and empty alike
        // as no id. The text fields get an empty string, so the "@" and date prefixes in bindInfo
        // never join with null.
        item.id = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        item.title = value(getIntent().getStringExtra(EXTRA_TITLE), "");
        item.coverUrl = value(getIntent().getStringExtra(EXTRA_COVER), "");
        item.videoUrl = value(getIntent().getStringExtra(EXTRA_VIDEO_URL), "");
        // Defaults to 0 when absent, which bindFollow and toggleFollow treat as no author, so the
        // follow button is hidden.
        item.authorId = getIntent().getLongExtra(EXTRA_AUTHOR_ID, 0L);
        item.authorAvatar = value(getIntent().getStringExtra(EXTRA_AUTHOR_AVATAR), "");
        item.authorName = value(getIntent().getStringExtra(EXTRA_AUTHOR_NAME), "");
        item.publishDate = value(getIntent().getStringExtra(EXTRA_PUBLISH_DATE), "");
        item.desc = value(getIntent().getStringExtra(EXTRA_DESC), "");
        item.likeCount = getIntent().getIntExtra(EXTRA_LIKE_COUNT, 0);
        item.commentCount = getIntent().getIntExtra(EXTRA_COMMENT_COUNT, 0);
        item.liked = getIntent().getBooleanExtra(EXTRA_LIKED, false);
        item.followed = getIntent().getBooleanExtra(EXTRA_FOLLOWED, false);
        return item;
    }

    /**
     * loadDetail calls this again after each merge, so every text, image and count is set from
     * info alone.
     */
    private void bindInfo() {
        ((TextView) findViewById(R.id.tv_title)).setText(info.title);
        ((TextView) findViewById(R.id.tv_author)).setText("@" + info.authorName);
        ((TextView) findViewById(R.id.tv_date)).setText(" · " + info.publishDate);
        ((TextView) findViewById(R.id.tv_desc)).setText(info.desc);
        ImageLoader.circle(findViewById(R.id.video_detail_root), info.authorAvatar, findViewById(R.id.iv_avatar));
        Glide.with(this).load(info.coverUrl).into(coverView);
        bindLike();
        bindFollow();
        commentCount.setText(formatCount(info.commentCount));
    }

    /**
     * Without an id nothing is requested, and the screen keeps the launch extras.
     */
    private void loadDetail() {
        if (TextUtils.isEmpty(info.id)) {
            return;
        }
        UiExecutor.run(() -> interactionRepository.getVideoDetail(info.id), detail -> {
            // A reply that arrives after the screen is gone is dropped.
            if (detail == null || isDestroyed()) {
                return;
            }
            // The old address is saved before the merge, so the player is rebuilt only when the
            // reply brings a different one; an equal address leaves playback where it is.
            String oldVideoUrl = info.videoUrl;
            // Counts and liked/followed come from the reply as given, so a like or follow tapped
            // before the reply lands is replaced by the server's values.
            info = merged(detail, info);
            bindInfo();
            if (!TextUtils.equals(oldVideoUrl, info.videoUrl)) {
                resetPlayer();
            }
        });
    }

    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            //ExoPlayer 播放监听（核心逻辑）
            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering brings the cover back, including the buffering after the seek at the
                // end; it stays up until tryPlay actually starts playback.
                if (state == Player.STATE_BUFFERING) {
                    coverView.setVisibility(View.VISIBLE);
                }
                if (state == Player.STATE_READY) {
                    isVideoReady = true;
                    tryPlay();
                }
                // At the end, rewind and pause rather than loop. The cover and pause icon come
                // back so a tap plays it again; until then the READY after the seek keeps it
                // paused.
                if (state == Player.STATE_ENDED && player != null) {
                    userPaused = true;
                    player.seekTo(0);
                    player.pause();
                    coverView.setVisibility(View.VISIBLE);
                    pauseIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (player == null) {
                    return;
                }
                // Once marked not ready, togglePlayback ignores taps. A new item is prepared only
                // when a detail reply changes the address and resetPlayer runs.
                isVideoReady = false;
                coverView.setVisibility(View.VISIBLE);
                player.stop();
            }
        });
        //关闭自动控制条
        playerView.setUseController(false);
        playerView.setPlayer(player);
        //绑定链接
        if (TextUtils.isEmpty(info.videoUrl)) {
            // With no address the player stays idle and never reaches READY, so the cover and
            // pause icon stay up and taps do nothing.
            coverView.setVisibility(View.VISIBLE);
            pauseIcon.setVisibility(View.VISIBLE);
            return;
        }
        // prepare starts loading; play is not called here but from tryPlay once STATE_READY
        // arrives.
        player.setMediaItem(MediaItem.fromUri(info.videoUrl));
        player.prepare();
    }

    /**
     * Clears all flags so the new video starts as if the screen had just opened. The pause icon
     * stays hidden until READY or the empty-address branch below shows it.
     */
    private void resetPlayer() {
        isVideoReady = false;
        userPaused = false;
        hasStartedPlay = false;
        coverView.setVisibility(View.VISIBLE);
        pauseIcon.setVisibility(View.GONE);
        if (player == null) {
            initPlayer();
            return;
        }
        // stop drops the player to idle, so the next READY, and with it tryPlay, comes from the
        // new item.
        player.stop();
        player.clearMediaItems();
        if (TextUtils.isEmpty(info.videoUrl)) {
            pauseIcon.setVisibility(View.VISIBLE);
            return;
        }
        player.setMediaItem(MediaItem.fromUri(info.videoUrl));
        player.prepare();
    }

    /**
     * Single gate for starting playback, checked in order: a player exists, it is READY, the
     * screen is visible, and the user has not paused. Only when all pass are the cover and pause
     * icon hidden and play called. For example, after onStop isItemVisible is false, so a READY
     * arriving in the background only pauses.
     */
    private void tryPlay() {
        if (player == null) {
            return;
        }
        if (!isVideoReady) {
            coverView.setVisibility(View.VISIBLE);
            return;
        }
        if (!isItemVisible) {
            player.pause();
            return;
        }
        if (userPaused) {
            player.pause();
            pauseIcon.setVisibility(View.VISIBLE);
            return;
        }
        coverView.setVisibility(View.GONE);
        pauseIcon.setVisibility(View.GONE);
        player.play();
        hasStartedPlay = true;
    }

    private void togglePlayback() {
        // Taps before READY, or after an error, are ignored.
        if (player == null || !isVideoReady) {
            return;
        }
        // A pause by tap sets userPaused, so later READY events and onStart keep the video paused.
        // A resume clears it and goes through tryPlay, so visibility is still checked.
        if (player.isPlaying()) {
            userPaused = true;
            player.pause();
            pauseIcon.setVisibility(View.VISIBLE);
        } else {
            userPaused = false;
            coverView.setVisibility(View.GONE);
            pauseIcon.setVisibility(View.GONE);
            tryPlay();
        }
    }

    /**
     * The icon and count change before the request. Math.max keeps the count at 0 or above:
     * unliking with liked true and count 0 gives max(0, -1) = 0. On failure only a toast is shown,
     * and the local state is kept.
     */
    private void toggleLike() {
        boolean target = !info.liked;
        info.liked = target;
        info.likeCount = Math.max(0, info.likeCount + (target ? 1 : -1));
        bindLike();
        // target is captured, so the request sends the state chosen by this tap, while info.id is
        // read when the call runs.
        UiExecutor.run(() -> interactionRepository.likeVideo(info.id, target), success -> {
            if (success == null || !success) {
                Toast.makeText(this, "点赞状态已本地切换，接口同步失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindLike() {
        likeIcon.setImageResource(info.liked ? R.drawable.icon_like_select : R.drawable.icon_like);
        likeCount.setText(formatCount(info.likeCount));
    }

    /**
     * Does nothing when there is no known author or the video is the user's own. A signed-out user
     * is sent to the login screen with no state change.
     */
    private void toggleFollow() {
        if (info == null || info.authorId <= 0 || isCurrentUser(info.authorId)) {
            return;
        }
        if (!SessionManager.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Flips locally, then disables the button until the reply so a second tap cannot start an
        // overlapping request. On failure the old state comes back, the button is re-enabled and a
        // toast is shown.
        boolean target = !info.followed;
        info.followed = target;
        bindFollow();
        followButton.setEnabled(false);
        UiExecutor.run(() -> profileRepository.followUser(info.authorId, target), success -> {
            followButton.setEnabled(true);
            if (success == null || !success) {
                info.followed = !target;
                bindFollow();
                Toast.makeText(this, "关注失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hidden when there is no author and on the current user's own videos.
     */
    private void bindFollow() {
        if (info == null || info.authorId <= 0 || isCurrentUser(info.authorId)) {
            followButton.setVisibility(View.GONE);
            return;
        }
        followButton.setText(info.followed ? "已关注" : "+");
        followButton.setText("+");
        followButton.setTextSize(24);
        // Also hidden once followed, so after a successful follow the button disappears.
        followButton.setVisibility(info.followed ? View.GONE : View.VISIBLE);
    }

    private boolean isCurrentUser(long userId) {
        // The userId > 0 check means an author id of 0 never counts as the current user, whatever
        // getCurrentUserId returns.
        return userId > 0 && userId == SessionManager.getCurrentUserId(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This also runs right after onCreate, when the player is not yet READY, so that first
        // call only keeps the cover up; playback then starts from the READY callback.
        isItemVisible = true;
        tryPlay();
    }

    @Override
    protected void onStop() {
        // userPaused is left alone, so onStart resumes a video that was playing but not one the
        // user paused.
        isItemVisible = false;
        if (player != null) {
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The view is detached before release, and player is set to null so that later tryPlay and
        // togglePlayback calls return early.
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private String formatCount(int value) {
        // Values below 10000 print as plain numbers. From 10000 on, the value prints with one
        // decimal and the format's suffix: 12345 gives 1.2345, printed as 1.2 followed by the
        // suffix.
        return value >= 10000 ? String.format("%.1f万", value / 10000f) : String.valueOf(value);
    }

    private String value(String text, String fallback) {
        // Null and empty both count as missing, so an empty string from the server never
        // overwrites a value from the launch extras.
        return TextUtils.isEmpty(text) ? fallback : text;
    }

    //文本字段后端返回非空时使用，否则兜底；计数和状态直接取后端返回值
    private VideoDetailInfo merged(VideoDetailInfo source, VideoDetailInfo fallback) {
        VideoDetailInfo item = new VideoDetailInfo();
        item.id = value(source.id, fallback.id);
        item.title = value(source.title, fallback.title);
        item.videoUrl = value(source.videoUrl, fallback.videoUrl);
        item.coverUrl = value(source.coverUrl, fallback.coverUrl);
        // An author id of 0 or less in the reply keeps the one from the extras, matching what
        // value() does for text.
        item.authorId = source.authorId > 0 ? source.authorId : fallback.authorId;
        item.authorAvatar = value(source.authorAvatar, fallback.authorAvatar);
        item.authorName = value(source.authorName, fallback.authorName);
        item.publishDate = value(source.publishDate, fallback.publishDate);
        item.desc = value(source.desc, fallback.desc);
        item.likeCount = source.likeCount;
        item.commentCount = source.commentCount;
        item.liked = source.liked;
        item.followed = source.followed;
        return item;
    }
}
