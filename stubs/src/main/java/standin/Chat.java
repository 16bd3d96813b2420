// Stand-in for the company's chat server, written for this project: in-memory state and the
// protocol described in README.md ("Protocol of the stand-in server").
package standin;

import com.google.gson.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BiConsumer;
import static java.util.stream.Collectors.toList;

final class Chat {
  static class User { String id, username, name, avatar, email = ""; boolean is_admin; int points; }
  static class Msg { String id, conversation_id, user_id; int is_gm; String message, type, avatar, thumb; long create_time; }
  static class Conv {
    String id, type, app_id_chat, name, message_pin = "";
    Map<String, Integer> members = new LinkedHashMap<>(), unread = new HashMap<>(), notify = new HashMap<>();
    List<Msg> messages = new ArrayList<>();
  }
  static class Sched { String id, conversationId, userId, message, type; long time; }
  static class Seed { List<User> users; Map<String, String> apps; List<Conv> conversations; }
  record Part(String name, String type, byte[] data) {}

  static final Gson G = new Gson();
  static final String NO_CONV = "Cuộc trò chuyện không tồn tại", BAD_TOKEN = "Phiên đăng nhập không hợp lệ";
  static final Map<String, User> users = new LinkedHashMap<>();
  static final Map<String, Conv> convs = new LinkedHashMap<>();
  static final Map<String, Sched> scheds = new LinkedHashMap<>();
  static final Map<String, Part> files = new HashMap<>();
  static final Map<String, String> tokens = new HashMap<>(), soap = new HashMap<>();
  static final List<List<Object>> gmCalls = new ArrayList<>();
  static Map<String, String> apps;
  static long seq = 1000;
  static BiConsumer<String, Object> pub = (t, o) -> {};

