// Stand-in for the company's chat server, written for this project: starts the embedded MQTT broker
// (moquette) on 127.0.0.1:18830 and the HTTP server on 127.0.0.1:18080.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.IOException;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;

public class Main {
  static final String HOST = "127.0.0.1";
  static final int MQTT = 18830, HTTP = 18080;

  public static void main(String[] a) throws Exception {
    Chat.load(Path.of(a.length > 0 ? a[0] : "seed.json"));

    Properties p = new Properties();
    p.setProperty("host", HOST);
    p.setProperty("port", String.valueOf(MQTT));
    p.setProperty("allow_anonymous", "true");
    p.setProperty("persistence_enabled", "false");
    p.setProperty("telemetry_enabled", "false");
    p.setProperty("websocket_port", "disabled");
    p.setProperty("netty.mqtt.message_size", "1048576");
    Server broker = new Server();
    broker.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
      public String getID() { return "standin"; }
      public void onSessionLoopError(Throwable t) { System.out.println("mqtt error: " + t); }
      public void onPublish(InterceptPublishMessage m) {
        try {
          if ("soha/request".equals(m.getTopicName())) Chat.request(m.getPayload().toString(UTF_8));
        } catch (Exception e) {
          System.out.println("mqtt bad request: " + e);
        } finally {
          m.getPayload().release();
        }
      }
    }));
    Chat.pub = (topic, o) -> broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
        .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(Chat.G.toJson(o).getBytes(UTF_8))).build(), "standin");

    HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP), 0);
    http.createContext("/", Main::serve);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
      try { Chat.tick(); } catch (Exception e) { e.printStackTrace(); }
    }, 1, 1, TimeUnit.SECONDS);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { http.stop(0); broker.stopServer(); }));

    for (int port : new int[] {MQTT, HTTP})
      while (true) try (Socket s = new Socket(HOST, port)) { break; } catch (IOException e) { Thread.sleep(100); }
    System.out.println("stand-in ready: mqtt tcp://" + HOST + ":" + MQTT + ", http://" + HOST + ":" + HTTP);
  }

  static void serve(HttpExchange x) {
    try {
      String path = x.getRequestURI().getPath().replaceAll("^/+", "");
      if (path.startsWith("files/")) {
        Chat.Part f = Chat.file(path.substring(6));
        if (f == null) send(x, 404, "application/json; charset=UTF-8", Chat.G.toJson(Chat.fail("Không tìm thấy tệp")).getBytes(UTF_8));
        else send(x, 200, f.type(), f.data());
        System.out.println("http " + path + " -> " + (f == null ? 404 : 200));
        return;
      }
      Map<String, String> p = new HashMap<>();
      form(p, x.getRequestURI().getRawQuery());
      byte[] body = x.getRequestBody().readAllBytes();
      String ct = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
      Chat.Part file = null;
      if (ct.toLowerCase().startsWith("multipart/")) file = multipart(body, ct, p);
      else form(p, new String(body, UTF_8));
      var r = Chat.http(path, p, file);
      System.out.println("http " + path + " -> " + r.get("status").getAsString() + (r.has("message") ? ": " + r.get("message").getAsString() : ""));
      send(x, 200, "application/json; charset=UTF-8", Chat.G.toJson(r).getBytes(UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      x.close();
    }
  }

  static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
  }

  static void form(Map<String, String> p, String s) {
    if (s == null || s.isEmpty()) return;
    for (String kv : s.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
  }

  static String attr(String head, String re) {
    Matcher m = Pattern.compile(re, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(head);
    return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
  }

  // Bytes are handled as ISO-8859-1 text so that indexes map 1:1 to bytes.
  static Chat.Part multipart(byte[] body, String ct, Map<String, String> p) {
    String b = "--" + attr(ct, "boundary=\"?([^\";]+)"), s = new String(body, ISO_8859_1);
    Chat.Part file = null;
    for (int i = s.indexOf(b), j; i >= 0 && (j = s.indexOf(b, i + b.length())) >= 0; i = j) {
      String part = s.substring(i + b.length(), j);
      int h = part.indexOf("\r\n\r\n");
      if (h < 0) continue;
      String head = part.substring(0, h), data = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
      String name = attr(head, "[;\\s]name=\"([^\"]*)\""), fn = attr(head, "[;\\s]filename=\"([^\"]*)\"");
      if (fn == null) p.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
      else if ("file".equals(name)) file = new Chat.Part(fn, attr(head, "^content-type:\\s*([^\\r\\n;]+)"), data.getBytes(ISO_8859_1));
    }
    return file;
  }
}
