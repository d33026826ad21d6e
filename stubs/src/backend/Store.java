// Stand-in for the app's HTTP backend, for tests and local runs: all server state and its seed data.
// Tests read and change these public fields directly; lock on the Store (its methods are synchronized).
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final class User {
        public long id;
        public String mobile, password, nickname, avatarUrl, signature = "", gender = "secret", birthday = "";
        public int coinBalance;
        public final Set<Long> followings = new LinkedHashSet<>();
        public final Set<Long> fans = new LinkedHashSet<>();
        public final List<Long> likedVideoIds = new ArrayList<>(); // newest first
    }

    public record Category(String name, String code) {
    }

    public static final class Video {
        public long id, authorId;
        public String title, description, categoryCode, coverUrl, videoUrl, createTime;
        public String status; // "published" (in the feed), "draft" (created), "pending" (submitted for review)
        public int duration, playCount, shareCount;
        public final Set<Long> likedBy = new LinkedHashSet<>();
    }

    public static final class Comment {
        public long id, videoId, userId;
        public String content, createTime;
        public int likeCount;
    }

    public static final class Message {
        public long id, toUserId, fromUserId, videoId; // videoId 0 for "follow"
        public String type, content, createTime;       // type "follow" | "like" | "comment"
    }

    public static final class Comic {
        public long id;
        public String title, author, coverUrl, bannerUrl, description, statusText, score;
        public List<String> tags;
        public int readCount;
    }

    public static final class Chapter {
        public long id, comicId;
        public int chapterNo, price;
        public String title, imageUrl;
        public boolean free;
    }

    public static final class LiveRoom {
        public long id, anchorId;
        public String title, coverUrl, backgroundImageUrl, status, statusText, notice; // status online | offline | away
        public int onlineCount;
    }

    public static final class LiveMessage {
        public long id, roomId, userId;
        public String type, userName, content, giftId = "", giftName = "", giftIcon = "", createTime; // chat | system | gift
        public int giftCount = 1, level;
    }

    public record CoinPackage(int id, int coin, int price) {
    }

    public static final class Order {
        public long id, userId;
        public int packageId, coin, price;
        public String payChannel, remark, createTime;
        public boolean paid;
    }

    public static final class AnchorApplication {
        public long id, userId;
        public String realName, mobile, idCardNo, talentType, city, description, portfolioUrl,
                idCardFrontUrl, idCardBackUrl, idCardHandheldUrl, status, createTime;
    }

    public static final class Upload {
        public String name, bizType, fileName, contentType;
        public long userId;
        public byte[] bytes;
    }

    public static final class SmsCode {
        public String mobile, scene, code;
        public long sentAt;
        public boolean used;
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> tokens = new HashMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final Map<Long, Video> videos = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();      // newest first
    public final List<Message> messages = new ArrayList<>();      // newest first
    public final Map<Long, Comic> comics = new LinkedHashMap<>();
    public final Map<Long, Chapter> chapters = new LinkedHashMap<>();
    public final Map<Long, Set<Long>> unlocks = new HashMap<>();  // user id -> unlocked chapter ids
    public final Map<Long, LiveRoom> liveRooms = new LinkedHashMap<>();
    public final List<LiveMessage> liveMessages = new ArrayList<>(); // oldest first
    public final Map<Integer, CoinPackage> coinPackages = new LinkedHashMap<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public final List<AnchorApplication> anchorApplications = new ArrayList<>();
    public final Map<Long, Boolean> teenMode = new HashMap<>();   // user id (0 = guest) -> enabled
    public final Map<String, Upload> uploads = new LinkedHashMap<>(); // media name -> file
    public final List<SmsCode> smsCodes = new ArrayList<>();      // every code sent, in order

    private long nextUserId, nextVideoId, nextId;

    public Store() {
        reset();
    }

    /** Drops all state and seeds it again. */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(users, tokens, videos, comics, chapters, unlocks, liveRooms, coinPackages, orders,
                teenMode, uploads)) {
            m.clear();
        }
        for (List<?> l : List.of(categories, comments, messages, liveMessages, anchorApplications, smsCodes)) l.clear();
        nextUserId = 10101;
        nextVideoId = 1;
        nextId = 1001;
        seed();
    }

    /** The code most recently sent to this mobile for this scene ("login" or "reset_password"), or null. */
    public synchronized String lastSmsCode(String mobile, String scene) {
        for (int i = smsCodes.size() - 1; i >= 0; i--) {
            SmsCode c = smsCodes.get(i);
            if (c.mobile.equals(mobile) && c.scene.equals(scene)) return c.code;
        }
        return null;
    }

    public synchronized User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    public synchronized User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized String issueToken(long userId) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    synchronized User signUp(String mobile) {
        User u = addUser(nextUserId++, mobile, null, "用户" + mobile.substring(mobile.length() - 4), "secret", "", "");
        u.avatarUrl = "avatar-default.png";
        return u;
    }

    synchronized long newId() {
        return nextId++;
    }

    synchronized long newVideoId() {
        return nextVideoId++;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    public synchronized String categoryName(String code) {
        for (Category c : categories) {
            if (c.code().equals(code)) return c.name();
        }
        return "";
    }

    /** Published videos of a category ("all" or "" = every category), newest first. */
    public synchronized List<Video> feed(String categoryCode) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if ("published".equals(v.status)
                    && (categoryCode.isEmpty() || "all".equals(categoryCode) || categoryCode.equals(v.categoryCode))) {
                list.add(0, v);
            }
        }
        return list;
    }

    /** A user's works, newest first; only published ones unless all is set. */
    public synchronized List<Video> works(long userId, boolean all) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.authorId == userId && (all || "published".equals(v.status))) list.add(0, v);
        }
        return list;
    }

    public synchronized int likesReceived(long userId) {
        int n = 0;
        for (Video v : videos.values()) {
            if (v.authorId == userId) n += v.likedBy.size();
        }
        return n;
    }

    public synchronized int commentCount(long videoId) {
        int n = 0;
        for (Comment c : comments) {
            if (c.videoId == videoId) n++;
        }
        return n;
    }

    public synchronized boolean isUnlocked(long userId, long chapterId) {
        Set<Long> set = unlocks.get(userId);
        return set != null && set.contains(chapterId);
    }

    /** Follows or unfollows; a new follow leaves a "follow" message for the followed user. */
    synchronized void follow(User from, User to, boolean on) {
        if (on && from.followings.add(to.id)) {
            to.fans.add(from.id);
            addMessage(to.id, "follow", from.id, 0, "关注了你");
        } else if (!on) {
            from.followings.remove(to.id);
            to.fans.remove(from.id);
        }
    }

    /** Likes or unlikes; a new like leaves a "like" message for the video's author. */
    synchronized void like(User user, Video video, boolean on) {
        if (on && video.likedBy.add(user.id)) {
            user.likedVideoIds.add(0, video.id);
            addMessage(video.authorId, "like", user.id, video.id, "赞了你的作品");
        } else if (!on && video.likedBy.remove(user.id)) {
            user.likedVideoIds.remove(video.id);
        }
    }

    synchronized Comment addComment(User user, Video video, String content) {
        Comment c = new Comment();
        c.id = newId();
        c.videoId = video.id;
        c.userId = user.id;
        c.content = content;
        c.createTime = now();
        comments.add(0, c);
        addMessage(video.authorId, "comment", user.id, video.id, content);
        return c;
    }

    private void addMessage(long toUserId, String type, long fromUserId, long videoId, String content) {
        if (toUserId == fromUserId) return;
        Message m = new Message();
        m.id = newId();
        m.toUserId = toUserId;
        m.fromUserId = fromUserId;
        m.type = type;
        m.videoId = videoId;
        m.content = content;
        m.createTime = now();
        messages.add(0, m);
    }

    synchronized LiveMessage addLiveMessage(long roomId, String type, long userId, String userName, String content, int level) {
        LiveMessage m = new LiveMessage();
        m.id = newId();
        m.roomId = roomId;
        m.type = type;
        m.userId = userId;
        m.userName = userName;
        m.content = content;
        m.level = level;
        m.createTime = now();
        liveMessages.add(m);
        return m;
    }

    // ---- seed ----

    private User addUser(long id, String mobile, String password, String nickname, String gender, String birthday,
                         String signature) {
        User u = new User();
        u.id = id;
        u.mobile = mobile;
        u.password = password;
        u.nickname = nickname;
        u.gender = gender;
        u.birthday = birthday;
        u.signature = signature;
        u.avatarUrl = Media.png("avatar-" + id + ".png", 96, 96);
        users.put(id, u);
        return u;
    }

    private void seed() {
        Media.png("avatar-default.png", 96, 96);
        addUser(10001, "13800000001", "abc12345!", "小彩", "male", "1998-05-20", "记录生活的每一刻");
        addUser(10002, "13800000002", "abc12345!", "阿木", "female", "2000-01-01", "爱吃也爱玩");
        addUser(10003, "13800000003", "abc12345!", "主播小鹿", "female", "1999-09-09", "每晚八点不见不散");
        addUser(10004, "13800000004", "abc12345!", "主播星星", "female", "", "唱歌给你听");
        addUser(10005, "13800000005", "abc12345!", "主播阿杰", "male", "", "游戏陪玩");
        addUser(10006, "13800000006", "abc12345!", "主播糖糖", "female", "", "聊天交友");

        categories.add(new Category("全部", "all"));
        categories.add(new Category("搞笑", "funny"));
        categories.add(new Category("美食", "food"));
        categories.add(new Category("旅行", "travel"));

        String[] titles = {"猫咪的迷惑行为", "一碗热汤面", "海边日落", "办公室的日常", "街边小吃探店", "山间徒步",
                "狗狗学会开门了", "自制红烧肉", "古镇夜景", "模仿秀现场", "周末烘焙", "雪山脚下", "爆笑配音", "家常炒饭"};
        String[] codes = {"funny", "food", "travel"};
        long[] authors = {10001, 10002, 10003};
        LocalDateTime start = LocalDateTime.now().minusDays(20);
        for (int i = 0; i < titles.length; i++) {
            Video v = new Video();
            v.id = newVideoId();
            v.authorId = authors[i % 3];
            v.title = titles[i];
            v.description = titles[i] + "，喜欢就点个赞吧";
            v.categoryCode = codes[i % 3];
            v.coverUrl = Media.png("cover-" + v.id + ".png", 180, 320);
            v.videoUrl = Media.MP4;
            v.duration = 2;
            v.playCount = 120 * (i + 1) + 37;
            v.shareCount = i;
            v.status = "published";
            v.createTime = start.plusDays(i).format(TIME);
            videos.put(v.id, v);
        }

        User a = users.get(10001L), b = users.get(10002L), c = users.get(10003L);
        follow(b, a, true);
        follow(c, a, true);
        follow(a, c, true);
        like(b, videos.get(1L), true);
        like(c, videos.get(1L), true);
        like(b, videos.get(4L), true);
        like(a, videos.get(2L), true);
        addComment(c, videos.get(1L), "拍得真好");
        addComment(b, videos.get(1L), "太好笑了哈哈哈");
        addComment(a, videos.get(2L), "看饿了");
        addComment(c, videos.get(2L), "求地址");

        addComic(901, "星河旅人", "青柚", "9.6", "连载中", "少年驾驶旧飞船穿越星河，寻找失落的家园。",
                Arrays.asList("科幻", "冒险"), 128000, new int[]{0, 0, 30, 50});
        addComic(902, "猫咪咖啡馆", "小满", "9.2", "连载中", "街角的咖啡馆里，每只猫都有自己的故事。",
                Arrays.asList("治愈", "日常"), 56000, new int[]{0, 20, 20});
        addComic(903, "少年剑客", "北辰", "8.9", "已完结", "一把断剑，一段江湖。",
                Arrays.asList("武侠", "热血"), 9800, new int[]{0, 40});

        addRoom(201, 10003, "今晚唱到十二点", "online", "直播中", "欢迎来到小鹿的直播间，点点关注不迷路", 12860);
        addRoom(202, 10004, "星星的点歌台", "online", "直播中", "点歌请刷小心心", 3560);
        addRoom(203, 10005, "一起开黑", "online", "直播中", "周末连麦", 2100);
        addRoom(204, 10006, "深夜聊天室", "online", "直播中", "聊聊今天的心情", 980);
        addRoom(205, 10002, "美食探店直播", "away", "主播暂时离开", "马上回来", 320);
        addRoom(206, 10001, "旅行vlog分享", "offline", "已下播", "下次见", 0);

        int[][] packs = {{1, 60, 6}, {2, 300, 30}, {3, 980, 98}, {4, 1980, 198}, {5, 3280, 328}, {6, 6480, 648}};
        for (int[] p : packs) coinPackages.put(p[0], new CoinPackage(p[0], p[1], p[2]));
    }

    private void addComic(long id, String title, String author, String score, String statusText, String description,
                          List<String> tags, int readCount, int[] prices) {
        Comic c = new Comic();
        c.id = id;
        c.title = title;
        c.author = author;
        c.score = score;
        c.statusText = statusText;
        c.description = description;
        c.tags = tags;
        c.readCount = readCount;
        c.coverUrl = Media.png("comic-" + id + ".png", 150, 200);
        c.bannerUrl = Media.png("banner-" + id + ".png", 375, 160);
        comics.put(id, c);
        for (int i = 0; i < prices.length; i++) {
            Chapter ch = new Chapter();
            ch.id = 9000 + (id % 100) * 100 + i + 1; // comic 901 -> chapters 9101, 9102, ...
            ch.comicId = id;
            ch.chapterNo = i + 1;
            ch.title = "第" + (i + 1) + "话";
            ch.price = prices[i];
            ch.free = prices[i] == 0;
            ch.imageUrl = Media.png("chapter-" + ch.id + ".png", 200, 1200);
            chapters.put(ch.id, ch);
        }
    }

    private void addRoom(long id, long anchorId, String title, String status, String statusText, String notice,
                         int onlineCount) {
        LiveRoom r = new LiveRoom();
        r.id = id;
        r.anchorId = anchorId;
        r.title = title;
        r.status = status;
        r.statusText = statusText;
        r.notice = notice;
        r.onlineCount = onlineCount;
        r.coverUrl = Media.png("live-cover-" + id + ".png", 180, 240);
        r.backgroundImageUrl = Media.png("live-bg-" + id + ".png", 180, 320);
        liveRooms.put(id, r);
        addLiveMessage(id, "system", 0, "系统", "欢迎来到直播间，请文明发言", 0);
        addLiveMessage(id, "chat", 10002, "阿木", "主播好呀~", 12);
        addLiveMessage(id, "chat", 10001, "小彩", "来啦来啦", 8);
        LiveMessage gift = addLiveMessage(id, "gift", 10002, "阿木", "送出 玫瑰", 12);
        gift.giftId = "rose";
        gift.giftName = "玫瑰";
        gift.giftIcon = "🌹";
        gift.giftCount = 3;
    }
}
