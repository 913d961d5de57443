// Replacement for the app's REST server and its object store, which can't be had here: every path
// of ApiService that the app calls, the OSS bucket the upload key points at, and the files (line-art
// pictures, banners, music) the replies name. State lives in memory; every reply is computed from
// it and the request. Run on its own: java ... server.StubServer [port] (default 18080).
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {
    public static final int PAGE_SIZE = 6;
    public static final String BUCKET = "works";
    /**
     * The scheme and host of WorkActivity's link in the app's manifest.
     */
    public static final String WORK_LINK = "evvania://work?pId=";

    public final HttpServer http;
    public final String base;
    public final Gson gson = new Gson();
    public final Random random = new Random();

    /**
     * The last code sent to each phone, where a test in the same JVM can read it.
     */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, String> resetTickets = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> tokens = new HashMap<>();
    public final List<Map<String, Object>> categories = new ArrayList<>();
    public final Map<String, PictureDef> pictures = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String[]> feedbacks = new ArrayList<>();
    public int lastId = 0;

    public static class User {
        public String uId;
        public String mobile;
        public String password;
        public String nickname;
        public String sex = "0";
        public String photo;
        public String birthday;
        public String addTime;
        public final Map<String, Map<String, Object>> bindings = new LinkedHashMap<>();
        public final Map<String, Work> works = new LinkedHashMap<>();
        public final Set<String> hintsUsed = new LinkedHashSet<>();
    }

    public static class PictureDef {
        public String pId;
        public String cId;
        public String title;
        public String shareId;
        public String png;
        /**
         * Per step: its colour and the centre points of its regions.
         */
        public final List<String> colors = new ArrayList<>();
        public final List<List<int[]>> regions = new ArrayList<>();
    }

    public static class Work {
        public String puId;
        public String png;
        public String editTime;
        public final Set<String> done = new LinkedHashSet<>();
    }

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        content();
        http.createContext("/", this::handle);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("[stub server] listening on " + server.base);
    }

    // ---- content ----

    /**
     * Three categories; the first has two pages of pictures. Each picture is a grid of white cells
     * in black lines; its steps colour alternate cells.
     */
    public void content() {
        String[][] cats = {{"c1", "动物"}, {"c2", "花卉"}, {"c3", "风景"}};
        int[] counts = {PAGE_SIZE + 2, 2, 1};
        String[] palette = {"#E53935", "#1E88E5", "#43A047", "#FDD835"};
        int n = 0;
        for (int c = 0; c < cats.length; c++) {
            categories.add(map("cId", cats[c][0], "cName", cats[c][1], "cImage", ""));
            for (int i = 0; i < counts[c]; i++) {
                n++;
                PictureDef p = new PictureDef();
                p.pId = "p" + n;
                p.cId = cats[c][0];
                p.title = cats[c][1] + n;
                p.shareId = "s" + n;
                p.png = base + "/files/" + p.pId + ".png";
                int cols = 2 + n % 2;
                int rows = 2;
                int stepCount = 2 + n % 2;
                for (int s = 0; s < stepCount; s++) {
                    p.colors.add(palette[(n + s) % palette.length]);
                    p.regions.add(new ArrayList<>());
                }
                int cell = 80;
                for (int r = 0; r < rows; r++) {
                    for (int k = 0; k < cols; k++) {
                        int index = r * cols + k;
                        p.regions.get(index % stepCount).add(new int[]{k * cell + cell / 2, r * cell + cell / 2});
                    }
                }
                files.put(p.pId + ".png", lineArt(cols * cell, rows * cell, cell));
                pictures.put(p.pId, p);
            }
        }
        files.put("banner1.png", png(320, 150, 0xFF7E57C2));
        files.put("banner2.png", png(320, 150, 0xFF26A69A));
        files.put("avatar.png", png(64, 64, 0xFF8D6E63));
        files.put("music1.wav", tone(440));
        files.put("music2.wav", tone(660));
    }

    /**
     * White cells of the given size with 2-pixel black lines between them and round the border.
     */
    public static byte[] lineArt(int width, int height, int cell) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean line = x % cell < 2 || x % cell >= cell - 2 || y % cell < 2 || y % cell >= cell - 2;
                argb[y * width + x] = line ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return encodePng(width, height, argb);
    }

    public static byte[] png(int width, int height, int color) {
        int[] argb = new int[width * height];
        java.util.Arrays.fill(argb, color);
        return encodePng(width, height, argb);
    }

    public static byte[] encodePng(int width, int height, int[] argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                raw.write(p >> 16 & 0xFF);
                raw.write(p >> 8 & 0xFF);
                raw.write(p & 0xFF);
                raw.write(p >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    public static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    public static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Half a second of a sine tone as 8 kHz 8-bit mono WAV.
     */
    public static byte[] tone(int hz) {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(out, 16);
        writeIntLE(out, 1 | 1 << 16);
        writeIntLE(out, 8000);
        writeIntLE(out, 8000);
        writeIntLE(out, 1 | 8 << 16);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return out.toByteArray();
    }

    public static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 24);
    }

    // ---- HTTP ----

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") || path.startsWith("/" + BUCKET + "/")) {
                serveFile(exchange, path, body);
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            Object reply;
            synchronized (this) {
                reply = api(path.substring(1), form);
            }
            byte[] json = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            send(exchange, 200, json);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * GET /files/<name> and GET or PUT /works/<key> (the object store, path-style as the OSS SDK
     * sends it to an IP endpoint).
     */
    public void serveFile(HttpExchange exchange, String path, byte[] body) throws IOException {
        String name = path.startsWith("/files/") ? path.substring(7) : path.substring(1);
        // A PUT is stored without any check of the request's signature or credentials, unlike OSS,
        // which refuses a badly signed upload with 403.
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(name, body);
            // The ETag is the hex of Arrays.hashCode over the body, unlike OSS, which gives the
            // MD5 of the body for a plain PUT.
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
            send(exchange, 200, new byte[0]);
            return;
        }
        byte[] data = files.get(name);
        if (data == null) {
            // A missing object gets an empty 404, whereas OSS sends an XML error body with its
            // 404.
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "image/png");
        send(exchange, 200, data);
    }

    public static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static Map<String, Object> ok(Object data) {
        return map("code", 1, "message", "ok", "data", data);
    }

    public static Map<String, Object> refuse(String message) {
        return map("code", 0, "message", message, "data", null);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---- the API ----

    public Object api(String path, Map<String, String> f) {
        User user = tokens.get(f.getOrDefault("token", ""));
        switch (path) {
            case "index/home":
                List<Object> banner = new ArrayList<>();
                banner.add(map("rId", 1, "rImage", base + "/files/banner1.png", "rUrl", WORK_LINK + "p3"));
                banner.add(map("rId", 2, "rImage", base + "/files/banner2.png", "rUrl", ""));
                return ok(map("banner", banner, "categories", categories));
            case "index/pictureList":
                List<Object> inCategory = new ArrayList<>();
                for (PictureDef p : pictures.values()) {
                    if (p.cId.equals(f.get("cId"))) {
                        inCategory.add(picture(p, user));
                    }
                }
                return ok(map("list", page(inCategory, f), "query", map("cId", f.get("cId"), "page", pageNumber(f))));
            case "picture/detail":
                return detail(pictures.get(f.get("pId")), user);
            case "picture/music":
                return ok(List.of(map("mId", "m1", "mName", "A", "mUrl", base + "/files/music1.wav"),
                        map("mId", "m2", "mName", "E", "mUrl", base + "/files/music2.wav")));
            case "picture/shareInfo":
                for (PictureDef p : pictures.values()) {
                    if (p.shareId.equals(f.get("pShareId"))) {
                        return ok(map("title", p.title, "content", "我涂好了《" + p.title + "》，一起来涂色吧",
                                "url", base + "/share/" + p.shareId + "?puId=" + f.getOrDefault("puId", "")));
                    }
                }
                return refuse("作品不存在");
            case "user/code":
                return sendCode(f.get("mobile"));
            case "user/smsLogin":
                return smsLogin(f.get("mobile"), f.get("code"));
            case "user/login":
                for (User u : users.values()) {
                    if (u.mobile != null && u.mobile.equals(f.get("mobile")) && u.password != null && u.password.equals(f.get("pwd"))) {
                        return ok(info(u, signIn(u)));
                    }
                }
                return refuse("手机号或密码错误");
            case "user/joint":
                return joint(f);
            case "user/capture":
                for (Map.Entry<String, String> sent : codes.entrySet()) {
                    if (sent.getValue().equals(f.get("code"))) {
                        String tk = UUID.randomUUID().toString();
                        resetTickets.put(tk, sent.getKey());
                        codes.remove(sent.getKey());
                        return ok(map("tk", tk));
                    }
                }
                return refuse("验证码错误");
            case "user/codeResetPwd":
                String phone = resetTickets.remove(f.getOrDefault("tk", ""));
                User owner = phone == null ? null : byMobile(phone);
                if (owner == null) {
                    return refuse("请重新验证手机号");
                }
                owner.password = f.get("pwd");
                return ok(null);
            case "config/keys":
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                return ok(map("AccessKeyId", "STS." + UUID.randomUUID(), "AccessKeySecret", UUID.randomUUID().toString(),
                        "SecurityToken", UUID.randomUUID().toString(),
                        "Expiration", utc.format(new Date(System.currentTimeMillis() + 3600 * 1000L)),
                        "endPoint", base, "bucket", BUCKET, "bucketUrl", base + "/" + BUCKET + "/"));
            case "user/feedback":
                if (f.getOrDefault("content", "").trim().isEmpty()) {
                    return refuse("请填写您的意见");
                }
                feedbacks.add(new String[]{f.get("content"), f.get("contact"), user == null ? null : user.uId});
                return ok(null);
            default:
                // The lists of my works reload on every sign-out: without a token at all they are
                // empty rather than refused, or each 3040 would sign out and reload again.
                if (user == null && (path.equals("picture/doing") || path.equals("picture/finish"))
                        && f.getOrDefault("token", "").isEmpty()) {
                    return ok(map("list", new ArrayList<>(), "total", map("doing", 0, "finish", 0)));
                }
                if (user == null) {
                    return map("code", 3040, "message", "请重新登录", "data", null);
                }
                return userApi(path, f, user);
        }
    }

    /**
     * The paths that need a signed-in user.
     */
    public Object userApi(String path, Map<String, String> f, User user) {
        switch (path) {
            case "user/logout":
                tokens.values().remove(user);
                return ok(null);
            case "user/detail":
                Map<String, Object> list = new LinkedHashMap<>();
                for (Map.Entry<String, Map<String, Object>> b : user.bindings.entrySet()) {
                    list.put(b.getKey(), b.getValue());
                }
                return ok(map("info", info(user, null), "list", list));
            case "user/update":
                user.sex = f.get("uSex");
                user.nickname = f.get("uNickname");
                user.birthday = f.get("uBirthday");
                user.photo = f.get("uPhoto");
                return ok(info(user, null));
            case "user/changePwd":
                if (user.password != null && !user.password.equals(f.get("oldPwd"))) {
                    return refuse("原密码错误");
                }
                user.password = f.get("newPwd");
                return ok(null);
            case "user/setMobile":
                for (Map.Entry<String, String> sent : codes.entrySet()) {
                    if (sent.getValue().equals(f.get("code"))) {
                        return setMobile(user, sent.getKey());
                    }
                }
                return refuse("验证码错误");
            case "user/changeMobile":
                if (!f.getOrDefault("code", "").equals(codes.get(f.getOrDefault("mobile", "")))) {
                    return refuse("验证码错误");
                }
                return setMobile(user, f.get("mobile"));
            case "user/binding":
                for (User u : users.values()) {
                    Map<String, Object> b = u.bindings.get(f.get("platform"));
                    if (u != user && b != null && b.get("id").equals(f.get("openid"))) {
                        return refuse("该账号已绑定其他用户");
                    }
                }
                bind(user, f);
                return ok(null);
            case "user/getAlert":
            case "user/doAlert":
                String pId = f.get("pId");
                boolean unused = !user.hintsUsed.contains(pId);
                if (path.equals("user/doAlert")) {
                    if (!unused) {
                        return refuse("没有可用的提示了");
                    }
                    user.hintsUsed.add(pId);
                    unused = false;
                }
                return ok(map("alert", unused ? 1 : 0, "pId", pId, "uId", user.uId));
            case "picture/draw":
                return draw(user, f);
            case "picture/doing":
            case "picture/finish":
                List<Object> doing = new ArrayList<>();
                List<Object> finished = new ArrayList<>();
                for (String id : user.works.keySet()) {
                    Map<String, Object> p = picture(pictures.get(id), user);
                    ((int) p.get("puStatus") == 2 ? finished : doing).add(p);
                }
                return ok(map("list", page(path.equals("picture/doing") ? doing : finished, f),
                        "total", map("doing", doing.size(), "finish", finished.size())));
            case "picture/reset":
            case "picture/delete":
                for (Map.Entry<String, Work> w : user.works.entrySet()) {
                    if (w.getValue().puId.equals(f.get("puId"))) {
                        PictureDef p = pictures.get(w.getKey());
                        if (path.equals("picture/delete")) {
                            user.works.remove(p.pId);
                            return ok(map("puId", "", "pId", p.pId, "pPngInit", p.png));
                        }
                        w.getValue().done.clear();
                        w.getValue().png = p.png;
                        return ok(map("pId", p.pId, "puId", w.getValue().puId, "pPngInit", p.png));
                    }
                }
                return refuse("作品不存在");
            default:
                return refuse("未知的接口 " + path);
        }
    }

    public Object sendCode(String mobile) {
        if (mobile == null || !mobile.matches("\\d{11}")) {
            return refuse("请输入正确的手机号码");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("[stub server] code for " + mobile + ": " + code);
        return ok(null);
    }

    public Object smsLogin(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) {
            return refuse("验证码错误");
        }
        codes.remove(mobile);
        User user = byMobile(mobile);
        if (user == null) {
            user = newUser();
            user.mobile = mobile;
        }
        return ok(info(user, signIn(user)));
    }

    public Object joint(Map<String, String> f) {
        for (User u : users.values()) {
            Map<String, Object> b = u.bindings.get(f.get("platform"));
            if (b != null && b.get("id").equals(f.get("openid"))) {
                return ok(info(u, signIn(u)));
            }
        }
        if (f.getOrDefault("platform", "").isEmpty() || f.getOrDefault("openid", "").isEmpty()) {
            return refuse("授权信息不完整");
        }
        User user = newUser();
        user.nickname = f.get("nickname");
        user.photo = f.get("icon");
        user.sex = f.get("gender");
        bind(user, f);
        return ok(info(user, signIn(user)));
    }

    public Object setMobile(User user, String mobile) {
        User other = byMobile(mobile);
        if (other != null && other != user) {
            return refuse("该手机号已被使用");
        }
        user.mobile = mobile;
        codes.remove(mobile);
        return ok(null);
    }

    public void bind(User user, Map<String, String> f) {
        user.bindings.put(f.get("platform"), map("id", f.get("openid"), "nickname", f.get("nickname"), "icon", f.get("icon"),
                "gender", f.get("gender"), "birthday", f.get("birthday"), "bindingTime", now()));
    }

    public User newUser() {
        User user = new User();
        user.uId = "u" + ++lastId;
        user.addTime = now();
        users.put(user.uId, user);
        return user;
    }

    public User byMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    public String signIn(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /**
     * uPassword only tells whether one is set.
     */
    public Map<String, Object> info(User u, String token) {
        return map("uId", u.uId, "uMobile", u.mobile, "uPassword", u.password == null ? null : "1", "uNickname", u.nickname,
                "uSex", u.sex, "uPhoto", u.photo, "uToken", token, "uBirthday", u.birthday, "uAddTime", u.addTime);
    }

    public static int pageNumber(Map<String, String> f) {
        try {
            return Math.max(1, Integer.parseInt(f.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static List<Object> page(List<Object> all, Map<String, String> f) {
        int from = Math.min(all.size(), (pageNumber(f) - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    public static int regionCount(PictureDef p) {
        int total = 0;
        for (List<int[]> step : p.regions) {
            total += step.size();
        }
        return total;
    }

    /**
     * A picture as the lists show it: with the user's work, its image, progress and status
     * (0 none, 1 in progress, 2 finished).
     */
    public Map<String, Object> picture(PictureDef p, User user) {
        Work work = user == null ? null : user.works.get(p.pId);
        int progress = work == null ? 0 : work.done.size() * 100 / regionCount(p);
        int status = work == null ? 0 : progress == 100 ? 2 : 1;
        return map("pId", p.pId, "pShareId", p.shareId, "pViews", 0, "pTitle", p.title, "puStatus", status,
                "puId", work == null ? "" : work.puId, "pPng", work == null ? p.png : work.png, "pInitPng", p.png,
                "progress", String.valueOf(progress), "pSteps", String.valueOf(p.regions.size()),
                "puEditTime", work == null ? "" : work.editTime);
    }

    public Object detail(PictureDef p, User user) {
        if (p == null) {
            return refuse("图片不存在");
        }
        Work work = user == null ? null : user.works.get(p.pId);
        // WorkActivity colours only pictures with undone regions: a finished work is answered as
        // a new start, with the same puId and every region undone.
        boolean again = work != null && work.done.size() == regionCount(p);
        Map<String, Object> picture = picture(p, user);
        if (again) {
            picture.putAll(map("progress", "0", "puStatus", 1, "pPng", p.png));
        }
        List<Object> steps = new ArrayList<>();
        for (int s = 0; s < p.regions.size(); s++) {
            List<Object> ids = new ArrayList<>();
            int done = 0;
            for (int r = 0; r < p.regions.get(s).size(); r++) {
                String ppId = p.pId + "-" + (s + 1) + "-" + (r + 1);
                int[] point = p.regions.get(s).get(r);
                boolean isDone = work != null && !again && work.done.contains(ppId);
                done += isDone ? 1 : 0;
                ids.add(map("ppId", ppId, "status", isDone ? 1 : 0, "dX", String.valueOf(point[0]), "dY", String.valueOf(point[1]),
                        "point", List.of(String.valueOf(point[0]), String.valueOf(point[1]))));
            }
            steps.add(map("psId", p.pId + "-" + (s + 1), "sNo", String.valueOf(s + 1), "color", p.colors.get(s),
                    "progress", String.valueOf(done * 100 / ids.size()), "ids", ids, "ok", done == ids.size()));
        }
        return ok(map("picture", picture, "steps", steps));
    }

    /**
     * ppData is "ppId,seconds;..."; the ids named are marked done and puPng becomes the work's image.
     */
    public Object draw(User user, Map<String, String> f) {
        PictureDef p = pictures.get(f.get("pId"));
        if (p == null) {
            return refuse("图片不存在");
        }
        Work work = user.works.get(p.pId);
        if (work == null) {
            work = new Work();
            work.puId = "w" + ++lastId;
            user.works.put(p.pId, work);
        } else if (work.done.size() == regionCount(p)) {
            // a finished work coloured again starts over
            work.done.clear();
        }
        for (String entry : f.getOrDefault("ppData", "").split(";")) {
            String[] ppId = entry.split(",")[0].split("-");
            // p<n>-<step>-<region>, both counted from 1
            if (ppId.length == 3 && ppId[0].equals(p.pId) && ppId[1].matches("\\d+") && ppId[2].matches("\\d+")) {
                int step = Integer.parseInt(ppId[1]);
                if (step >= 1 && step <= p.regions.size() && Integer.parseInt(ppId[2]) >= 1
                        && Integer.parseInt(ppId[2]) <= p.regions.get(step - 1).size()) {
                    work.done.add(String.join("-", ppId));
                }
            }
        }
        work.png = f.get("puPng");
        work.editTime = now();
        return ok(map("puId", work.puId, "puStatus", picture(p, user).get("puStatus"), "puEditTime", work.editTime));
    }
}
