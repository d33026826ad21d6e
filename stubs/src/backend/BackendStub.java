// Stand-in for the app's HTTP backend, for tests and local runs: routes every /api/app call the app makes
// (and /media/*) onto the state in Store. Run: java backend.BackendStub [port]; tests: BackendStub.start(port).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final List<String> BIZ_TYPES = Arrays.asList("video", "cover", "avatar", "certificate");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendStub running;

    public final Store store = new Store();
    public final int port;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8898;
        start(port);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running. */
    public static synchronized BackendStub start(int port) {
        if (running == null) running = new BackendStub(port);
        return running;
    }

    /** Reseeds all state (users, videos, tokens, orders, ...). */
    public void reset() {
        store.reset();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        synchronized (BackendStub.class) {
            server.stop(0);
            if (running == this) running = null;
        }
    }

    private BackendStub(int port) {
        this.port = port;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        if (Media.placeholderMp4() == null) {
            System.out.println("backend stand-in: " + Media.mp4Path().toAbsolutePath() + " not found, videos will 404");
        }
        routes();
        server.start();
    }

    private void routes() {
        route("POST", "/api/app/auth/send-code", this::sendCode);
        route("POST", "/api/app/auth/mobile-login", this::mobileLogin);
        route("POST", "/api/app/auth/password-login", this::passwordLogin);
        route("POST", "/api/app/auth/forgot-password/reset", this::resetPassword);
        route("GET", "/api/app/user/profile", r -> userJson(r.needUser(), r.user, r));
        route("POST", "/api/app/user/profile/update", this::updateProfile);
        route("GET", "/api/app/users/(\\d+)/profile", r -> userJson(userById(r.id(1)), r.user, r));
        route("GET", "/api/app/users/(\\d+)/works", this::userWorks);
        route("GET", "/api/app/users/(\\d+)/followings", r -> followList(userById(r.id(1)), false, r));
        route("GET", "/api/app/users/(\\d+)/fans", r -> followList(userById(r.id(1)), true, r));
        route("GET", "/api/app/user/followings", r -> followList(r.needUser(), false, r));
        route("GET", "/api/app/user/fans", r -> followList(r.needUser(), true, r));
        route("POST", "/api/app/users/(\\d+)/follow", this::follow);
        route("GET", "/api/app/user/liked-videos", this::likedVideos);
        route("GET", "/api/app/user/works", r -> videoPage(store.works(r.needUser().id, true), r, 30));
        route("GET", "/api/app/videos/feed", this::feed);
        route("GET", "/api/app/video/categories", this::categories);
        route("POST", "/api/app/videos/(\\d+)/like", this::like);
        route("GET", "/api/app/videos/(\\d+)/comments", this::comments);
        route("POST", "/api/app/videos/(\\d+)/comments", this::addComment);
        route("POST", "/api/app/upload", this::upload);
        route("POST", "/api/app/creator/videos/create", this::createVideo);
        route("POST", "/api/app/creator/videos/(\\d+)/submit", this::submitVideo);
        route("GET", "/api/app/comics/home", this::comicsHome);
        route("GET", "/api/app/comics/chapters/(\\d+)", this::chapter);
        route("POST", "/api/app/comics/chapters/(\\d+)/unlock", this::unlockChapter);
        route("GET", "/api/app/comics/(\\d+)", this::comic);
        route("GET", "/api/app/comics/(\\d+)/chapters", this::chapters);
        route("GET", "/api/app/live/rooms", this::liveRooms);
        route("GET", "/api/app/live/rooms/(\\d+)", r -> roomJson(roomById(r.id(1)), r));
        route("GET", "/api/app/live/rooms/(\\d+)/messages", this::liveMessages);
        route("POST", "/api/app/live/rooms/(\\d+)/messages", this::sendLiveChat);
        route("POST", "/api/app/live/rooms/(\\d+)/gifts", this::sendGift);
        route("GET", "/api/app/coin/packages", this::coinPackages);
        route("POST", "/api/app/coin/recharge", this::recharge);
        route("POST", "/api/app/anchor/apply", this::anchorApply);
        route("POST", "/api/app/teen-mode/update", this::teenMode);
        route("GET", "/api/app/messages", this::messages);
    }

    // ---- plumbing ----

    private record Route(String method, Pattern pattern, Function<Req, Object> handler) {
    }

    /** A refusal: the HTTP status and the body's code and message. */
    private static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private static Fail bad(String message) {
        return new Fail(200, 400, message);
    }

    private static Fail refuse(int code, String message) {
        return new Fail(200, code, message);
    }

    private static Fail notFound(String message) {
        return new Fail(404, 404, message);
    }

    private void route(String method, String pattern, Function<Req, Object> handler) {
        routes.add(new Route(method, Pattern.compile(pattern), handler));
    }

    private final class Req {
        final HttpExchange ex;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String base;
        final Store.User user;
        Matcher matcher;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            user = store.userByToken(token);
        }

        long id(int group) {
            return Long.parseLong(matcher.group(group));
        }

        Store.User needUser() {
            if (user == null) throw new Fail(401, 401, "请先登录");
            return user;
        }

        String url(String value) {
            return Media.url(base, value);
        }

        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    JsonElement e = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                    if (!e.isJsonObject()) throw bad("请求体必须是 JSON 对象");
                    json = e.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw e instanceof Fail ? e : bad("请求体不是合法的 JSON");
                }
            }
            return json;
        }

        String str(String key) {
            JsonElement e = json().get(key);
            if (e == null || e.isJsonNull()) return "";
            if (!e.isJsonPrimitive()) throw bad("参数 " + key + " 格式不正确");
            return e.getAsString();
        }

        Boolean bool(String key) {
            JsonElement e = json().get(key);
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            String s = e.isJsonPrimitive() ? e.getAsString() : "";
            if ("true".equals(s) || "false".equals(s)) return Boolean.valueOf(s);
            throw bad("参数 " + key + " 格式不正确");
        }

        Integer integer(String key) {
            JsonElement e = json().get(key);
            if (e == null || e.isJsonNull()) return null;
            try {
                return e.getAsBigDecimal().intValueExact();
            } catch (RuntimeException ex) {
                throw bad("参数 " + key + " 格式不正确");
            }
        }

        int queryInt(String key, int fallback) {
            try {
                return Integer.parseInt(query.getOrDefault(key, "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()));
                return;
            }
            Req req = new Req(ex);
            try {
                boolean pathKnown = false;
                for (Route route : routes) {
                    Matcher m = route.pattern().matcher(path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!route.method().equals(ex.getRequestMethod())) continue;
                    req.matcher = m;
                    Object data;
                    synchronized (store) {
                        data = route.handler().apply(req);
                    }
                    send(ex, 200, 0, "ok", data);
                    return;
                }
                throw pathKnown ? new Fail(405, 405, "不支持的请求方法") : notFound("接口不存在");
            } catch (Fail f) {
                send(ex, f.status, f.code, f.getMessage(), null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, 500, "服务器错误: " + e, null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, int code, String message, Object data) throws IOException {
        Map<String, Object> body = map("code", code, "message", message);
        if (data != null) body.put("data", data);
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        Store.Upload upload;
        synchronized (store) {
            upload = store.uploads.get(name);
        }
        if (upload != null) {
            Media.serve(ex, upload.bytes, upload.contentType);
        } else if (Media.image(name) != null) {
            Media.serve(ex, Media.image(name), "image/png");
        } else if (Media.MP4.equals(name) && Media.placeholderMp4() != null) {
            Media.serve(ex, Media.placeholderMp4(), "video/mp4");
        } else {
            send(ex, 404, 404, "文件不存在", null);
        }
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    // ---- auth ----

    private Object sendCode(Req r) {
        String mobile = r.str("mobile");
        String scene = r.str("scene");
        if (!MOBILE.matcher(mobile).matches()) throw bad("手机号格式不正确");
        if (!"login".equals(scene) && !"reset_password".equals(scene)) throw bad("不支持的验证码场景");
        if ("reset_password".equals(scene) && store.userByMobile(mobile) == null) throw refuse(1002, "该手机号未注册");
        Store.SmsCode code = new Store.SmsCode();
        code.mobile = mobile;
        code.scene = scene;
        code.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        code.sentAt = System.currentTimeMillis();
        store.smsCodes.add(code);
        // No text message goes out in this stub: the six-digit code is only printed to standard
        // output, unlike a backend that texts it to the phone. A local run therefore reads the
        // code from the console before calling mobile-login or forgot-password/reset.
        System.out.println("[sms] " + mobile + " " + scene + " " + code.code);
        return map("mobile", mobile, "scene", scene, "expireSeconds", 600);
    }

    /** Checks the latest code sent for this mobile and scene, and uses it up. */
    private void checkCode(String mobile, String scene, String code) {
        Store.SmsCode latest = null;
        for (Store.SmsCode c : store.smsCodes) {
            if (c.mobile.equals(mobile) && c.scene.equals(scene)) latest = c;
        }
        if (latest == null || latest.used || !latest.code.equals(code)) throw refuse(1001, "验证码错误");
        if (System.currentTimeMillis() - latest.sentAt > 600_000) throw refuse(1001, "验证码已过期");
        latest.used = true;
    }

    private Object session(Store.User user, Req r) {
        return map("token", store.issueToken(user.id), "user", userJson(user, user, r));
    }

    private Object mobileLogin(Req r) {
        String mobile = r.str("mobile");
        String code = r.str("code");
        if (!MOBILE.matcher(mobile).matches()) throw bad("手机号格式不正确");
        if (!code.matches("\\d{6}")) throw bad("验证码为6位数字");
        checkCode(mobile, "login", code);
        Store.User user = store.userByMobile(mobile);
        return session(user != null ? user : store.signUp(mobile), r);
    }

    private Object passwordLogin(Req r) {
        Store.User user = store.userByMobile(r.str("mobile"));
        String password = r.str("password");
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw refuse(1001, "手机号或密码错误");
        }
        return session(user, r);
    }

    private Object resetPassword(Req r) {
        String mobile = r.str("mobile");
        String password = r.str("newPassword");
        if (!MOBILE.matcher(mobile).matches()) throw bad("手机号格式不正确");
        if (r.str("code").isEmpty()) throw bad("请输入验证码");
        if (password.length() < 8 || password.length() > 16 || !password.matches(".*[A-Za-z].*")
                || !password.matches(".*\\d.*") || !password.matches(".*[^A-Za-z0-9].*")) {
            throw bad("密码需为8-16位，且包含字母、数字和特殊字符");
        }
        if (!password.equals(r.str("confirmPassword"))) throw bad("两次输入的密码不一致");
        Store.User user = store.userByMobile(mobile);
        if (user == null) throw refuse(1002, "该手机号未注册");
        checkCode(mobile, "reset_password", r.str("code"));
        user.password = password;
        return map("mobile", mobile);
    }

    // ---- users ----

    private Store.User userById(long id) {
        Store.User user = store.users.get(id);
        if (user == null) throw notFound("用户不存在");
        return user;
    }

    private Map<String, Object> userJson(Store.User u, Store.User viewer, Req r) {
        boolean self = viewer != null && viewer.id == u.id;
        Map<String, Object> m = map("id", u.id, "nickname", u.nickname, "avatarUrl", r.url(u.avatarUrl),
                "signature", u.signature, "gender", u.gender, "birthday", u.birthday,
                "followCount", u.followings.size(), "fansCount", u.fans.size(),
                "workCount", store.works(u.id, self).size(), "likeCount", store.likesReceived(u.id),
                "followed", viewer != null && u.fans.contains(viewer.id));
        if (self) {
            m.put("mobile", u.mobile);
            m.put("coinBalance", u.coinBalance);
            m.put("teenMode", Boolean.TRUE.equals(store.teenMode.get(u.id)));
        }
        return m;
    }

    private Object updateProfile(Req r) {
        Store.User user = r.needUser();
        String nickname = r.str("nickname").trim();
        String signature = r.str("signature").trim();
        String gender = r.str("gender");
        String birthday = r.str("birthday");
        if (nickname.isEmpty()) throw bad("昵称不能为空");
        if (nickname.length() > 20) throw bad("昵称不能超过20个字");
        if (signature.length() > 30) throw bad("签名不能超过30个字");
        if (!gender.isEmpty() && !Arrays.asList("male", "female", "secret").contains(gender)) throw bad("性别不正确");
        if (!birthday.isEmpty() && !DATE.matcher(birthday).matches()) throw bad("生日格式应为yyyy-MM-dd");
        user.nickname = nickname;
        user.signature = signature;
        if (!gender.isEmpty()) user.gender = gender;
        user.birthday = birthday;
        if (!r.str("avatarUrl").isEmpty()) user.avatarUrl = r.str("avatarUrl");
        return userJson(user, user, r);
    }

    private Object userWorks(Req r) {
        Store.User user = userById(r.id(1));
        boolean self = r.user != null && r.user.id == user.id;
        List<Object> list = new ArrayList<>();
        for (Store.Video v : store.works(user.id, self)) list.add(videoJson(v, r));
        return list;
    }

    private Object followList(Store.User user, boolean fans, Req r) {
        List<Long> ids = new ArrayList<>(fans ? user.fans : user.followings);
        Collections.reverse(ids);
        List<Object> list = new ArrayList<>();
        for (long id : ids) {
            Store.User u = store.users.get(id);
            list.add(map("id", u.id, "nickname", u.nickname, "avatarUrl", r.url(u.avatarUrl),
                    "signature", u.signature, "fansCount", u.fans.size(),
                    "followed", r.user != null && r.user.followings.contains(u.id)));
        }
        return list;
    }

    private Object follow(Req r) {
        Store.User me = r.needUser();
        Store.User target = userById(r.id(1));
        Boolean followed = r.bool("followed");
        if (followed == null) throw bad("缺少参数 followed");
        if (target.id == me.id) throw refuse(1003, "不能关注自己");
        store.follow(me, target, followed);
        return map("followed", followed, "fansCount", target.fans.size());
    }

    private Object messages(Req r) {
        Store.User me = r.needUser();
        List<Object> list = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (m.toUserId != me.id) continue;
            Store.User from = store.users.get(m.fromUserId);
            Store.Video video = store.videos.get(m.videoId);
            list.add(map("id", m.id, "type", m.type, "fromUserId", from.id, "fromNickname", from.nickname,
                    "fromAvatarUrl", r.url(from.avatarUrl), "content", m.content, "videoId", m.videoId,
                    "videoTitle", video == null ? "" : video.title, "createTime", m.createTime));
        }
        return list;
    }

    // ---- videos ----

    private Map<String, Object> videoJson(Store.Video v, Req r) {
        Store.User author = store.users.get(v.authorId);
        boolean liked = r.user != null && v.likedBy.contains(r.user.id);
        boolean followed = r.user != null && author.fans.contains(r.user.id);
        return map("id", v.id, "title", v.title, "description", v.description,
                "coverUrl", r.url(v.coverUrl), "videoUrl", r.url(v.videoUrl), "duration", v.duration,
                "playCount", v.playCount, "likeCount", v.likedBy.size(), "commentCount", store.commentCount(v.id),
                "shareCount", v.shareCount, "categoryCode", v.categoryCode,
                "categoryName", store.categoryName(v.categoryCode), "status", v.status, "createTime", v.createTime,
                "isLiked", liked, "liked", liked, "followed", followed, "authorId", author.id,
                "author", map("id", author.id, "nickname", author.nickname, "avatarUrl", r.url(author.avatarUrl),
                        "followed", followed));
    }

    private Object videoPage(List<Store.Video> all, Req r, int defaultSize) {
        List<Object> list = new ArrayList<>();
        for (Store.Video v : all) list.add(videoJson(v, r));
        return page(list, r, defaultSize);
    }

    /** One page (query page, pageSize) of the list, as {list, total, page, pageSize}. */
    private static Object page(List<Object> all, Req r, int defaultSize) {
        int page = Math.max(1, r.queryInt("page", 1));
        int size = Math.min(100, Math.max(1, r.queryInt("pageSize", defaultSize)));
        int from = Math.min(all.size(), (page - 1) * size);
        return map("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))), "total", all.size(),
                "page", page, "pageSize", size);
    }

    /** A video the caller may see: published, or the caller's own. */
    private Store.Video visibleVideo(Req r) {
        Store.Video v = store.videos.get(r.id(1));
        if (v == null || !"published".equals(v.status) && (r.user == null || r.user.id != v.authorId)) {
            throw notFound("视频不存在");
        }
        return v;
    }

    private Object feed(Req r) {
        List<Store.Video> list = store.feed(r.query.getOrDefault("categoryCode", "all").trim());
        return videoPage(list, r, 10);
    }

    private Object categories(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Category c : store.categories) list.add(map("name", c.name(), "code", c.code()));
        return list;
    }

    private Object likedVideos(Req r) {
        Store.User me = r.needUser();
        List<Store.Video> list = new ArrayList<>();
        for (long id : me.likedVideoIds) {
            Store.Video v = store.videos.get(id);
            if (v != null) list.add(v);
        }
        return videoPage(list, r, 30);
    }

    private Object like(Req r) {
        Store.User me = r.needUser();
        Store.Video v = visibleVideo(r);
        Boolean liked = r.bool("liked");
        store.like(me, v, liked != null ? liked : !v.likedBy.contains(me.id));
        return map("liked", v.likedBy.contains(me.id), "likeCount", v.likedBy.size());
    }

    private Map<String, Object> commentJson(Store.Comment c, Req r) {
        Store.User u = store.users.get(c.userId);
        return map("id", c.id, "videoId", c.videoId, "userId", u.id, "nickname", u.nickname,
                "avatarUrl", r.url(u.avatarUrl), "content", c.content, "createTime", c.createTime,
                "likeCount", c.likeCount);
    }

    private Object comments(Req r) {
        Store.Video v = visibleVideo(r);
        List<Object> all = new ArrayList<>();
        for (Store.Comment c : store.comments) {
            if (c.videoId == v.id) all.add(commentJson(c, r));
        }
        return page(all, r, 20);
    }

    private Object addComment(Req r) {
        Store.User me = r.needUser();
        Store.Video v = visibleVideo(r);
        String content = r.str("content").trim();
        if (content.isEmpty()) throw bad("请输入评论内容");
        if (content.length() > 200) throw bad("评论不能超过200字");
        return commentJson(store.addComment(me, v, content), r);
    }

    // ---- upload and publish ----

    private Object upload(Req r) {
        Store.User me = r.needUser();
        String bizType = r.query.getOrDefault("bizType", "");
        if (!BIZ_TYPES.contains(bizType)) throw bad("不支持的上传类型");
        String contentType = r.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !b.find()) {
            throw bad("请使用 multipart/form-data 上传");
        }
        Store.Upload file = filePart(r.body, b.group(1));
        if (file == null || file.bytes.length == 0) throw bad("请选择文件");
        String ext = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("[a-z0-9]{1,5}")) ext = Media.extensionOf(file.contentType);
        if (file.contentType.isEmpty() || "application/octet-stream".equals(file.contentType)) {
            file.contentType = Media.typeOf("x." + ext);
        }
        file.name = "up-" + store.newId() + "." + ext;
        file.bizType = bizType;
        file.userId = me.id;
        store.uploads.put(file.name, file);
        return r.base + "/media/" + file.name;
    }

    /** The part named "file" of a multipart body, or null. */
    private static Store.Upload filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return null;
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) return null;
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:.*?[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && "file".equals(name.group(1))) {
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?im)^content-type:\\s*([^;\\r\\n]+)").matcher(headers);
                Store.Upload upload = new Store.Upload();
                upload.fileName = fileName.find() ? fileName.group(1) : "";
                upload.contentType = type.find() ? type.group(1).trim().toLowerCase() : "";
                upload.bytes = Arrays.copyOfRange(body, headersEnd + 4, end);
                return upload;
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Object createVideo(Req r) {
        Store.User me = r.needUser();
        String title = r.str("title").trim();
        String description = r.str("description").trim();
        String categoryCode = r.str("categoryCode");
        Integer duration = r.integer("duration");
        if (title.isEmpty()) throw bad("请输入标题");
        if (title.length() > 30) throw bad("标题不能超过30个字");
        if (description.length() > 200) throw bad("简介不能超过200个字");
        if (store.categoryName(categoryCode).isEmpty()) throw bad("请选择分类");
        if (r.str("videoUrl").isEmpty()) throw bad("请上传视频");
        if (r.str("coverUrl").isEmpty()) throw bad("请上传封面");
        Store.Video v = new Store.Video();
        v.id = store.newVideoId();
        v.authorId = me.id;
        v.title = title;
        v.description = description;
        v.categoryCode = categoryCode;
        v.coverUrl = r.str("coverUrl");
        v.videoUrl = r.str("videoUrl");
        v.duration = duration == null ? 0 : Math.max(0, duration);
        v.status = "draft";
        v.createTime = Store.now();
        store.videos.put(v.id, v);
        return map("id", v.id, "status", v.status);
    }

    private Object submitVideo(Req r) {
        Store.User me = r.needUser();
        Store.Video v = store.videos.get(r.id(1));
        if (v == null) throw notFound("视频不存在");
        if (v.authorId != me.id) throw refuse(1003, "只能提交自己的作品");
        if ("draft".equals(v.status)) v.status = "pending";
        return map("id", v.id, "status", v.status);
    }

    // ---- comics ----

    /** The comic's chapters in reading order. */
    private List<Store.Chapter> chaptersOf(long comicId) {
        List<Store.Chapter> list = new ArrayList<>();
        for (Store.Chapter c : store.chapters.values()) {
            if (c.comicId == comicId) list.add(c);
        }
        list.sort((x, y) -> x.chapterNo - y.chapterNo);
        return list;
    }

    private Object comicsHome(Req r) {
        List<Object> banners = new ArrayList<>();
        List<Object> recent = new ArrayList<>();
        for (Store.Comic c : store.comics.values()) {
            if (banners.isEmpty()) banners.add(map("comicId", c.id, "title", c.title, "imageUrl", r.url(c.bannerUrl)));
            List<Store.Chapter> list = chaptersOf(c.id);
            recent.add(map("id", c.id, "title", c.title, "coverUrl", r.url(c.coverUrl), "latestChapterTitle",
                    list.isEmpty() ? "" : "更新至" + list.get(list.size() - 1).title, "author", c.author, "score", c.score));
        }
        return map("bannerList", banners, "recentUpdateList", recent);
    }

    private Object comic(Req r) {
        Store.Comic c = store.comics.get(r.id(1));
        if (c == null) throw notFound("漫画不存在");
        List<Store.Chapter> list = chaptersOf(c.id);
        return map("id", c.id, "title", c.title, "coverUrl", r.url(c.coverUrl), "author", c.author, "tags", c.tags,
                "score", c.score, "readCount", c.readCount, "statusText", c.statusText, "description", c.description,
                "latestChapterTitle", list.isEmpty() ? "" : list.get(list.size() - 1).title);
    }

    private Object chapters(Req r) {
        Store.Comic c = store.comics.get(r.id(1));
        if (c == null) throw notFound("漫画不存在");
        List<Object> list = new ArrayList<>();
        for (Store.Chapter ch : chaptersOf(c.id)) {
            list.add(map("id", ch.id, "chapterNo", ch.chapterNo, "title", ch.title, "isFree", ch.free,
                    "isUnlocked", r.user != null && store.isUnlocked(r.user.id, ch.id), "price", ch.price));
        }
        return list;
    }

    private Object chapter(Req r) {
        Store.Chapter ch = store.chapters.get(r.id(1));
        if (ch == null) throw notFound("章节不存在");
        Store.Comic comic = store.comics.get(ch.comicId);
        List<Store.Chapter> list = chaptersOf(ch.comicId);
        int index = list.indexOf(ch);
        Store.Chapter next = index + 1 < list.size() ? list.get(index + 1) : null;
        boolean unlocked = r.user != null && store.isUnlocked(r.user.id, ch.id);
        return map("chapterId", ch.id, "id", ch.id, "comicId", comic.id, "comicTitle", comic.title,
                "chapterTitle", ch.title, "title", ch.title, "chapterNo", ch.chapterNo,
                "longImageUrl", ch.free || unlocked ? r.url(ch.imageUrl) : "",
                "nextChapterId", next == null ? "" : String.valueOf(next.id),
                "isFree", ch.free, "isUnlocked", unlocked, "unlockCoin", ch.price, "price", ch.price);
    }

    private Object unlockChapter(Req r) {
        Store.User me = r.needUser();
        Store.Chapter ch = store.chapters.get(r.id(1));
        if (ch == null) throw notFound("章节不存在");
        if (!ch.free && !store.isUnlocked(me.id, ch.id)) {
            if (me.coinBalance < ch.price) throw refuse(1004, "金币不足，请先充值");
            me.coinBalance -= ch.price;
            store.unlocks.computeIfAbsent(me.id, k -> new java.util.LinkedHashSet<>()).add(ch.id);
        }
        return map("chapterId", ch.id, "isUnlocked", true, "coinBalance", me.coinBalance);
    }

    // ---- live ----

    private Store.LiveRoom roomById(long id) {
        Store.LiveRoom room = store.liveRooms.get(id);
        if (room == null) throw notFound("直播间不存在");
        return room;
    }

    private Object roomJson(Store.LiveRoom room, Req r) {
        Store.User anchor = store.users.get(room.anchorId);
        return map("id", room.id, "roomId", room.id, "anchorId", anchor.id, "anchorName", anchor.nickname,
                "anchorAvatarUrl", r.url(anchor.avatarUrl), "title", room.title, "coverUrl", r.url(room.coverUrl),
                "backgroundImageUrl", r.url(room.backgroundImageUrl), "status", room.status,
                "statusText", room.statusText, "notice", room.notice, "onlineCount", room.onlineCount,
                "followed", r.user != null && anchor.fans.contains(r.user.id));
    }

    private static int statusRank(String status) {
        return "online".equals(status) ? 0 : "offline".equals(status) ? 2 : 1;
    }

    private Object liveRooms(Req r) {
        List<Store.LiveRoom> rooms = new ArrayList<>(store.liveRooms.values());
        rooms.sort((a, b) -> statusRank(a.status) != statusRank(b.status)
                ? statusRank(a.status) - statusRank(b.status) : b.onlineCount - a.onlineCount);
        List<Object> list = new ArrayList<>();
        for (Store.LiveRoom room : rooms) list.add(roomJson(room, r));
        return list;
    }

    private static Map<String, Object> liveMessageJson(Store.LiveMessage m) {
        return map("id", m.id, "type", m.type, "userId", m.userId, "userName", m.userName, "content", m.content,
                "giftId", m.giftId, "giftName", m.giftName, "giftIcon", m.giftIcon, "giftCount", m.giftCount,
                "level", m.level, "createTime", m.createTime);
    }

    private Object liveMessages(Req r) {
        Store.LiveRoom room = roomById(r.id(1));
        List<Object> list = new ArrayList<>();
        for (Store.LiveMessage m : store.liveMessages) {
            if (m.roomId == room.id) list.add(liveMessageJson(m));
        }
        return list.size() > 50 ? new ArrayList<>(list.subList(list.size() - 50, list.size())) : list;
    }

    private Store.LiveRoom openRoom(Req r) {
        Store.LiveRoom room = roomById(r.id(1));
        if ("offline".equals(room.status)) throw refuse(1005, "直播已结束");
        return room;
    }

    private Object sendLiveChat(Req r) {
        Store.User me = r.needUser();
        Store.LiveRoom room = openRoom(r);
        String content = r.str("content").trim();
        if (content.isEmpty()) throw bad("请输入聊天内容");
        if (content.length() > 100) throw bad("聊天内容不能超过100字");
        return liveMessageJson(store.addLiveMessage(room.id, "chat", me.id, me.nickname, content, 1));
    }

    private Object sendGift(Req r) {
        Store.User me = r.needUser();
        Store.LiveRoom room = openRoom(r);
        String giftName = r.str("giftName").trim();
        Integer count = r.integer("giftCount");
        if (giftName.isEmpty()) throw bad("请选择礼物");
        if (count != null && (count < 1 || count > 9999)) throw bad("礼物数量不正确");
        Store.LiveMessage m = store.addLiveMessage(room.id, "gift", me.id, me.nickname, "送出 " + giftName, 1);
        m.giftId = r.str("giftId");
        m.giftName = giftName;
        m.giftIcon = r.str("giftIcon");
        m.giftCount = count == null ? 1 : count;
        return liveMessageJson(m);
    }

    // ---- wallet, anchor, teen mode ----

    private Object coinPackages(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.CoinPackage p : store.coinPackages.values()) list.add(map("id", p.id(), "coin", p.coin(), "price", p.price()));
        return list;
    }

    /** The billing service's stand-in: records an unpaid order; nothing here ever pays it or credits coins. */
    private Object recharge(Req r) {
        Store.User me = r.needUser();
        Integer packageId = r.integer("packageId");
        Store.CoinPackage p = packageId == null ? null : store.coinPackages.get(packageId);
        if (p == null) throw bad("请选择充值套餐");
        String channel = r.str("payChannel");
        if (!"alipay".equals(channel) && !"wechat".equals(channel)) throw bad("不支持的支付方式");
        Store.Order order = new Store.Order();
        order.id = store.newId();
        order.userId = me.id;
        order.packageId = p.id();
        order.coin = p.coin();
        order.price = p.price();
        order.payChannel = channel;
        order.remark = r.str("remark");
        order.createTime = Store.now();
        store.orders.put(order.id, order);
        System.out.println("[billing] order " + order.id + " user " + me.id + " " + order.price + " yuan via " + channel + ": unpaid");
        return map("orderId", order.id, "packageId", order.packageId, "coin", order.coin, "price", order.price, "payChannel", channel,
                "paid", false, "status", "unpaid");
    }

    private Object anchorApply(Req r) {
        Store.User me = r.needUser();
        Store.AnchorApplication a = new Store.AnchorApplication();
        a.realName = r.str("realName").trim();
        a.mobile = r.str("mobile").trim();
        a.idCardNo = r.str("idCardNo").trim();
        a.talentType = r.str("talentType");
        a.city = r.str("city");
        a.description = r.str("description");
        a.portfolioUrl = r.str("portfolioUrl");
        a.idCardFrontUrl = r.str("idCardFrontUrl");
        a.idCardBackUrl = r.str("idCardBackUrl");
        a.idCardHandheldUrl = r.str("idCardHandheldUrl");
        if (a.realName.isEmpty()) throw bad("请输入真实姓名");
        if (!MOBILE.matcher(a.mobile).matches()) throw bad("手机号格式不正确");
        if (!ID_CARD.matcher(a.idCardNo).matches()) throw bad("身份证号格式不正确");
        if (a.talentType.isEmpty()) throw bad("请选择擅长类型");
        if (a.portfolioUrl.isEmpty() || a.idCardFrontUrl.isEmpty() || a.idCardBackUrl.isEmpty()
                || a.idCardHandheldUrl.isEmpty()) {
            throw bad("请上传图片");
        }
        a.id = store.newId();
        a.userId = me.id;
        a.status = "pending";
        a.createTime = Store.now();
        store.anchorApplications.add(a);
        return map("id", a.id, "status", a.status);
    }

    private Object teenMode(Req r) {
        Boolean enabled = r.bool("enabled");
        if (enabled == null) throw bad("缺少参数 enabled");
        store.teenMode.put(r.user == null ? 0L : r.user.id, enabled);
        return map("enabled", enabled);
    }
}
