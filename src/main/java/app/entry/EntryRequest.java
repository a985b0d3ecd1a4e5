/*
 * Request state shared across threads: the volatile cancelled flag and connection let another
 * thread stop resolve, and it also carries the publisher origin and the User-Agent.
 */
package app.entry;

import java.io.IOException;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

public final class EntryRequest {
  public volatile boolean cancelled;
  public volatile HttpsURLConnection connection;
  public final String baseUrl;
  public final String userAgent;

  public EntryRequest(URI entry, String userAgent) throws IOException {
    baseUrl = EntryResolver.originOf(entry);
    if (baseUrl == null) throw new IOException("Invalid publisher");
    this.userAgent = userAgent;
  }
}
