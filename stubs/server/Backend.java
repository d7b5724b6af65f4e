/*
 * Stand-in for the app's backend server (www.service-host.example and the update check of
 * www.vendor.example), which is not part of the project: accounts, synced notes, reports, top
 * sites, search engines and the update answer, kept in memory. StubServer puts it on HTTP.
 */
package server;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

  static class User {
    String id, salt, hash, token;
    int orderId;
  }

  static class Note {
    long id, ctime, utime;
    String user, type, content, url, title, images;
    boolean deleted;
  }

  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> usersByMail = new LinkedHashMap<String, User>();
  private final Map<String, User> usersById = new LinkedHashMap<String, User>();
  private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
  /** Each report: "itemId by userId at time". */
  private final List<String> reports = new ArrayList<String>();
  private int lastOrderId = 0;
  private long lastItemId = 0;
  private long lastTime = 0;

  // data file: country -> JSON objects, update version and text
  private final Map<String, List<String>> sites = new LinkedHashMap<String, List<String>>();
  private final Map<String, List<String>> engines = new LinkedHashMap<String, List<String>>();
  String latestVersion = "1.0";
  String updateDesc = "";

  public Backend(Path dataFile) throws IOException {
    for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\\|", -1);
      if (f[0].equals("update") && f.length >= 3) {
        latestVersion = f[1].trim();
        updateDesc = f[2].trim();
      } else if (f[0].equals("site") && f.length >= 4) {
        List<String> list = listFor(sites, f[1].trim());
        String domain = f[2].trim();
        int order = list.size() + 1;
        list.add(obj("domain", domain, "domainName", f[3].trim(), "topOrder", order,
            "suffix", domain.substring(domain.indexOf('.') + 1),
            "link", "http://www." + domain + "/", "country", f[1].trim(),
            "logoUrl", "http://www.browser.example/static/logo/" + domain + ".png",
            "ischeck", order <= 6 ? "1" : "0"));
      } else if (f[0].equals("engine") && f.length >= 4) {
        List<String> list = listFor(engines, f[1].trim());
        String searchUrl = f[3].trim();
        String host = URI.create(searchUrl.replace("%s", "")).getHost();
        String logo = host.startsWith("www.") ? host.substring(4) : host;
        list.add(obj("siteDomain", host,
            "siteLogo", "www.browser.example/static/engine/" + logo + ".png",
            "siteName", f[2].trim(), "order", list.size() + 1, "searchUrl", searchUrl));
      }
    }
  }

  private static List<String> listFor(Map<String, List<String>> map, String key) {
    return map.computeIfAbsent(key, k -> new ArrayList<String>());
  }

  /** Answers an API path (already normalised, leading "/") or returns null if it is none. */
  public synchronized String handle(String path, Map<String, String> p) {
    switch (path) {
      case "/v1/checkuser.do": return checkUser(p);
      case "/v1/reg.do": return register(p);
      case "/v1/login.do": return login(p);
      case "/v1/topsite.do": return listData(sites, p, true);
      case "/sitesearchengine.do": case "/v1/sitesearchengine.do": return listData(engines, p, false);
      case "/v1/update/check.do": return updateCheck(p);
      case "/v1/u/save.do": case "/v1/u/list.do": case "/v1/u/unread.do": case "/v1/u/del.do":
      case "/v1/u/muldel.do": case "/v1/u/getsnapshot.do": case "/v1/report.do": break;
      default: return null;
    }
    User u = usersById.get(p.get("u"));
    if (u == null || !u.token.equals(p.get("token"))) {
      return fail("F104");
    }
    switch (path) {
      case "/v1/u/save.do": return save(u, p);
      case "/v1/u/list.do": return list(u, p, false);
      case "/v1/u/unread.do": return list(u, p, true);
      case "/v1/u/del.do": return delete(u, p.get("itid"), false);
      case "/v1/u/muldel.do": return delete(u, p.get("itids"), true);
      case "/v1/u/getsnapshot.do": return snapshot(u, p);
      default: return report(u, p);
    }
  }

  // ---- accounts

  private String checkUser(Map<String, String> p) {
    String mail = mailKey(p.get("username"));
    if (mail == null) {
      return fail("F500");
    }
    return ok(obj("isexist", usersByMail.containsKey(mail) ? "1" : "0"));
  }

  private String register(Map<String, String> p) {
    String mail = mailKey(p.get("username"));
    String pass = p.get("userpass");
    if (mail == null || pass == null || pass.length() == 0) {
      return fail("F500");
    }
    if (usersByMail.containsKey(mail)) {
      return fail("F101"); // mail already registered
    }
    User u = new User();
    u.orderId = ++lastOrderId;
    u.id = String.valueOf(100000 + u.orderId);
    u.salt = randomHex(8);
    u.hash = hash(u.salt, pass);
    u.token = randomHex(16);
    usersByMail.put(mail, u);
    usersById.put(u.id, u);
    return ok(account(u));
  }

  private String login(Map<String, String> p) {
    String mail = mailKey(p.get("username"));
    String pass = p.get("userpass");
    if (mail == null || pass == null) {
      return fail("F500");
    }
    User u = usersByMail.get(mail);
    if (u == null || !u.hash.equals(hash(u.salt, pass))) {
      return fail("F104");
    }
    u.token = randomHex(16); // a new login ends the old token
    return ok(account(u));
  }

  private static String account(User u) {
    return obj("u", u.id, "token", u.token, "orderId", String.valueOf(u.orderId));
  }

  private static String mailKey(String mail) {
    if (mail == null || mail.trim().length() == 0) {
      return null;
    }
    return mail.trim().toLowerCase();
  }

  private String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static String hash(String salt, String pass) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(md.digest((salt + pass).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- top sites, engines, update

  private String listData(Map<String, List<String>> map, Map<String, String> p, boolean sites) {
    String country = p.get("country");
    int count;
    try {
      count = Integer.parseInt(p.get("count").trim());
    } catch (Exception e) {
      return fail("F500");
    }
    List<String> all = country == null ? null : map.get(country.trim().toLowerCase());
    if (all == null) {
      all = map.get("global");
    }
    List<String> some = all.subList(0, Math.max(0, Math.min(count, all.size())));
    return ok(sites ? obj("sites", some) : array(some));
  }

  private String updateCheck(Map<String, String> p) {
    // -Dstubserver.latestVersion, read on each check, stands for a newer release on the server
    String latestVersion = System.getProperty("stubserver.latestVersion", this.latestVersion);
    boolean newer = compareVersions(p.get("version"), latestVersion) < 0;
    String data = obj("update", newer ? "yes" : "no", "desc", updateDesc,
        "url", "http://www.vendor.example/static/tomato-" + latestVersion + ".apk",
        "version", latestVersion);
    return ok(data);
  }

  /** Compares dotted numbers ("1.10" > "1.9"); missing or odd parts count as 0. */
  static int compareVersions(String a, String b) {
    String[] x = a == null ? new String[0] : a.trim().split("\\.");
    String[] y = b == null ? new String[0] : b.trim().split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long m = i < x.length ? leadingNumber(x[i]) : 0;
      long n = i < y.length ? leadingNumber(y[i]) : 0;
      if (m != n) {
        return m < n ? -1 : 1;
      }
    }
    return 0;
  }

  private static long leadingNumber(String s) {
    Matcher m = Pattern.compile("^\\s*(\\d{1,18})").matcher(s);
    return m.find() ? Long.parseLong(m.group(1)) : 0;
  }

  /** The reports received so far (for tests). */
  public synchronized List<String> getReports() {
    return new ArrayList<String>(reports);
  }

  // ---- notes

  /** Strictly increasing server time in ms. */
  private long tick() {
    lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    return lastTime;
  }

  private String save(User u, Map<String, String> p) {
    String type = p.get("type");
    String content = p.get("content");
    String url = p.get("url") == null ? "" : p.get("url").trim();
    String itid = p.get("itid") == null ? "" : p.get("itid").trim();
    if (content == null || !("text".equals(type) || "url".equals(type))) {
      return fail("F500");
    }
    byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(content.replaceAll("\\s", ""));
    } catch (IllegalArgumentException e) {
      return fail("F500");
    }
    Note n;
    if (itid.length() == 0) {
      n = new Note();
      n.id = ++lastItemId;
      n.user = u.id;
      n.ctime = tick();
      notes.put(n.id, n);
    } else {
      n = findNote(u, itid);
      if (n == null) {
        return fail("F404");
      }
    }
    n.type = type;
    n.url = url;
    n.content = Base64.getEncoder().encodeToString(bytes);
    n.title = "";
    n.images = "[]";
    if (type.equals("url")) {
      clipInfo(n, new String(bytes, StandardCharsets.UTF_8));
    }
    n.utime = tick();
    return ok(obj("itemId", n.id, "utime", String.valueOf(n.utime)));
  }

  private Note noteById(String itid) {
    try {
      return notes.get(Long.valueOf(itid.trim()));
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The user's live note with that id, or null. */
  private Note findNote(User u, String itid) {
    Note n = noteById(itid);
    return n != null && n.user.equals(u.id) && !n.deleted ? n : null;
  }

  private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern IMG = Pattern.compile(
      "<img\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
      Pattern.CASE_INSENSITIVE);

  /** Title from <title> (else the URL), images from <img src>, made absolute against the URL. */
  private static void clipInfo(Note n, String html) {
    Matcher m = TITLE.matcher(html);
    n.title = m.find() ? unescape(m.group(1)).replaceAll("\\s+", " ").trim() : "";
    if (n.title.length() == 0) {
      n.title = n.url;
    }
    LinkedHashSet<String> images = new LinkedHashSet<String>();
    m = IMG.matcher(html);
    while (m.find() && images.size() < 20) {
      String src = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
      src = unescape(src).trim();
      try {
        if (n.url.startsWith("http")) {
          src = URI.create(n.url).resolve(src.replace(" ", "%20")).toString();
        }
      } catch (IllegalArgumentException e) {
        continue;
      }
      if (src.startsWith("http://") || src.startsWith("https://")) {
        images.add(obj("url", src));
      }
    }
    n.images = array(new ArrayList<String>(images));
  }

  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
  }

  /** list.do: every item with utime > since, tombstones too; unread.do: count of live ones. */
  private String list(User u, Map<String, String> p, boolean countOnly) {
    long since;
    try {
      since = Long.parseLong(p.get("since").trim());
    } catch (Exception e) {
      return fail("F500");
    }
    List<Note> found = new ArrayList<Note>();
    for (Note n : notes.values()) {
      if (n.user.equals(u.id) && n.utime > since && !(countOnly && n.deleted)) {
        found.add(n);
      }
    }
    if (countOnly) {
      return ok(obj("count", found.size()));
    }
    found.sort((a, b) -> Long.compare(a.utime, b.utime));
    long now = System.currentTimeMillis();
    List<String> items = new ArrayList<String>();
    long max = since;
    for (Note n : found) {
      max = Math.max(max, n.utime);
      if (n.deleted) {
        items.add(obj("itemId", n.id, "status", "delete", "utime", String.valueOf(n.utime)));
      } else {
        items.add(obj("itemId", n.id, "status", "live", "content", n.content,
            "ctime", String.valueOf(n.ctime), "utime", String.valueOf(n.utime),
            "now", String.valueOf(now), "type", n.type, "title", n.title, "gurl", n.url,
            "images", new Raw(n.images), "videos", new Raw("{}")));
      }
    }
    return ok(obj("since", String.valueOf(max), "items", items));
  }

  /** del.do (one id, unknown → F404) and muldel.do ("12,34", unknown ids are skipped). */
  private String delete(User u, String ids, boolean many) {
    if (ids == null || ids.trim().length() == 0) {
      return fail("F500");
    }
    int done = 0;
    for (String id : ids.split(",")) {
      if (id.trim().length() == 0) {
        continue;
      }
      Note n = findNote(u, id);
      if (n != null) {
        n.deleted = true;
        n.content = "";
        n.utime = tick();
        done++;
      } else if (!many) {
        return fail("F404");
      }
    }
    return ok(obj("deleted", done));
  }

  private String snapshot(User u, Map<String, String> p) {
    Note n = findNote(u, String.valueOf(p.get("itid")));
    if (n == null) {
      return fail(p.get("itid") == null ? "F500" : "F404");
    }
    return ok(obj("itemId", n.id, "url", n.url, "title", n.title, "content", n.content));
  }

  private String report(User u, Map<String, String> p) {
    Note n = noteById(String.valueOf(p.get("itid")));
    if (n == null) {
      return fail(p.get("itid") == null ? "F500" : "F404");
    }
    reports.add(n.id + " by " + u.id + " at " + System.currentTimeMillis());
    return ok(obj("reports", reports.size()));
  }

  // ---- JSON writing

  /** Text that is already JSON. */
  static class Raw {
    final String json;

    Raw(String json) {
      this.json = json;
    }
  }

  static String ok(String data) {
    return obj("code", "200", "msg", "S200", "data", new Raw(data));
  }

  static String fail(String msg) {
    return obj("code", "200", "msg", msg, "data", new Raw("{}"));
  }

  /** {"k1":v1,...}; a String value is quoted, a list of JSON texts becomes an array. */
  static String obj(Object... kv) {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i + 1 < kv.length; i += 2) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
    }
    return sb.append('}').toString();
  }

  static String array(List<String> jsonItems) {
    return "[" + String.join(",", jsonItems) + "]";
  }

  @SuppressWarnings("unchecked")
  private static String value(Object v) {
    if (v == null) {
      return "null";
    } else if (v instanceof Number || v instanceof Boolean) {
      return v.toString();
    } else if (v instanceof Raw) {
      return ((Raw) v).json;
    } else if (v instanceof List) {
      return array((List<String>) v);
    }
    return quote(v.toString());
  }

  static String quote(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.append('"').toString();
  }
}
