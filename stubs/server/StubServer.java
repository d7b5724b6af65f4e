/*
 * Stand-in for the app's backend servers, which are not part of the project: answers
 * www.service-host.example (API), www.vendor.example (update) and www.browser.example (icons,
 * logos, a file to download, help.html) on plain http (port 80) and https (port 443) with the
 * self-signed certificate in keystore.p12. The three names reach it through the hosts file here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

  private static boolean started = false;
  /** The running backend's state (null until start). */
  public static Backend backend;

  /**
   * Starts the http and https listeners once per JVM on daemon threads; later calls do nothing.
   * System properties: stubserver.dir (default stubs/server: data.txt, keystore.p12),
   * stubserver.httpPort (80), stubserver.httpsPort (443), stubserver.log (true prints requests).
   */
  public static synchronized void start() {
    if (started || System.getProperty("stubserver.started") != null) {
      return;
    }
    try {
      Path dir = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
      backend = new Backend(dir.resolve("data.txt"));
      final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
      });
      final HttpServer http = HttpServer.create();
      final HttpsServer https = HttpsServer.create();
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("keystore.p12"))));
      int httpPort = Integer.getInteger("stubserver.httpPort", 80);
      int httpsPort = Integer.getInteger("stubserver.httpsPort", 443);
      boolean any = bind(http, httpPort) | bind(https, httpsPort);
      started = true;
      if (!any) {
        return;
      }
      // The servers' dispatcher threads take the daemon flag of the thread that starts them.
      Thread starter = new Thread(() -> {
        for (HttpServer s : new HttpServer[] {http, https}) {
          if (s.getAddress() != null) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(pool);
            s.start();
          }
        }
      });
      starter.setDaemon(true);
      starter.start();
      starter.join();
      System.setProperty("stubserver.started", "true");
    } catch (Exception e) {
      throw new IllegalStateException("stub server did not start", e);
    }
  }

  /**
   * Binds the address the hosts file gives the app's host names, or warns when the port is taken
   * (another stand-in may be serving it).
   */
  private static boolean bind(HttpServer s, int port) throws IOException {
    try {
      s.bind(new InetSocketAddress(InetAddress.getByName("www.service-host.example"), port), 50);
      return true;
    } catch (BindException e) {
      System.err.println("stub server: port " + port + " is in use, not serving it here");
      return false;
    }
  }

  private static SSLContext sslContext(Path keystore) throws Exception {
    char[] pass = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ctx;
    try {
      // Robolectric puts Conscrypt first among the providers; the JDK's own TLS then fails to
      // initialise (its handshakes hang), so the server uses Conscrypt as the app's side does
      ctx = SSLContext.getInstance("TLS", (java.security.Provider) Class
          .forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance());
    } catch (ClassNotFoundException e) {
      ctx = SSLContext.getInstance("TLS");
    }
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  public static void main(String[] args) throws InterruptedException {
    start();
    System.out.println("stub server running; Ctrl-C stops it");
    Thread.currentThread().join();
  }

  // ---- routing

  private static void handle(HttpExchange ex) {
    try {
      String path = path(ex.getRequestURI());
      Map<String, String> params = new HashMap<String, String>();
      parseForm(ex.getRequestURI().getRawQuery(), params);
      parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
      if (Boolean.getBoolean("stubserver.log")) {
        System.err.println("stub server: " + ex.getRequestMethod() + " "
            + ex.getRequestHeaders().getFirst("Host") + " " + path + " " + params.keySet());
      }
      String json = backend.handle(path, params);
      Matcher m;
      if (json != null) {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
      } else if ((m = Pattern.compile("/static/nlogo/(.+)\\.png").matcher(path)).matches()) {
        String host = decodeHost(m.group(1));
        if (host == null) {
          notFound(ex);
        } else {
          send(ex, 200, "image/png", png(host));
        }
      } else if ((m = Pattern.compile("/static/(logo|engine)/([^/]+)\\.png").matcher(path))
          .matches()) {
        send(ex, 200, "image/png", png(m.group(2)));
      } else if ((m = Pattern.compile("/static/(file/[^/]+|tomato-[^/]+\\.apk)").matcher(path))
          .matches()) {
        sendFile(ex, m.group(1).replaceFirst("^file/", ""), params); // a download, or the apk
      } else if (path.equals("/help.html") || path.equals("/")) {
        send(ex, 200, "text/html; charset=utf-8", HELP.getBytes(StandardCharsets.UTF_8));
      } else {
        notFound(ex);
      }
    } catch (Exception e) {
      e.printStackTrace();
      try {
        send(ex, 500, "application/json", Backend.fail("F500").getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // the client is gone
      }
    } finally {
      ex.close();
    }
  }

  /** Decoded path with repeated slashes folded ("//v1/u/x.do" is read as authority v1). */
  static String path(URI uri) {
    String p = uri.getPath() == null ? "" : uri.getPath();
    if (uri.getScheme() == null && uri.getAuthority() != null) {
      p = "/" + uri.getAuthority() + p;
    }
    return ("/" + p).replaceAll("/{2,}", "/");
  }

  private static void parseForm(String s, Map<String, String> into) {
    if (s == null || s.length() == 0) {
      return;
    }
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      if (k.length() > 0) {
        into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
            URLDecoder.decode(v, StandardCharsets.UTF_8));
      }
    }
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    if (head(ex, code, body.length)) {
      ex.getResponseBody().write(body);
    }
  }

  /** Sends status and length; false for HEAD, which gets no body. */
  private static boolean head(HttpExchange ex, int code, long len) throws IOException {
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
      ex.sendResponseHeaders(code, -1);
      return false;
    }
    ex.sendResponseHeaders(code, len == 0 ? -1 : len);
    return true;
  }

  private static void notFound(HttpExchange ex) throws IOException {
    send(ex, 404, "application/json",
        Backend.obj("code", "404", "msg", "F404").getBytes(StandardCharsets.UTF_8));
  }

  // ---- www.browser.example content

  /** The host inside an nlogo name (standard or URL-safe Base64), or null. */
  static String decodeHost(String name) {
    String b = name.trim().replace(' ', '+').replace('-', '+').replace('_', '/');
    while (b.length() % 4 != 0) {
      b += "=";
    }
    try {
      String host = new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8).trim();
      return host.matches("[A-Za-z0-9.:\\[\\]-]+") ? host : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** A 48 x 48 PNG: a square in a colour taken from the key, on a lighter ground. */
  static byte[] png(String key) throws IOException {
    int size = 48;
    CRC32 crc = new CRC32();
    crc.update(key.toLowerCase().getBytes(StandardCharsets.UTF_8));
    int c = (int) crc.getValue();
    int r = 40 + ((c >> 16) & 0xff) * 3 / 4, g = 40 + ((c >> 8) & 0xff) * 3 / 4,
        bl = 40 + (c & 0xff) * 3 / 4;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    DeflaterOutputStream z = new DeflaterOutputStream(raw);
    int edge = size / 8;
    for (int y = 0; y < size; y++) {
      z.write(0); // filter: none
      for (int x = 0; x < size; x++) {
        boolean inner = x >= edge && y >= edge && x < size - edge && y < size - edge;
        z.write(inner ? r : (r + 255) / 2);
        z.write(inner ? g : (g + 255) / 2);
        z.write(inner ? bl : (bl + 255) / 2);
      }
    }
    z.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
    chunk(out, "IHDR", ihdr);
    chunk(out, "IDAT", raw.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    CRC32 crc = new CRC32();
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    crc.update(t);
    crc.update(data);
    writeInt(out, data.length);
    out.write(t, 0, 4);
    out.write(data, 0, data.length);
    writeInt(out, (int) crc.getValue());
  }

  private static void writeInt(ByteArrayOutputStream out, int v) {
    out.write(v >>> 24);
    out.write(v >>> 16);
    out.write(v >>> 8);
    out.write(v);
  }

  /**
   * A generated file (the same bytes for the same name) as an attachment. Query size=N sets its
   * length (default 300 KB), delay=ms pauses after each 16 KB. "Range: bytes=N-" or "bytes=N-M"
   * gets 206 with that part.
   */
  private static void sendFile(HttpExchange ex, String name, Map<String, String> q)
      throws IOException, InterruptedException {
    int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 300 * 1024;
    long delay = q.containsKey("delay") ? Long.parseLong(q.get("delay")) : 0;
    byte[] body = new byte[size];
    new Random(name.hashCode()).nextBytes(body);
    int from = 0, to = size - 1, code = 200;
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
    if (m != null && m.matches()) {
      from = Integer.parseInt(m.group(1));
      if (m.group(2).length() > 0) {
        to = Math.min(to, Integer.parseInt(m.group(2)));
      }
      if (from >= size || from > to) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
        ex.sendResponseHeaders(416, -1);
        return;
      }
      code = 206;
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
    }
    int len = to - from + 1;
    ex.getResponseHeaders().set("Content-Type", contentType(name));
    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    ex.getResponseHeaders().set("ETag", "\"" + name + "-" + size + "\"");
    if (!head(ex, code, len)) {
      return;
    }
    OutputStream out = ex.getResponseBody();
    for (int off = from; off <= to; off += 16384) {
      out.write(body, off, Math.min(16384, to + 1 - off));
      out.flush();
      Thread.sleep(delay);
    }
  }

  static String contentType(String name) {
    String t = URLConnection.guessContentTypeFromName(name);
    return name.endsWith(".apk") ? "application/vnd.android.package-archive"
        : t != null ? t : "application/octet-stream";
  }

  private static final String HELP = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
      + "<title>Tomato Browser Help</title></head><body><h1>Tomato Browser Help</h1>\n"
      + "<p>Type an address or a search in the address bar. Add pages to the home grid and save"
      + " pages as notes from the menu; sign in to sync notes. Downloads can be paused and resumed"
      + " in the download manager.</p>\n"
      + "<p><a href=\"http://www.browser.example/static/file/sample.zip\">Sample download</a></p>\n"
      + "</body></html>\n";
}
