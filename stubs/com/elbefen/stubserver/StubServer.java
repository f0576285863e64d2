// Stand-in for the app's own backend (api/v0, uploads, contact lists) and the IM relay: one small in-memory HTTP server.
package com.elbefen.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elbefen.imstarrtc.helper.DES3;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Serves, on 127.0.0.1, exactly what the app calls:
 * <ul>
 * <li>api/v0/group (GET info, POST create), api/v0/group/user (POST add, DELETE remove, PUT last_read_at),
 * api/v0/user (GET info of comma separated ids), api/v0/user/group_id, api/v0/message (POST store, GET query
 * by conversation and createtime): the "parameter" field is DES3 text, the reply "data" is DES3 text;</li>
 * <li>api/v0/upload and api/app/v0/upload (multipart; the files are kept and served again under uploads/...);</li>
 * <li>get_user (paged contacts since the given stamps), get_user_lists, get_group_users, get_role_users;</li>
 * <li>the IM relay under im/ for the StarRTC stand-in: login, logout, send, poll, group/create, group/add,
 * group/remove, group/delete (plain forms, JSON replies).</li>
 * </ul>
 * Replies are {"code","data","message"} with the HTTP status equal to "code".
 */
public class StubServer {
    private static final Map<Integer, StubServer> RUNNING = new ConcurrentHashMap<>();
    private static final int PAGE_SIZE = 5;
    private static final Pattern STAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private final DES3 des3 = new DES3();
    private final HttpServer http;
    private final Object lock = new Object();
    // contacts (seed)
    private final JSONArray departments, roles, users;
    // backend state
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int fileSeq = 0;
    // relay state
    private final Set<String> online = new LinkedHashSet<>();
    private final Map<String, List<JSONObject>> pending = new HashMap<>();
    private final Map<String, String> imGroupCreator = new HashMap<>();
    private final Map<String, Set<String>> imGroupMembers = new HashMap<>();
    private long imGroupSeq = 100000000L, msgIndex = 0;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("StubServer listening on http://127.0.0.1:" + port);
    }

    /** Starts a server with fresh state; port 0 picks a free one. Returns the bound port. */
    public static int start(int port) throws IOException {
        StubServer s = new StubServer(port);
        int bound = s.http.getAddress().getPort();
        RUNNING.put(bound, s);
        return bound;
    }

    public static void stop(int port) {
        StubServer s = RUNNING.remove(port);
        if (s != null) s.http.stop(0);
    }

    private StubServer(int port) throws IOException {
        JSONObject seed = JSON.parseObject(new String(readSeed(), StandardCharsets.UTF_8));
        departments = seed.getJSONArray("departments");
        roles = seed.getJSONArray("roles");
        users = seed.getJSONArray("users");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The seed file: system property stubserver.seed, else seed.json beside this class, else stubs/... under the working directory. */
    private static byte[] readSeed() throws IOException {
        String path = System.getProperty("stubserver.seed");
        if (path == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
                if (in != null) return in.readAllBytes();
            }
            path = "stubs/com/elbefen/stubserver/seed.json";
        }
        return Files.readAllBytes(new File(path).toPath());
    }

    /** A reply with a non-200 code. */
    static class Bad extends Exception {
        final int code;

        Bad(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed request. */
    static class Req {
        String method, path, contentType;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        List<Part> parts = new ArrayList<>();
        JSONObject json;
    }

    static class Part {
        String name, filename;
        byte[] body;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = parse(ex);
            if (r.path.startsWith("uploads/") && r.method.equals("GET")) {
                synchronized (lock) {
                    out = files.get(r.path);
                }
                if (out == null) throw new Bad(404, "文件不存在");
                String guessed = URLConnection.guessContentTypeFromName(r.path);
                type = guessed == null ? "application/octet-stream" : guessed;
            } else {
                out = reply(200, route(r), "ok");
            }
        } catch (Bad b) {
            status = b.code;
            out = reply(b.code, null, b.getMessage());
        } catch (Exception e) {
            status = 500;
            out = reply(500, null, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] reply(int code, Object data, String message) {
        JSONObject jo = new JSONObject(true);
        jo.put("code", code);
        if (data != null) jo.put("data", data);
        jo.put("message", message);
        return jo.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private Object route(Req r) throws Exception {
        String m = r.method, p = r.path;
        switch (p) {
            case "api/v0/group":
                if (m.equals("GET")) return enc(groupInfo(param(r)));
                if (m.equals("POST")) return enc(createGroup(param(r)));
                break;
            case "api/v0/group/user":
                if (m.equals("POST")) return enc(addMembers(param(r)));
                if (m.equals("DELETE")) return enc(removeMember(param(r)));
                if (m.equals("PUT")) return enc(readAt(param(r)));
                break;
            case "api/v0/user":
                if (m.equals("GET")) return enc(userInfo(param(r)));
                break;
            case "api/v0/user/group_id":
                if (m.equals("GET")) return enc(groupIds(param(r)));
                break;
            case "api/v0/message":
                if (m.equals("GET")) return enc(queryMessages(param(r)));
                if (m.equals("POST")) return enc(storeMessage(param(r)));
                break;
            case "api/v0/upload":
                if (m.equals("POST")) {
                    param(r); // the uploader's parameter must be there and decode
                    return enc(upload(r));
                }
                break;
            case "api/app/v0/upload":
                if (m.equals("POST")) return enc(upload(r));
                break;
            case "get_user":
                if (m.equals("GET")) return contacts(r);
                break;
            case "get_user_lists":
            case "get_group_users":
            case "get_role_users":
                if (m.equals("GET")) return userLists(p);
                break;
            default:
                if (p.startsWith("im/")) return relay(r);
                throw new Bad(404, "接口不存在: " + p);
        }
        throw new Bad(405, "请求方法不允许");
    }

    // ------------------------------------------------------------------ request parsing

    private Req parse(HttpExchange ex) throws IOException, Bad {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        java.net.URI uri = ex.getRequestURI();
        // a path written with "//" reads as an authority: put it back into the path
        String raw = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                + uri.getRawPath();
        raw = raw.replaceAll("/+", "/");
        r.path = URLDecoder.decode(raw.startsWith("/") ? raw.substring(1) : raw, "UTF-8");
        urlForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct.toLowerCase();
        if (body.length == 0) return r;
        if (r.contentType.startsWith("application/json")) {
            try {
                r.json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Bad(400, "请求体不是 JSON");
            }
        } else if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
            urlForm(new String(body, StandardCharsets.UTF_8), r.form);
        } else if (r.contentType.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (!b.find()) throw new Bad(400, "multipart 缺少 boundary");
            multipart(body, b.group(1), r);
        }
        return r;
    }

    private static void urlForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) throws Bad {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        if (at < 0) throw new Bad(400, "multipart 格式错误");
        while (true) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) throw new Bad(400, "multipart 格式错误");
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) throw new Bad(400, "multipart 格式错误");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            part.name = n.find() ? n.group(1) : "";
            part.filename = f.find() ? f.group(1) : null;
            int end = next - 2; // CRLF before the delimiter
            part.body = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (part.filename == null) r.form.put(part.name, new String(part.body, StandardCharsets.UTF_8));
            else r.parts.add(part);
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The DES3 "parameter" of a query, a JSON body, a form or a multipart text part. */
    private JSONObject param(Req r) throws Bad {
        String p = r.query.get("parameter");
        if (p == null) p = r.form.get("parameter");
        if (p == null && r.json != null) p = r.json.getString("parameter");
        if (p == null || p.isEmpty()) throw new Bad(400, "缺少参数 parameter");
        try {
            return JSON.parseObject(des3.decode(p));
        } catch (Exception e) {
            throw new Bad(400, "参数 parameter 无法解密");
        }
    }

    private String enc(Object data) throws Exception {
        String json;
        synchronized (lock) { // the handlers hand back live state: take the snapshot under the lock
            json = JSON.toJSONString(data);
        }
        return des3.encode(json);
    }

    private static String need(JSONObject jo, String key) throws Bad {
        String v = jo.getString(key);
        if (v == null || v.trim().isEmpty()) throw new Bad(400, "缺少 " + key);
        return v.trim();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ------------------------------------------------------------------ groups

    private JSONObject seedUser(String id) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONObject group(String groupId) throws Bad {
        JSONObject g = groups.get(groupId);
        if (g == null) throw new Bad(404, "群不存在");
        return g;
    }

    private JSONArray member(JSONObject jo) throws Bad {
        JSONArray in;
        try {
            in = jo.getJSONArray("users");
        } catch (Exception e) {
            throw new Bad(400, "users 不是数组");
        }
        if (in == null || in.isEmpty()) throw new Bad(400, "缺少 users");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.size(); i++) {
            JSONObject u = in.getJSONObject(i);
            if (u == null) throw new Bad(400, "users 格式错误");
            String id = need(u, "user_id");
            JSONObject seed = seedUser(id);
            JSONObject mem = new JSONObject(true);
            mem.put("user_id", id);
            mem.put("name", u.getString("name") != null ? u.getString("name") : seed != null ? seed.getString("real_name") : "");
            mem.put("avatar", u.getString("avatar") != null ? u.getString("avatar") : seed != null ? seed.getString("face") : "");
            mem.put("last_read_at", "");
            out.add(mem);
        }
        return out;
    }

    private static JSONObject memberOf(JSONObject g, String userId) {
        JSONArray us = g.getJSONArray("users");
        for (int i = 0; i < us.size(); i++) {
            if (us.getJSONObject(i).getString("user_id").equals(userId)) return us.getJSONObject(i);
        }
        return null;
    }

    private static void addAll(JSONObject g, JSONArray newcomers) {
        for (int i = 0; i < newcomers.size(); i++) {
            JSONObject u = newcomers.getJSONObject(i);
            if (memberOf(g, u.getString("user_id")) == null) g.getJSONArray("users").add(u);
        }
    }

    private JSONArray groupInfo(JSONObject p) throws Bad {
        String id = need(p, "group_id");
        synchronized (lock) {
            JSONArray a = new JSONArray();
            a.add(group(id));
            return a;
        }
    }

    /** Creates the group, or for an existing id (one-to-one chats are created by either side) adds the users. */
    private JSONObject createGroup(JSONObject p) throws Bad {
        String id = need(p, "group_id");
        JSONArray us = member(p);
        synchronized (lock) {
            JSONObject g = groups.get(id);
            if (g == null) {
                g = new JSONObject(true);
                g.put("group_id", id);
                g.put("avatar", "");
                g.put("users", new JSONArray());
                g.put("created_at", now());
                groups.put(id, g);
            }
            String avatar = p.getString("avatar");
            if (avatar != null && !avatar.isEmpty()) g.put("avatar", avatar);
            addAll(g, us);
            return g;
        }
    }

    private JSONObject addMembers(JSONObject p) throws Bad {
        String id = need(p, "group_id");
        JSONArray us = member(p);
        synchronized (lock) {
            JSONObject g = group(id);
            addAll(g, us);
            return g;
        }
    }

    private JSONObject removeMember(JSONObject p) throws Bad {
        String id = need(p, "group_id"), userId = need(p, "user_id");
        synchronized (lock) {
            JSONObject g = group(id), m = memberOf(g, userId);
            if (m == null) throw new Bad(404, "该用户不在群内");
            g.getJSONArray("users").remove(m);
            return g;
        }
    }

    private JSONObject readAt(JSONObject p) throws Bad {
        String id = need(p, "group_id"), userId = need(p, "user_id"), at = need(p, "last_read_at");
        if (!STAMP.matcher(at).matches()) throw new Bad(400, "last_read_at 格式错误");
        synchronized (lock) {
            JSONObject m = memberOf(group(id), userId);
            if (m == null) throw new Bad(404, "该用户不在群内");
            m.put("last_read_at", at);
            return m;
        }
    }

    private JSONArray userInfo(JSONObject p) throws Bad {
        JSONArray out = new JSONArray();
        synchronized (lock) {
            for (String id : need(p, "user_id").split(",")) {
                id = id.trim();
                if (id.isEmpty()) continue;
                JSONObject known = null;
                for (JSONObject g : groups.values()) if (known == null) known = memberOf(g, id);
                JSONObject seed = seedUser(id), u = new JSONObject(true);
                if (seed == null && known == null) continue; // unknown ids are left out
                u.put("user_id", id);
                u.put("name", seed != null ? seed.getString("real_name") : known.getString("name"));
                u.put("avatar", known != null ? known.getString("avatar") : seed.getString("face"));
                out.add(u);
            }
        }
        return out;
    }

    private JSONArray groupIds(JSONObject p) throws Bad {
        String userId = need(p, "user_id");
        JSONArray out = new JSONArray();
        synchronized (lock) {
            for (JSONObject g : groups.values()) if (memberOf(g, userId) != null) out.add(g.getString("group_id"));
        }
        return out;
    }

    // ------------------------------------------------------------------ messages

    private JSONObject storeMessage(JSONObject p) throws Bad {
        String conv = need(p, "conversation_id"), msgId = need(p, "msg_id");
        JSONObject msg = new JSONObject(true);
        msg.putAll(p);
        msg.remove("project");
        long t;
        try {
            t = p.containsKey("createtime") ? p.getLongValue("createtime") : System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            throw new Bad(400, "createtime 格式错误");
        }
        msg.put("createtime", t > 0 ? t : System.currentTimeMillis() / 1000);
        synchronized (lock) {
            List<JSONObject> list = messages.computeIfAbsent(conv, k -> new ArrayList<>());
            list.removeIf(old -> msgId.equals(old.getString("msg_id"))); // a resend replaces the failed copy
            list.add(msg);
            list.sort((a, b) -> Long.compare(a.getLongValue("createtime"), b.getLongValue("createtime")));
        }
        return msg;
    }

    /**
     * For each {conversation_id, user_id, createtime}: the messages after createtime and after that member's
     * last_read_at; conversations without any are left out.
     */
    private JSONArray queryMessages(JSONObject p) throws Bad {
        JSONArray q = p.getJSONArray("query");
        if (q == null) throw new Bad(400, "缺少 query");
        JSONArray out = new JSONArray();
        synchronized (lock) {
            for (int i = 0; i < q.size(); i++) {
                JSONObject one = q.getJSONObject(i);
                String conv = need(one, "conversation_id");
                long after;
                try {
                    after = Long.parseLong(one.getString("createtime") == null ? "0" : one.getString("createtime").trim());
                } catch (NumberFormatException e) {
                    throw new Bad(400, "createtime 格式错误");
                }
                // a member sees nothing from before the last_read_at it stored (a deleted chat stays deleted)
                JSONObject g = groups.get(conv), mem = g == null ? null : memberOf(g, one.getString("user_id"));
                String readAt = mem == null ? "" : mem.getString("last_read_at");
                if (!readAt.isEmpty()) {
                    try {
                        after = Math.max(after, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(readAt).getTime() / 1000);
                    } catch (java.text.ParseException e) {
                        throw new Bad(500, "last_read_at 格式错误");
                    }
                }
                JSONArray msg = new JSONArray();
                for (JSONObject m : messages.getOrDefault(conv, new ArrayList<>())) {
                    if (m.getLongValue("createtime") > after) msg.add(m);
                }
                if (msg.isEmpty()) continue;
                JSONObject entry = new JSONObject(true);
                entry.put("conversation_id", conv);
                entry.put("msg", msg);
                out.add(entry);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ uploads

    /** Keeps every file part and returns their relative URLs, ordered by the index in the part name ("0file", "file1"). */
    private JSONArray upload(Req r) throws Bad {
        if (r.parts.isEmpty()) throw new Bad(400, "没有上传文件");
        List<Part> parts = new ArrayList<>(r.parts);
        parts.sort((a, b) -> Long.compare(index(a.name), index(b.name)));
        JSONArray urls = new JSONArray();
        synchronized (lock) {
            for (Part part : parts) {
                String name = part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                String url = "uploads/" + (++fileSeq) + "/" + (name.isEmpty() ? "file" : name);
                files.put(url, part.body);
                byte[] thumb = thumbnail(part.body, name);
                if (thumb != null) files.put(url.replaceFirst("(\\.[A-Za-z0-9]+)$", "_m$1"), thumb);
                urls.add(url);
            }
        }
        return urls;
    }

    /** The "_m" copy that the app loads for a picture: at most 200 px on its long side. */
    private static byte[] thumbnail(byte[] body, String name) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
            if (img == null || !name.contains(".")) return null;
            double k = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            small.createGraphics().drawImage(img, 0, 0, w, h, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(small, name.toLowerCase().endsWith(".png") ? "png" : "jpg", out) ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static long index(String partName) {
        String digits = partName.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    // ------------------------------------------------------------------ contacts

    private static JSONArray since(JSONArray rows, String stamp) throws Bad {
        if (stamp != null && !stamp.isEmpty() && !STAMP.matcher(stamp).matches()) throw new Bad(400, "时间格式错误: " + stamp);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (stamp == null || stamp.isEmpty() || row.getString("updated_at").compareTo(stamp) > 0) out.add(row);
        }
        return out;
    }

    /** get_user: users changed since user_updated_at, a page at a time; groups and roles changed since their stamps. */
    private JSONObject contacts(Req r) throws Bad {
        int page;
        try {
            page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            throw new Bad(400, "page 格式错误");
        }
        if (page < 1) throw new Bad(400, "page 格式错误");
        JSONArray changed = since(users, r.query.get("user_updated_at"));
        changed.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("id"), ((JSONObject) b).getLongValue("id")));
        int lastPage = Math.max(1, (changed.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray pageRows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(changed.size(), page * PAGE_SIZE); i++) pageRows.add(changed.get(i));
        JSONObject user = new JSONObject(true);
        user.put("current_page", page);
        user.put("last_page", lastPage);
        user.put("total", changed.size());
        user.put("data", pageRows);
        JSONObject data = new JSONObject(true);
        data.put("user", user);
        data.put("group", since(departments, r.query.get("group_updated_at")));
        data.put("role", since(roles, r.query.get("role_updated_at")));
        return data;
    }

    private String title(String roleId) {
        for (int i = 0; i < roles.size(); i++) {
            if (roles.getJSONObject(i).getString("id").equals(roleId)) return roles.getJSONObject(i).getString("title");
        }
        return "";
    }

    /** get_group_users / get_role_users: [{id, name, children:[{id, name, position (the role title), face, phone}]}]; get_user_lists: one entry with everyone. */
    private JSONArray userLists(String which) {
        JSONArray heads = new JSONArray();
        if (which.equals("get_group_users")) heads.addAll(departments);
        else if (which.equals("get_role_users")) heads.addAll(roles);
        else heads.add(JSON.parseObject("{\"id\":0,\"name\":\"全部人员\"}"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < heads.size(); i++) {
            JSONObject h = heads.getJSONObject(i), entry = new JSONObject(true);
            String key = which.equals("get_group_users") ? "group_id" : which.equals("get_role_users") ? "role_id" : null;
            entry.put("id", h.get("id"));
            entry.put("name", h.containsKey("title") ? h.getString("title") : h.getString("name"));
            JSONArray children = new JSONArray();
            for (int j = 0; j < users.size(); j++) {
                JSONObject u = users.getJSONObject(j);
                if (key != null && !u.getString(key).equals(h.getString("id"))) continue;
                JSONObject c = new JSONObject(true);
                c.put("id", u.get("id"));
                c.put("name", u.getString("real_name"));
                c.put("position", title(u.getString("role_id")));
                c.put("group_id", u.get("group_id"));
                c.put("face", u.getString("face"));
                c.put("phone", u.getString("phone"));
                children.add(c);
            }
            entry.put("children", children);
            out.add(entry);
        }
        return out;
    }

    // ------------------------------------------------------------------ IM relay

    private Object relay(Req r) throws Exception {
        String op = r.path.substring(3);
        if (op.equals("poll")) {
            if (!r.method.equals("GET")) throw new Bad(405, "请求方法不允许");
            return poll(need(new JSONObject(new HashMap<>(r.query)), "userId"), r.query.getOrDefault("wait", "0"));
        }
        if (!r.method.equals("POST")) throw new Bad(405, "请求方法不允许");
        JSONObject f = new JSONObject(new HashMap<>(r.form));
        synchronized (lock) {
            switch (op) {
                case "login":
                    online.add(need(f, "userId"));
                    return null;
                case "logout":
                    online.remove(need(f, "userId"));
                    return null;
                case "send":
                    if (!online.contains(need(f, "fromId"))) throw new Bad(401, "未登录");
                    return send(need(f, "fromId"), need(f, "targetId"), need(f, "kind"), need(f, "contentData"));
                case "group/create": {
                    String id = String.valueOf(++imGroupSeq), creator = need(f, "creator");
                    need(f, "name");
                    imGroupCreator.put(id, creator);
                    imGroupMembers.put(id, new LinkedHashSet<>(List.of(creator)));
                    JSONObject d = new JSONObject();
                    d.put("groupId", id);
                    return d;
                }
                case "group/add":
                case "group/remove": {
                    String id = need(f, "groupId");
                    Set<String> members = imMembers(id);
                    boolean add = op.equals("group/add");
                    for (String u : need(f, "members").split(",")) {
                        u = u.trim();
                        if (u.isEmpty()) continue;
                        if (add) members.add(u);
                        else if (members.remove(u)) system(u, id, "self_kicked", members.size());
                    }
                    for (String u : members) system(u, id, "members_updated", members.size());
                    return null;
                }
                case "group/delete": {
                    String id = need(f, "groupId"), userId = need(f, "userId");
                    Set<String> members = imMembers(id);
                    if (!imGroupCreator.get(id).equals(userId)) throw new Bad(403, "只有群主可以解散该群");
                    imGroupMembers.remove(id);
                    imGroupCreator.remove(id);
                    for (String u : members) if (!u.equals(userId)) system(u, id, "group_deleted", 0);
                    return null;
                }
                default:
                    throw new Bad(404, "接口不存在: " + r.path);
            }
        }
    }

    private Set<String> imMembers(String groupId) throws Bad {
        Set<String> s = imGroupMembers.get(groupId);
        if (s == null) throw new Bad(404, "群不存在");
        return s;
    }

    private JSONObject send(String from, String target, String kind, String content) throws Bad {
        JSONObject d = new JSONObject();
        if (kind.equals("c2c")) {
            d.put("msgIndex", enqueue(target, item("c2c", from, target, "", content)));
        } else if (kind.equals("group")) {
            Set<String> members = imMembers(target);
            long index = ++msgIndex;
            for (String u : members) {
                if (u.equals(from)) continue;
                JSONObject it = item("group", from, target, target, content);
                it.put("msgIndex", index);
                queue(u).add(it);
            }
            lock.notifyAll();
            d.put("msgIndex", index);
        } else {
            throw new Bad(400, "kind 只能是 c2c 或 group");
        }
        return d;
    }

    /** A "system" item: contentData is JSON {"event": self_kicked | members_updated | group_deleted, "groupId", "count"}. */
    private void system(String user, String groupId, String event, int count) {
        JSONObject c = new JSONObject(true);
        c.put("event", event);
        c.put("groupId", groupId);
        c.put("count", count);
        enqueue(user, item("system", "", user, groupId, c.toJSONString()));
    }

    private JSONObject item(String kind, String from, String target, String groupId, String content) {
        JSONObject it = new JSONObject(true);
        it.put("kind", kind);
        it.put("fromId", from);
        it.put("targetId", target);
        it.put("groupId", groupId);
        it.put("contentData", content);
        it.put("time", System.currentTimeMillis() / 1000);
        return it;
    }

    private long enqueue(String user, JSONObject it) {
        it.put("msgIndex", ++msgIndex);
        queue(user).add(it);
        lock.notifyAll();
        return msgIndex;
    }

    private List<JSONObject> queue(String user) {
        return pending.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private JSONArray poll(String user, String waitMs) throws Exception {
        long wait;
        try {
            wait = Math.min(60000, Math.max(0, Long.parseLong(waitMs)));
        } catch (NumberFormatException e) {
            throw new Bad(400, "wait 格式错误");
        }
        long until = System.currentTimeMillis() + wait;
        synchronized (lock) {
            if (!online.contains(user)) throw new Bad(401, "未登录");
            while (queue(user).isEmpty() && System.currentTimeMillis() < until) {
                lock.wait(Math.max(1, until - System.currentTimeMillis()));
            }
            JSONArray out = new JSONArray();
            out.addAll(queue(user));
            queue(user).clear();
            return out;
        }
    }
}
