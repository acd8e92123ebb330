// Replacement for the app's backend (the index.php API), which can't be had: a small HTTP server with its own state.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The app's backend: answers every {@code t=} request of the app at /evvito/index.php and serves
 * uploaded head images, thumbnails and the two OAD firmware images at /evvito/uploads/NAME.
 * Seeded from seed.json (class path resource backend/seed.json, else stubs/backend/seed.json).
 *
 * Use: {@code Backend b = Backend.start(0); AppContext.url = b.url(); ... b.stop();}
 * Run alone: {@code java -cp <classes>:<gson.jar> backend.Backend 8080}.
 *
 * State a test can read (and change) directly:
 *   users      - accounts by user name (phone or e-mail; WeChat accounts "wx_" + openid), password md5 hex
 *   lastCode(userName) - the last verification code getCode "sent" to that user name
 *   parks, matches, roadBooks, firmware
 *   friends    - Friend{user_id, friend_id, status}: status "0" = user_id asked friend_id, "1" = friends
 *   uploads    - served files by name (head images, thumbnails, firmware_A.bin / firmware_B.bin)
 */
public class Backend {

    public static class User {
        public String id, username, password = "", nickname = "", headimg = "", sex = "1", age = "0",
                year = "", month = "", weight = "0", height = "0", province = "", city = "", address = "",
                tel = "", qq = "", yy = "", mileage = "0", medal = "0", rideyuan = "0", grade = "1",
                medal_rank = "0", role = "0", status = "1", score = "0", gamer_clothes = "0",
                weixin_openid = "", update_time = "", create_time = "";
    }

    public static class Park {
        public String id, name, mapthumb = "", total_mileage = "0", android_map_filename = "",
                start_time = "", game_state = "1", match_loop = "1", match_creator = "0", match_type = "0";
    }

    public static class Match {
        public String id, name, park_id, match_creator, start_time = "", game_state = "0", match_loop = "1",
                start_model = "0", match_miles = "0", match_property = "0", match_type = "1";
    }

    public static class Friend {
        public String user_id, friend_id, status = "0";
    }

    public static class RoadBook {
        public String id, name, image = "", url = "";
    }

    public static class Firmware {
        public String id, version_no, create_time, firmware_url_a, firmware_url_b;
    }

    static class Seed {
        List<User> users = new ArrayList<User>();
        List<Park> parks = new ArrayList<Park>();
        List<Match> matches = new ArrayList<Match>();
        List<Friend> friends = new ArrayList<Friend>();
        List<RoadBook> roadBooks = new ArrayList<RoadBook>();
        Firmware firmware;
    }

    static final int OAD_IMAGE_SIZE = 4096;

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final List<Park> parks = new ArrayList<Park>();
    public final List<Match> matches = new ArrayList<Match>();
    public final List<Friend> friends = new ArrayList<Friend>();
    public final List<RoadBook> roadBooks = new ArrayList<RoadBook>();
    public Firmware firmware;
    public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Integer> calls = new HashMap<String, Integer>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private HttpServer server;
    private String base;
    private int nextId = 100;

