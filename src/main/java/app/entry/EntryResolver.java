/*
 * Turns the built-in entry URL into the final page to load by asking the publisher's domain-entry
 * endpoint where each URL leads, one hop at a time. resolve follows those answers under one
 * 20-second deadline, at most six redirects and a loop check. It validates every hop through
 * originOf and carries the seed's query parameters forward with appendAttribution. It returns a
 * ResolvedEntry holding the final URI and the origins the WebView may show. Its blocking network
 * steps check cancellation and interruption between stages.
 */
package app.entry;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class EntryResolver {
  /**
   * Falls back to the seed's path and fragment where the target has none, and adds every seed
   * query parameter whose key the target does not already carry.
   */
  public static URI appendAttribution(URI target, URI seed) throws IOException {
    // A target with no path takes the seed's path and keeps its own query and fragment; for
    // example, a bare origin with ?x=1 and seed path /lobby becomes that origin + /lobby?x=1.
    String path = target.getRawPath();
    if (path == null || path.length() == 0 || "/".equals(path)) {
      String entry = originOf(target) + seed.getRawPath();
      if (target.getRawQuery() != null) entry += "?" + target.getRawQuery();
      target =
          parseEntry(target.getRawFragment() == null ? entry : entry + "#" + target.getRawFragment());
    }
    String value = target.toASCIIString();
    int marker = value.indexOf('#');
    // The target's own fragment wins; the seed's fragment is added at the end only when the target
    // has none.
    String fragment = marker < 0 ? seed.getRawFragment() == null ? "" : "#" + seed.getRawFragment() : value.substring(marker);
    String base = marker < 0 ? value : value.substring(0, marker);
    // Keys are compared after URL-decoding, so seed a=1 is skipped if the target has %61=2. A
    // parameter that is added keeps its raw encoded form.
    for (String param : seed.getRawQuery() == null ? new String[0] : seed.getRawQuery().split("&")) {
      if (param.length() == 0) continue;
      int split = param.indexOf('=');
      String encodedKey = split < 0 ? param : param.substring(0, split);
      String key;
      try {
        // URLDecoder throws IllegalArgumentException on a bad percent escape such as %zz, and it
        // is rethrown as an IOException.
        key = URLDecoder.decode(encodedKey, "UTF-8");
      } catch (IllegalArgumentException error) {
        throw new IOException("Invalid entry attribution", error);
      }
      // The check reads the target's query, not base, so a key repeated in the seed is appended
      // once for each time it occurs.
      String existingQuery = target.getRawQuery();
      boolean exists = false;
      if (existingQuery != null) {
        for (String existing : existingQuery.split("&")) {
          int existingSplit = existing.indexOf('=');
          String existingEncodedKey = existingSplit < 0 ? existing : existing.substring(0, existingSplit);
          try {
            if (key.equals(URLDecoder.decode(existingEncodedKey, "UTF-8"))) {
              exists = true;
              break;
            }
          } catch (IllegalArgumentException error) {
            throw new IOException("Invalid entry attribution", error);
          }
        }
      }
      if (!exists) {
        // The separator is '?' when base has no query yet, nothing when it already ends in '?' or
        // '&', and '&' otherwise.
        base +=
            (base.indexOf('?') < 0 ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&")
                + param;
      }
    }
    // The merged URI is validated again, so attribution that pushes it past 8192 characters fails.
    return parseEntry(base + fragment);
  }

  /** The built-in entry URL; an empty or root path is replaced by "/lobby". */
  public static URI defaultEntry() throws IOException {
    URI uri = parseEntry("https://publisher.example/?source=apk");
    String path = uri.getRawPath();
    if (path == null || path.length() == 0 || "/".equals(path)) {
      String entry = originOf(uri) + "/lobby";
      if (uri.getRawQuery() != null) entry += "?" + uri.getRawQuery();
      uri =
          parseEntry(uri.getRawFragment() == null ? entry : entry + "#" + uri.getRawFragment());
    }
    return uri;
  }

  /** Returns "https://host" for a plain public HTTPS URI on the default port, otherwise null. */
  public static String originOf(URI uri) {
    String host;
    // An explicit port 443 is accepted but dropped from the result, so a URL with :443 and the
    // same URL without it give the same origin.
    if (!"https".equalsIgnoreCase(uri.getScheme())
        || uri.getRawUserInfo() != null
        || uri.getHost() == null
        || uri.getPort() != -1 && uri.getPort() != 443) return null;
    host = uri.getHost().toLowerCase(Locale.US);
    // The host must be dotted labels of 1 to 63 lowercase letters, digits or inner hyphens, 253
    // characters at most. Single-label names fail, and so do all-numeric dotted hosts such as IPv4
    // literals and the listed special-use suffixes.
    return host.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+")
            && host.length() <= 253
            && !host.matches("[0-9.]+")
            && !host.endsWith(".localhost")
            && !host.endsWith(".local")
            && !host.endsWith(".internal")
            && !host.endsWith(".test")
            && !host.endsWith(".invalid")
            ? "https://" + host
            : null;
  }

  /**
   * Null, unparsable, non-public-HTTPS and over-8192-character entries all end in an IOException.
   */
  public static URI parseEntry(String entry) throws IOException {
    if (entry == null) throw new IOException("Invalid app entry");
    try {
      URI uri = new URI(entry);
      if (originOf(uri) == null || uri.toASCIIString().length() > 8192) {
        throw new IOException("Invalid HTTPS app entry");
      }
      return uri;
    } catch (URISyntaxException error) {
      throw new IOException("Invalid app entry", error);
    }
  }

  /** Asks the publisher where the entry URL leads and follows its redirects. */
  public static ResolvedEntry resolve(EntryRequest request) throws IOException {
    URI seed = defaultEntry();
    URI target = seed;
    LinkedHashSet<String> hosts = new LinkedHashSet<>();
    LinkedHashSet<String> visited = new LinkedHashSet<>();
    // One 20-second budget covers every hop, and each connection gets the smaller of 5 seconds and
    // the time left; for example, 3200 ms left gives a 3200 ms timeout.
    long deadline = System.nanoTime() + 20000000000L;
    for (int redirects = 0; ; redirects++) {
      if (Thread.currentThread().isInterrupted()) {
        throw new IOException("App entry resolution cancelled");
      }
      // Loop detection ignores the fragment, so two hops that differ only after # count as the
      // same URL.
      String location = target.toASCIIString().split("#", 2)[0];
      if (!visited.add(location)) throw new IOException("App entry redirect loop");
      long remaining = (deadline - System.nanoTime()) / 1000000L;
      if (remaining <= 0) throw new IOException("App entry resolution timed out");
      int timeout = (int) Math.min(5000L, remaining);
      if (request.cancelled || Thread.currentThread().isInterrupted()) {
        throw new IOException("Entry request cancelled");
      }
      String path = target.getRawPath();
      if (target.getRawQuery() != null) {
        path += "?" + target.getRawQuery();
      }
      // The lookup always goes to request.baseUrl, whatever host the current hop is on; the hop's
      // host and its path plus query are sent URL-encoded.
      URL endpoint =
          new URL(
              request.baseUrl
                  + "/api/public/domain-entry?host="
                  + URLEncoder.encode(target.getHost(), "UTF-8")
                  + "&path="
                  + URLEncoder.encode(path, "UTF-8")
                  + "&advance=0");
      HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
      // Publishing the connection lets another thread disconnect it to break a blocking read; the
      // finally block clears it only if it still holds this connection.
      request.connection = connection;
      EntryResult result;
      try {
        if (request.cancelled) throw new IOException("Entry request cancelled");
        // Automatic HTTP redirects are off because the publisher reports the next hop in the JSON
        // body.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", request.userAgent);
        connection.setRequestProperty("Accept", "application/json");
        // Cookies from the WebView's store for the publisher origin are sent along with each
        // lookup.
        String cookie = CookieManager.getInstance().getCookie(request.baseUrl);
        if (cookie != null && cookie.length() > 0) {
          connection.setRequestProperty("Cookie", cookie);
        }
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
          throw new IOException("Publisher entry unavailable");
        }
        String type = connection.getContentType();
        if (type == null || !"application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.US))) {
          throw new IOException("Invalid publisher response");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = connection.getInputStream();
        try {
          byte[] buffer = new byte[2048];
          int count;
          // The body is capped at 16384 bytes; a read that would pass the cap aborts, and so does
          // cancellation or interruption between reads.
          while ((count = input.read(buffer)) != -1) {
            if (request.cancelled
                || Thread.currentThread().isInterrupted()
                || output.size() + count > 16384) {
              throw new IOException("Invalid publisher response");
            }
            output.write(buffer, 0, count);
          }
        } finally {
          input.close();
        }
        JSONTokener tokens = new JSONTokener(new String(output.toByteArray(), "UTF-8"));
        Object decoded = tokens.nextValue();
        // nextClean returns 0 only at the end of input, so anything after the JSON object besides
        // whitespace is rejected.
        if (!(decoded instanceof JSONObject) || tokens.nextClean() != 0) {
          throw new IOException("Invalid publisher response");
        }
        JSONObject body = (JSONObject) decoded;
        // The body must hold both keys, with unavailable exactly false. A redirect of null ends
        // the walk at this hop, a non-empty string gives the next URL, and anything else fails.
        if (!body.has("redirect")
            || !body.has("unavailable")
            || !Boolean.FALSE.equals(body.opt("unavailable"))) {
          throw new IOException("Publisher entry unavailable");
        }
        Object redirect = body.opt("redirect");
        if (redirect == JSONObject.NULL) {
          result = new EntryResult(HttpsURLConnection.HTTP_OK, null);
        } else if (redirect instanceof String && ((String) redirect).length() != 0) {
          result = new EntryResult(HttpsURLConnection.HTTP_MOVED_TEMP, (String) redirect);
        } else {
          throw new IOException("Invalid publisher entry");
        }
      } catch (IOException error) {
        throw error;
      } catch (Exception error) {
        throw new IOException("Invalid publisher response", error);
      } finally {
        if (request.connection == connection) request.connection = null;
        connection.disconnect();
      }
      if (result.status == HttpsURLConnection.HTTP_OK) {
        if (System.nanoTime() > deadline || Thread.currentThread().isInterrupted()) {
          throw new IOException("App entry resolution timed out");
        }
        // Only the seed's origin and the final target's origin are allowed; origins of the hops in
        // between are not added.
        hosts.add(originOf(seed));
        hosts.add(originOf(target));
        return new ResolvedEntry(target, hosts);
      }
      if (result.status != HttpsURLConnection.HTTP_MOVED_TEMP) {
        throw new IOException("App entry unavailable");
      }
      // redirects counts the hops already followed, so six redirects are followed and a seventh
      // redirect answer throws.
      if (redirects >= 6
          || result.location == null
          || result.location.length() == 0) {
        throw new IOException("App entry redirect limit");
      }
      try {
        // Each redirect target must itself be a public HTTPS URL of at most 8192 characters before
        // the seed's attribution is merged in.
        target = new URI(result.location);
        if (originOf(target) == null || target.toASCIIString().length() > 8192) {
          throw new IOException("Invalid HTTPS app entry");
        }
        target = appendAttribution(target, seed);
      } catch (URISyntaxException error) {
        throw new IOException("Invalid app entry redirect", error);
      }
    }
  }
}
