/*
 * Time of the last gesture in uptime milliseconds (-1 once used) and the URL it navigated to, if
 * any.
 */
package app.entry;

public final class GestureState {
  public long time;
  public String url;
}