  static void load(Path f) throws Exception {
    Seed s = G.fromJson(Files.readString(f), Seed.class);
    s.users.forEach(u -> users.put(u.id, u));
    apps = s.apps;
    for (Conv c : s.conversations) {
      convs.put(c.id, c);
      for (Msg m : c.messages) fill(m, c, users.get(m.user_id), m.message, m.type, m.create_time);
    }
    // Seed files (avatars) lie in files/ beside the seed and are served like uploads.
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(f.resolveSibling("files"))) {
      for (Path p : ds) files.put(p.getFileName().toString(), new Part(p.getFileName().toString(), "image/png", Files.readAllBytes(p)));
    }
    System.out.println("seeded " + users.size() + " users, " + convs.size() + " conversations from " + f);
  }

  static Msg fill(Msg m, Conv c, User u, String text, String type, long time) {
    m.id = id(); m.conversation_id = c.id; m.user_id = u.id; m.is_gm = u.is_admin ? 1 : 0; m.avatar = u.avatar;
    m.message = text; m.type = type == null || type.isEmpty() ? "text" : type; m.create_time = time;
    m.thumb = m.type.equals("photo") ? text : ""; // no thumbnails are made of videos
    return m;
  }

  static String id() { return String.valueOf(++seq); }

  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], G.toJsonTree(kv[i + 1]));
    return o;
  }
  static JsonObject ok(Object data) { return obj("status", "success", "data", data); }
  static JsonObject fail(String msg) { return obj("status", "fail", "message", msg); }
  static void push(String uid, String kind, Object o) { pub.accept("soha/user/" + uid + "/" + kind, o); }
  static List<String> admins() { return users.values().stream().filter(u -> u.is_admin).map(u -> u.id).collect(toList()); }
  static Set<String> audience(Conv c) { Set<String> r = new LinkedHashSet<>(c.members.keySet()); r.addAll(admins()); return r; }
  static void sync(Collection<String> to, String action, Object data) { for (String r : to) push(r, "sync", obj("action", action, "data", data)); }

  static String owner(Conv c) {
    if (c == null || !"GM".equals(c.type)) return null;
    return c.members.keySet().stream().filter(k -> users.containsKey(k) && !users.get(k).is_admin).findFirst().orElse(null);
  }
  static int gmUnread(String uid) {
    return convs.values().stream().filter(c -> uid.equals(owner(c))).mapToInt(c -> c.unread.getOrDefault(uid, 0)).sum();
  }
  static void chatPrivate(String owner, int before) {
    if (owner == null) return;
    int n = gmUnread(owner);
    if (n != before) push(owner, "notification", obj("type", "chat_private", "data", n));
  }

  static List<Msg> sorted(Conv c) {
    List<Msg> l = new ArrayList<>(c.messages);
    Collections.reverse(l);
    l.sort(Comparator.comparingLong(m -> -m.create_time));
    return l;
  }
  static long lastTime(Conv c) { return c.messages.stream().mapToLong(m -> m.create_time).max().orElse(0); }
  static <T> List<T> slice(List<T> l, int from, int to) {
    from = Math.max(0, Math.min(from, l.size()));
    return new ArrayList<>(l.subList(from, Math.max(from, Math.min(to, l.size()))));
  }

  static JsonObject conv(Conv c, User u) {
    List<Msg> l = sorted(c);
    return obj("id", c.id, "type", c.type, "app_id_chat", c.app_id_chat, "name", c.name, "game_name", apps.get(c.app_id_chat),
        "message_pin", c.message_pin, "status", u.is_admin ? 0 : c.members.getOrDefault(u.id, 0),
        "chat_notification", c.notify.getOrDefault(u.id, 1), "total_unread", c.unread.getOrDefault(u.id, 0),
        "last_message", l.isEmpty() ? "" : l.get(0).message);
  }
  static JsonObject user(User u) { return obj("id", u.id, "name", u.name, "avatar", u.avatar, "email", u.email, "is_admin", u.is_admin); }

  static String canSend(Conv c, User u) {
    if (c == null) return NO_CONV;
    if (u.is_admin) return null;
    Integer st = c.members.get(u.id);
    if (st == null) return "Bạn không phải thành viên của cuộc trò chuyện này";
    return st == -1 ? "Bạn đã bị chặn trong cuộc trò chuyện này" : null;
  }

  static Msg deliver(Conv c, User u, String text, String type) {
    String own = owner(c);
    int before = own == null ? 0 : gmUnread(own);
    Msg m = fill(new Msg(), c, u, text, type, System.currentTimeMillis());
    c.messages.add(m);
    Set<String> to = audience(c);
    for (String r : to) if (!r.equals(u.id)) c.unread.merge(r, 1, Integer::sum);
    for (String r : to) {
      JsonObject o = G.toJsonTree(m).getAsJsonObject();
      o.add("conversation", conv(c, users.get(r)));
      push(r, "new_message", o);
    }
    chatPrivate(own, before);
    return m;
  }

  static Conv gmChat(User u, String app) {
    for (Conv c : convs.values()) if (app.equals(c.app_id_chat) && u.id.equals(owner(c))) return c;
    Conv c = new Conv();
    c.id = "c" + id(); c.type = "GM"; c.app_id_chat = app; c.name = u.name; c.members.put(u.id, 0);
    convs.put(c.id, c);
    return c;
  }

  static String str(JsonObject q, String k) {
    JsonElement e = q.get(k);
    return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }
  static long num(String s, long def) {
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
  }

  // MQTT topic soha/request
  static synchronized void request(String payload) {
    JsonObject q = JsonParser.parseString(payload).getAsJsonObject();
    String action = str(q, "action");
    User u = users.get(tokens.get(str(q, "token")));
    if (u == null) { System.out.println("mqtt " + action + ": bad token, dropped"); return; }
    Conv c = convs.get(str(q, "conversation_id"));
    JsonObject r = obj("req", str(q, "req"));
    String err = c == null ? NO_CONV : null;
    switch (action) {
      case "list_message" -> {
        if (err == null && !u.is_admin && !c.members.containsKey(u.id)) err = "Bạn không phải thành viên của cuộc trò chuyện này";
        if (err == null) r.add("hits", G.toJsonTree(slice(sorted(c), (int) num(str(q, "from"), 0), (int) num(str(q, "to"), 20))));
      }
      case "send_message" -> {
        String app = str(q, "app_id_chat");
        if (str(q, "conversation_id").isEmpty() && apps.containsKey(app) && !u.is_admin) c = gmChat(u, app);
        err = canSend(c, u);
        if (err == null) deliver(c, u, str(q, "message"), str(q, "type"));
        push(u.id, "sent", err == null ? obj("status", "success") : fail(err));
      }
      case "update_read" -> {
        if (err == null) {
          String own = owner(c);
          int before = own == null ? 0 : gmUnread(own);
          c.unread.put(u.id, 0);
          chatPrivate(own, before);
        }
      }
      case "pin_message" -> {
        if (err == null) err = canSend(c, u);
        if (err == null) {
          String mid = str(q, "message_id");
          Msg m = c.messages.stream().filter(x -> x.id.equals(mid)).findFirst().orElse(null);
          if (!mid.isEmpty() && m == null) err = "Tin nhắn không tồn tại";
          else {
            c.message_pin = m == null ? "" : m.message;
            JsonObject p = obj("type", "pin_message", "data", obj("conversation_id", c.id, "type", m == null ? "unpin" : "pin", "content", c.message_pin));
            for (String to : audience(c)) push(to, "pin", p);
          }
        }
      }
      default -> err = "Không hỗ trợ: " + action;
    }
    r.addProperty("status", err == null ? "success" : "fail");
    if (err != null) r.addProperty("message", err);
    System.out.println("mqtt " + action + " by " + u.id + " -> " + (err == null ? "success" : err));
    push(u.id, "reply", r);
  }

  static synchronized void tick() {
    long now = System.currentTimeMillis();
    for (Iterator<Sched> it = scheds.values().iterator(); it.hasNext(); ) {
      Sched s = it.next();
      if (s.time * 1000 > now) continue;
      it.remove();
      Conv c = convs.get(s.conversationId);
      User u = users.get(s.userId);
      if (u != null && canSend(c, u) == null) deliver(c, u, s.message, s.type);
      System.out.println("schedule " + s.id + " sent");
      sync(admins(), "deleted_schedule_message", s);
    }
  }

  static String mime(String n) {
    return Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
        "mp4", "video/mp4", "3gp", "video/3gpp", "mov", "video/quicktime", "webm", "video/webm")
        .get(n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
  }

  static synchronized Part file(String name) { return files.get(name); }

  // HTTP api/... and dev/...
  static synchronized JsonObject http(String path, Map<String, String> p, Part file) {
    String cid = p.getOrDefault("conversation_id", "");
    Conv c = convs.get(cid);
    if (path.equals("api/login")) {
      User u = users.values().stream().filter(x -> x.username.equals(p.get("username"))).findFirst().orElse(null);
      if (u == null) return fail("Tài khoản không tồn tại");
      String t = UUID.randomUUID().toString().replace("-", ""), s = UUID.randomUUID().toString().replace("-", "");
      tokens.put(t, u.id);
      soap.put(s, u.id);
      JsonObject r = ok(user(u));
      r.addProperty("access_token", t);
      r.addProperty("soap_access_token", s);
      return r;
    }
    if (path.equals("api/call_gm")) {
      String uid = soap.get(p.get("soap_access_token")), app = p.get("app_id_chat");
      if (uid == null) return fail(BAD_TOKEN);
      if (!apps.containsKey(app)) return fail("Trò chơi không tồn tại");
      gmCalls.add(List.of(app, uid, System.currentTimeMillis()));
      return ok(null);
    }
    if (path.equals("dev/message/search_page")) return c == null ? fail(NO_CONV) : searchPage(c, p);
    User u = users.get(tokens.get(p.get("access_token")));
    if (u == null) return fail(BAD_TOKEN);
    switch (path) {
      case "api/user/info": return ok(user(u));
      case "api/user/point": return ok(obj("point", u.points));
      case "api/conversations":
        return ok(convs.values().stream().filter(x -> u.is_admin || x.members.containsKey(u.id))
            .sorted(Comparator.comparingLong(x -> -lastTime(x))).map(x -> conv(x, u)).collect(toList()));
      case "api/upload/image": case "api/upload/video": {
        boolean img = path.endsWith("image");
        String kind = img ? "image/" : "video/";
        if (file == null || file.data().length == 0) return fail("Chưa có tệp nào được gửi lên");
        String m = mime(file.name()), ft = file.type() == null ? "" : file.type();
        String t = m != null && m.startsWith(kind) ? m : ft.startsWith(kind) ? ft : null;
        if (t == null) return fail(img ? "Tệp không phải là ảnh" : "Tệp không phải là video");
        String name = id() + "_" + (file.name().isEmpty() ? "file" : file.name().replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(name, new Part(name, t, file.data()));
        String url = "http://localhost:18080/files/" + name;
        return img ? ok(List.of(url)) : obj("status", "success", "url", url);
      }
      case "dev/message/edit": case "dev/message/delete": {
        Msg m = null;
        Conv mc = null;
        for (Conv x : convs.values()) for (Msg y : x.messages) if (y.id.equals(p.get("message_id"))) { m = y; mc = x; }
        if (m == null) return fail("Tin nhắn không tồn tại");
        if (!m.user_id.equals(u.id)) return fail("Bạn chỉ có thể sửa hoặc xoá tin nhắn của mình");
        boolean edit = path.endsWith("edit");
        if (edit) m.message = p.getOrDefault("message", "");
        else mc.messages.remove(m);
        sync(audience(mc), edit ? "edited_message" : "deleted_message", obj("id", m.id, "conversationId", mc.id, "userId", m.user_id, "message", m.message));
        return ok(m);
      }
      case "dev/schedule/create": {
        if (c == null) return fail(NO_CONV);
        Sched s = new Sched();
        s.conversationId = c.id;
        s.userId = users.containsKey(p.get("user_id")) ? p.get("user_id") : u.id;
        if (!u.is_admin && !u.id.equals(s.userId)) return fail("Bạn không có quyền hẹn giờ cho người khác");
        s.time = num(p.getOrDefault("time", ""), -1);
        if (s.time < 0) return fail("Thời gian không hợp lệ");
        s.id = id();
        s.message = p.getOrDefault("message", "");
        s.type = p.getOrDefault("type", "").isEmpty() ? "text" : p.get("type");
        scheds.put(s.id, s);
        sync(admins(), "created_schedule_message", s);
        return ok(s);
      }
      case "dev/schedule/check": case "dev/schedule/list": {
        String uid = p.getOrDefault("user_id", "");
        List<Sched> l = scheds.values().stream().filter(s -> s.conversationId.equals(cid) && (uid.isEmpty() || s.userId.equals(uid)))
            .sorted(Comparator.comparingLong(s -> s.time)).collect(toList());
        return ok(path.endsWith("check") ? (Object) !l.isEmpty() : l);
      }
      case "dev/schedule/delete": {
        Sched s = scheds.remove(p.getOrDefault("id", ""));
        if (s == null) return fail("Tin nhắn hẹn giờ không tồn tại");
        sync(admins(), "deleted_schedule_message", s);
        return ok(s);
      }
      case "dev/message/search": {
        if (c == null) return fail(NO_CONV);
        String t = p.getOrDefault("text", "").toLowerCase(Locale.ROOT);
        return ok(t.isBlank() ? List.of() : sorted(c).stream().filter(m -> "text".equals(m.type) && m.message.toLowerCase(Locale.ROOT).contains(t))
            .map(m -> obj("id", m.id, "conversation_id", m.conversation_id, "create_time", m.create_time, "message", m.message)).collect(toList()));
      }
      case "dev/member/info": case "dev/member/nickname": {
        String own = owner(c);
        if (own == null) return fail(c == null ? NO_CONV : "Không phải cuộc trò chuyện với GM");
        User m = users.get(own);
        if (path.endsWith("info"))
          return ok(obj("conversationId", c.id, "userId", m.id, "name", m.name, "nickName", c.name, "game_name", apps.get(c.app_id_chat), "avatar", m.avatar));
        c.name = p.getOrDefault("nick_name", "");
        for (String to : audience(c)) push(to, "member", obj("data", obj("conversationID", c.id, "nickName", c.name)));
        return ok(null);
      }
      case "dev/conversation/setting": {
        if (c == null) return fail(NO_CONV);
        c.notify.put(u.id, (int) num(p.getOrDefault("chat_notification", ""), 1));
        return ok(null);
      }
      default: return fail("Không hỗ trợ: " + path);
    }
  }

  static JsonObject searchPage(Conv c, Map<String, String> p) {
    long t = num(p.getOrDefault("create_time", ""), Long.MAX_VALUE);
    int type = (int) num(p.getOrDefault("type", ""), 0), from = Math.max(0, (int) num(p.getOrDefault("from", ""), 0));
    int to = from + (int) num(p.getOrDefault("limit", ""), 20);
    List<Msg> all = sorted(c), older = all.stream().filter(m -> m.create_time <= t).collect(toList());
    List<Msg> newer = all.stream().filter(m -> m.create_time > t).collect(toList());
    Collections.reverse(newer); // offset 0 = the closest newer one
    int pre = older.size() > 5 ? 1 : 0, next = newer.size() > 4 ? 1 : 0;
    List<Msg> page;
    if (type == 2) { page = slice(older, from, to); pre = older.size() > to ? 1 : 0; }
    else if (type == 1) { page = slice(newer, from, to); Collections.reverse(page); next = newer.size() > to ? 1 : 0; }
    else { page = slice(newer, 0, 4); Collections.reverse(page); page.addAll(slice(older, 0, 5)); }
    return ok(obj("pre", pre, "next", next, "list_message", page));
  }
}
