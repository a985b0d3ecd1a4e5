/*
 * The final entry URI plus a read-only copy of the allowed origins that keeps resolve's insertion
 * order.
 */
package app.entry;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ResolvedEntry {
  public final URI uri;
  public final Set<String> hosts;

  public ResolvedEntry(URI uri, LinkedHashSet<String> hosts) {
    this.uri = uri;
    this.hosts = Collections.unmodifiableSet(new LinkedHashSet<>(hosts));
  }
}
