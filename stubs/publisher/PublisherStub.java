/*
 * Stand-in for the publisher's entry API, which can't be had here. It answers
 * GET /api/public/domain-entry?host=H&path=P&advance=0 over HTTPS on 127.0.0.1:443, with the key
 * store that -Djavax.net.ssl.keyStore names, from the plain-text table named on its command line.
 * Each table line holds a host, a path with its query, and what the publisher says of them: the
 * next location (a redirect), "final" or "unavailable". The table is read anew for each request; a
 * host and path that it doesn't hold get 404.
 */
package publisher;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class PublisherStub {
  public static void main(String[] args) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/api/public/domain-entry", exchange -> {
      Map<String, String> query = new HashMap<>();
      for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] pair = param.split("=", 2);
        query.put(pair[0], URLDecoder.decode(pair.length < 2 ? "" : pair[1], StandardCharsets.UTF_8));
      }
      String body = null;
      for (String line : Files.readAllLines(Paths.get(args[0]))) {
        String[] fields = line.trim().split("\\s+");
        if (fields.length != 3 || !fields[0].equals(query.get("host")) || !fields[1].equals(query.get("path"))) continue;
        body = "final".equals(fields[2]) ? "{\"redirect\":null,\"unavailable\":false}"
            : "unavailable".equals(fields[2]) ? "{\"redirect\":null,\"unavailable\":true}"
            : "{\"redirect\":\"" + fields[2].replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"unavailable\":false}";
        break;
      }
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }
}
