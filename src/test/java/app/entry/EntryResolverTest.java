package app.entry;

import static com.raltevia.app.MainActivityTest.SEED;
import static com.raltevia.app.MainActivityTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryResolverTest {
  @Test
  public void publicCallsBuildTheEntry() throws Exception {
    URI seed = EntryResolver.defaultEntry();
    assertEquals(URI.create("https://publisher.example/lobby?source=apk"), seed);
    // Host case is folded and the default port 443 dropped, leaving only scheme and lowercase
    // host.
    assertEquals("https://games.example", EntryResolver.originOf(URI.create("https://Games.Example:443/x")));
    assertEquals(URI.create("https://games.example/a"), EntryResolver.parseEntry("https://games.example/a"));
    assertEquals(
        URI.create("https://games.example/start?id=7&source=apk"),
        EntryResolver.appendAttribution(URI.create("https://games.example/start?id=7"), seed));
  }

  @Test
  public void originOfTakesPublicHttpsOnly() {
    // Refused here: plain http, user info, a non-default port, an IP literal, and localhost or the
    // .localhost, .local, .internal, .test and .invalid suffixes.
    for (String uri : new String[] {"http://games.example/", "https://user@games.example/",
        "https://games.example:8443/", "https://10.0.0.1/", "https://localhost/", "https://a.localhost/",
        "https://a.local/", "https://a.internal/", "https://a.test/", "https://a.invalid/"}) {
      assertNull(uri, EntryResolver.originOf(URI.create(uri)));
    }
  }

  @Test
  public void parseEntryRejectsNullMalformedAndOverlong() throws Exception {
    // The 22-character prefix plus 8170 a's gives exactly 8192 characters, the longest entry
    // accepted; one more character is rejected below.
    String path = "https://games.example/" + "a".repeat(8192 - 22);
    assertEquals(8192, EntryResolver.parseEntry(path).toASCIIString().length());
    for (String entry : new String[] {null, path + "a", "https://games example/"}) {
      assertThrows(IOException.class, () -> EntryResolver.parseEntry(entry));
    }
  }

  @Test
  public void appendAttributionMergesPathQueryAndFragment() throws Exception {
    URI seed = URI.create("https://publisher.example/lobby?source=apk&a=2#seed");
    // A root target takes the seed's path; its own query keys and fragment win.
    assertEquals(
        URI.create("https://games.example/lobby?a=1&source=apk#top"),
        EntryResolver.appendAttribution(URI.create("https://games.example/?a=1#top"), seed));
    // A non-root target keeps its own path and, having no query or fragment, takes the seed's.
    assertEquals(
        URI.create("https://games.example/x?source=apk&a=2#seed"),
        EntryResolver.appendAttribution(URI.create("https://games.example/x"), seed));
  }

  static void assertFails(String message, String... table) throws Exception {
    serve(table);
    EntryRequest request = new EntryRequest(EntryResolver.defaultEntry(), "test");
    assertEquals(message, assertThrows(IOException.class, () -> EntryResolver.resolve(request)).getMessage());
  }

  @Test
  public void resolveFollowsSixRedirectsAndRejectsBadAnswers() throws Exception {
    String[] hops = new String[7];
    hops[0] = SEED + "https://h1.example/";
    // Each hi.example line matches the seed's path and query, which attribution gives a root
    // target, and points on to the next host: seven redirects from the seed, one over the limit.
    for (int i = 1; i < 7; i++) hops[i] = "h" + i + ".example /lobby?source=apk https://h" + (i + 1) + ".example/";
    assertFails("App entry redirect limit", hops);
    // Ending the chain at h6 leaves six redirects, which are followed.
    hops[6] = "h6.example /lobby?source=apk final";
    serve(hops);
    EntryRequest request = new EntryRequest(EntryResolver.defaultEntry(), "test");
    assertEquals(URI.create("https://h6.example/lobby?source=apk"), EntryResolver.resolve(request).uri);
    // The seed's own root, after attribution, is the seed entry again.
    assertFails("App entry redirect loop", SEED + "https://publisher.example/");
    assertFails("Publisher entry unavailable");
    // A redirect target far past the 8192-character entry limit ends the resolve instead of being
    // followed.
    assertFails("Invalid publisher response", SEED + "https://games.example/" + "a".repeat(16384));
  }
}
