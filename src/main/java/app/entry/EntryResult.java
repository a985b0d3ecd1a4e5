/*
 * Status and optional next location from one publisher lookup hop.
 */
package app.entry;

public final class EntryResult {
  public final int status;
  public final String location;

  public EntryResult(int status, String location) {
    this.status = status;
    this.location = location;
  }
}