    public static Backend start(int port) {
        try {
            Backend b = new Backend();
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            b.base = "http://127.0.0.1:" + b.server.getAddress().getPort();
            b.load();
            b.server.createContext("/evvito/index.php", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    b.api(ex);
                }
            });
            b.server.createContext("/evvito/uploads/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    b.file(ex);
                }
            });
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return base + "/evvito/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String userName) {
        return codes.get(userName);
    }

    /** How many requests with this t the server has answered. */
    public synchronized int calls(String t) {
        return calls.getOrDefault(t, 0);
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend running at " + b.url());
        for (User u : b.users.values()) {
            System.out.println("account " + u.username + " (id " + u.id + ", nickname " + u.nickname + ")");
        }
    }

    // ---- seed ----

    private void load() throws IOException {
        String text;
        InputStream in = Backend.class.getResourceAsStream("/backend/seed.json");
        if (in != null) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
        } else {
            text = new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), StandardCharsets.UTF_8);
        }
        text = text.replace("{base}", base);
        Seed seed = gson.fromJson(text, Seed.class);
        for (User u : seed.users) {
            users.put(u.username, u);
        }
        parks.addAll(seed.parks);
        matches.addAll(seed.matches);
        friends.addAll(seed.friends);
        roadBooks.addAll(seed.roadBooks);
        firmware = seed.firmware;
        firmware.firmware_url_a = base + "/evvito/uploads/firmware_A.bin";
        firmware.firmware_url_b = base + "/evvito/uploads/firmware_B.bin";
        int version = Integer.parseInt(firmware.version_no);
        uploads.put("firmware_A.bin", oadImage(version, 0));
        uploads.put("firmware_B.bin", oadImage(version, 1));
        // every image and road-book file the seed names gets a small generated file
        Matcher m = Pattern.compile(Pattern.quote(base) + "/evvito/uploads/([\\w.-]+)").matcher(text);
        while (m.find()) {
            String name = m.group(1);
            if (name.endsWith(".png")) {
                uploads.put(name, png(name));
            } else if (name.endsWith(".gpx")) {
                uploads.put(name, ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + name
                        + "</name></trk></gpx>").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** OAD image: bytes 4-5 ver (version << 1 | bank), 6-7 len in 4-byte words, 8-11 uid, then body. */
    static byte[] oadImage(int version, int bank) {
        byte[] img = new byte[OAD_IMAGE_SIZE];
        for (int i = 16; i < img.length; i++) {
            img[i] = (byte) (i * 7 + bank);
        }
        int ver = (version << 1) | bank;
        int len = OAD_IMAGE_SIZE / 4;
        img[2] = (byte) 0xFF;
        img[3] = (byte) 0xFF;
        img[4] = (byte) ver;
        img[5] = (byte) (ver >> 8);
        img[6] = (byte) len;
        img[7] = (byte) (len >> 8);
        img[8] = img[9] = img[10] = img[11] = 'E';
        int crc = 0;
        for (int i = 4; i < img.length; i++) {
            crc ^= (img[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        img[0] = (byte) crc;
        img[1] = (byte) (crc >> 8);
        return img;
    }

    /** A small one-colour PNG (8x8, colour from the name). */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw.toByteArray());
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        d.write(head);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- http ----

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/evvito/uploads/".length());
        byte[] data;
        synchronized (this) {
            data = uploads.get(name);
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".gpx") ? "application/gpx+xml" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, p, files);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), p);
        }
        JsonObject reply;
        synchronized (this) {
            reply = dispatch(p, files);
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void parseUrlEncoded(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf(delim, start);
            if (next < 0) {
                break;
            }
            String part = text.substring(start, next);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (nm.find()) {
                    byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                    if (head.contains("filename=")) {
                        files.put(nm.group(1), bytes);
                    } else {
                        p.put(nm.group(1), new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    // ---- api ----

    private JsonObject dispatch(Map<String, String> p, Map<String, byte[]> files) {
        String t = p.get("t") == null ? "" : p.get("t");
        calls.merge(t, 1, Integer::sum);
        if (t.equals("login")) {
            User u = users.get(str(p, "user_name"));
            if (u == null) {
                return fail("用户不存在");
            }
            if (!u.password.equals(str(p, "user_passwd"))) {
                return fail("密码错误");
            }
            return ok("登录成功", userJson(u));
        } else if (t.equals("weixinLogin")) {
            User u = byOpenid(str(p, "weixin_openid"));
            return u == null ? fail("微信账号未绑定") : ok("登录成功", userJson(u));
        } else if (t.equals("bindWx")) {
            String openid = str(p, "weixin_openid");
            if (openid.isEmpty()) {
                return fail("缺少微信账号");
            }
            User u = byOpenid(openid);
            if (u == null) {
                u = newUser("wx_" + openid);
                u.weixin_openid = openid;
            }
            if (p.containsKey("headPath")) {
                u.headimg = p.get("headPath");
            }
            if (p.containsKey("nickname")) {
                u.nickname = p.get("nickname");
            }
            u.sex = str(p, "sex").isEmpty() ? u.sex : p.get("sex");
            u.gamer_clothes = str(p, "gamer_clothes").isEmpty() ? u.gamer_clothes : p.get("gamer_clothes");
            u.update_time = now();
            return ok("绑定成功", userJson(u));
        } else if (t.equals("getCode")) {
            String name = str(p, "user_name");
            if (name.isEmpty()) {
                return fail("请输入账号");
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(name, code);
            System.out.println("code for " + name + ": " + code);
            return ok("验证码已发送", null);
        } else if (t.equals("register")) {
            String name = str(p, "user_name");
            if (users.containsKey(name)) {
                return fail("账号已注册");
            }
            if (name.isEmpty() || !str(p, "code").equals(codes.get(name))) {
                return fail("验证码错误");
            }
            User u = newUser(name);
            u.password = str(p, "user_passwd");
            u.nickname = str(p, "nickname");
            u.sex = str(p, "sex").isEmpty() ? u.sex : p.get("sex");
            u.gamer_clothes = str(p, "gamer_clothes").isEmpty() ? u.gamer_clothes : p.get("gamer_clothes");
            if (!str(p, "register_type").equals("email")) {
                u.tel = name;
            }
            if (files.containsKey("headimg")) {
                u.headimg = store(u, files.get("headimg"));
            }
            codes.remove(name);
            return ok("注册成功", userJson(u));
        } else if (t.equals("findMyPasswd")) {
            String name = str(p, "phone");
            User u = users.get(name);
            if (name.isEmpty() || !str(p, "code").equals(codes.get(name))) {
                return fail("验证码错误");
            }
            if (u == null) {
                return fail("用户不存在");
            }
            u.password = str(p, "passwd");
            u.update_time = now();
            codes.remove(name);
            return ok("密码已重置", null);
        } else if (t.equals("modifyPasswd")) {
            User u = byId(str(p, "user_id"));
            if (u == null) {
                return fail("用户不存在");
            }
            if (!u.password.equals(str(p, "old_passwd"))) {
                return fail("原密码错误");
            }
            u.password = str(p, "new_passwd");
            u.update_time = now();
            return ok("修改成功", userJson(u));
        } else if (t.equals("update")) {
            User u = byId(str(p, "user_id"));
            if (u == null) {
                return fail("用户不存在");
            }
            if (p.containsKey("nickname")) {
                u.nickname = p.get("nickname");
            }
            u.gamer_clothes = str(p, "gamer_clothes").isEmpty() ? u.gamer_clothes : p.get("gamer_clothes");
            if (files.containsKey("headimg")) {
                u.headimg = store(u, files.get("headimg"));
            }
            u.update_time = now();
            return ok("修改成功", userJson(u));
        } else if (t.equals("getfirmware")) {
            return ok("", gson.toJsonTree(firmware));
        } else if (t.equals("getFriends")) {
            String id = str(p, "user_id");
            if (byId(id) == null) {
                return fail("用户不存在");
            }
            JsonArray want = new JsonArray();
            JsonArray mine = new JsonArray();
            for (Friend f : friends) {
                if (f.status.equals("0") && f.friend_id.equals(id)) {
                    want.add(friendJson(byId(f.user_id)));
                } else if (f.status.equals("1") && (f.user_id.equals(id) || f.friend_id.equals(id))) {
                    mine.add(friendJson(byId(f.user_id.equals(id) ? f.friend_id : f.user_id)));
                }
            }
            // a section with no one in it is left out of the reply
            JsonObject data = new JsonObject();
            if (want.size() > 0) {
                data.add("want2befriend", want);
            }
            if (mine.size() > 0) {
                data.add("friends", mine);
            }
            return ok("", data);
        } else if (t.equals("addFriend")) {
            User me = byId(str(p, "user_id"));
            User other = users.get(str(p, "user_name"));
            if (me == null || other == null) {
                return fail("用户不存在");
            }
            if (me == other) {
                return fail("不能添加自己为好友");
            }
            for (Friend f : friends) {
                if ((f.user_id.equals(me.id) && f.friend_id.equals(other.id))
                        || (f.user_id.equals(other.id) && f.friend_id.equals(me.id))) {
                    return fail(f.status.equals("1") ? "已经是好友" : "已发送过好友申请");
                }
            }
            Friend f = new Friend();
            f.user_id = me.id;
            f.friend_id = other.id;
            friends.add(f);
            return ok("好友申请已发送", null);
        } else if (t.equals("getParks")) {
            return ok("", gson.toJsonTree(parks));
        } else if (t.equals("getMatchs")) {
            JsonArray data = new JsonArray();
            for (Match m : matches) {
                data.add(matchJson(m));
            }
            return ok("", data);
        } else if (t.equals("createMatch")) {
            User u = byId(str(p, "user_id"));
            Park park = null;
            for (Park k : parks) {
                if (k.id.equals(str(p, "park_id"))) {
                    park = k;
                }
            }
            if (u == null || park == null || str(p, "name").trim().isEmpty()) {
                return fail("比赛信息不完整");
            }
            Match m = new Match();
            m.id = String.valueOf(nextId++);
            m.name = p.get("name").trim();
            m.park_id = park.id;
            m.match_creator = u.id;
            m.match_loop = str(p, "match_loop").isEmpty() ? "1" : p.get("match_loop");
            m.start_model = str(p, "start_model").isEmpty() ? "0" : p.get("start_model");
            m.start_time = str(p, "start_time");
            m.match_property = str(p, "match_property").isEmpty() ? "0" : p.get("match_property");
            try {
                int laps = Math.max(1, Integer.parseInt(m.match_loop));
                m.match_miles = String.valueOf(Math.round(Double.parseDouble(park.total_mileage) * 1000 * laps));
            } catch (NumberFormatException e) {
                return fail("圈数格式错误");
            }
            matches.add(m);
            return ok("创建成功", matchJson(m));
        } else if (t.equals("delMatch")) {
            for (Match m : matches) {
                if (m.id.equals(str(p, "match_id"))) {
                    matches.remove(m);
                    return ok("删除成功", null);
                }
            }
            return fail("比赛不存在");
        } else if (t.equals("getLushu")) {
            return ok("", gson.toJsonTree(roadBooks));
        }
        return fail("未知请求: " + t);
    }

    private static String str(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private User newUser(String name) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.username = name;
        u.create_time = u.update_time = now();
        users.put(name, u);
        return u;
    }

    private User byId(String id) {
        for (User u : users.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private User byOpenid(String openid) {
        for (User u : users.values()) {
            if (!openid.isEmpty() && openid.equals(u.weixin_openid)) {
                return u;
            }
        }
        return null;
    }

    private String store(User u, byte[] data) {
        String name = "head_" + u.id + "_" + uploads.size() + ".jpg";
        uploads.put(name, data);
        return base + "/evvito/uploads/" + name;
    }

    private JsonElement userJson(User u) {
        return gson.toJsonTree(u);
    }

    private JsonElement friendJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("weixin_openid");
        return o;
    }

    private JsonElement matchJson(Match m) {
        JsonObject o = gson.toJsonTree(m).getAsJsonObject();
        for (Park k : parks) {
            if (k.id.equals(m.park_id)) {
                o.addProperty("mapthumb", k.mapthumb);
                o.addProperty("total_mileage", k.total_mileage);
                o.addProperty("android_map_filename", k.android_map_filename);
            }
        }
        User creator = byId(m.match_creator);
        o.addProperty("match_creator_name", creator == null ? "" : creator.nickname);
        return o;
    }

    private static JsonObject ok(String info, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("message_code", 1);
        o.addProperty("message_info", info);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject fail(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("message_code", 0);
        o.addProperty("message_info", info);
        return o;
    }
}
