/*
 * Screens URLs for an embedded YouTube view and places that view on screen. `https` is the gate
 * that every URL check passes through: https scheme, a host, no user info, no explicit port and at
 * most 4096 characters. `launchUrl` rewrites accepted youtu.be and YouTube links into one
 * canonical form. `networkResource` allows listed domains and their subdomains, and `externalLink`
 * turns away local and IP-literal hosts. `bounds` computes a centred rectangle that slides
 * vertically.
 */
package com.talrenia.mirrorbear;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

public final class YouTubePolicy {
  private YouTubePolicy() {}

  /**
   * True for any character below 0x20 or equal to DEL. A null string has none.
   */
  private static boolean controls(String text) {
    if (text == null) return false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c < 0x20 || c == 0x7f) return true;
    }
    return false;
  }

  private static URI https(String input) {
    try {
      if (input == null || input.length() > 4096) return null;
      URI url = new URI(input);
      String host = url.getHost();
      // Any explicit port is rejected, even 443, because `getPort` returns -1 only when no port is
      // written.
      if (!"https".equals(url.getScheme()) || host == null || url.getUserInfo() != null || url.getPort() != -1) return null;
      return url;
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Returns the decoded value of the first pair whose key matches. It returns "" when the query is
   * absent, the key is missing, the pair has no value, or decoding fails on something such as a
   * bad percent escape.
   */
  private static String query(URI url, String key) {
    if (url.getRawQuery() == null) return "";
    try {
      for (String pair : url.getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        if (URLDecoder.decode(parts[0], "UTF-8").equals(key)) {
          return parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
        }
      }
    } catch (Exception ignored) {}
    return "";
  }

  public static String launchUrl(String input) {
    URI url = https(input);
    if (url == null) return null;
    String host = url.getHost().toLowerCase(Locale.ROOT);
    String path = url.getRawPath(), cleanPath = url.getPath();
    if (cleanPath == null || cleanPath.isEmpty()) {
      path = cleanPath = "/";
    }
    // These checks run on the decoded path, so "%2e%2e" is caught as "..". Any "." or ".." segment
    // is refused, as in "/a/../b" or "/.", and so are backslashes and control characters in the
    // path, query or fragment.
    if (cleanPath.contains("\\") || controls(cleanPath) || cleanPath.matches("(^|.*/)\\.\\.?(/.*|$)") ||
        controls(url.getQuery()) || controls(url.getFragment())) return null;
    if (host.equals("youtu.be")) {
      String id = cleanPath.substring(1);
      // The id is whatever follows the first slash. A path with more segments fails the
      // 11-character pattern.
      if (!id.matches("[A-Za-z0-9_-]{11}")) return null;
      String start = query(url, "t");
      // A time such as "1h2m3s" is kept. Any other t value is dropped, and the link itself is
      // still accepted.
      return "https://www.youtube.com/watch?v=" + id + (start.matches("[0-9hms]{1,12}") ? "&t=" + start : "");
    }
    if (!(host.equals("www.youtube.com") || host.equals("m.youtube.com") || host.equals("music.youtube.com") || host.equals("youtube.com"))) return null;
    return "https://" + (host.equals("youtube.com") ? "www.youtube.com" : host) + path +
        (url.getRawQuery() == null ? "" : "?" + url.getRawQuery()) + (url.getRawFragment() == null ? "" : "#" + url.getRawFragment());
  }

  public static boolean networkResource(String input) {
    URI url = https(input);
    if (url == null) return false;
    String host = url.getHost().toLowerCase(Locale.ROOT);
    for (String approved : new String[] {"youtube.com", "youtube-nocookie.com", "youtu.be", "googlevideo.com", "ytimg.com", "ggpht.com",
        "googleusercontent.com", "gstatic.com", "google.com", "googleapis.com", "doubleclick.net", "googleadservices.com",
        "googlesyndication.com", "google-analytics.com"}) {
      // The match needs a dot boundary: "i.ytimg.com" passes but "notytimg.com" does not.
      if (host.equals(approved) || host.endsWith("." + approved)) return true;
    }
    return false;
  }

  public static boolean externalLink(String input) {
    URI url = https(input);
    if (url == null) return false;
    String host = url.getHost().toLowerCase(Locale.ROOT);
    // Requires a dotted name. Hosts made only of digits and dots are refused as IPv4 literals, and
    // hosts containing ':' as IPv6 literals. The asset host and local-style suffixes are refused
    // as well.
    return host.contains(".") && !host.matches("[0-9.]+") && !host.contains(":") &&
        !host.equals("appassets.androidplatform.net") && !host.endsWith(".localhost") &&
        !host.endsWith(".local") && !host.endsWith(".internal");
  }

  public static final class Bounds {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    /**
     * The vertical slack inside which `y` slides.
     */
    public final int travel;

    private Bounds(int x, int y, int width, int height, int travel) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.travel = travel;
    }
  }

  /**
   * For area 400, stage 300, layout 1 and offset 0.5: margin is 8; the space is 384x284; width is
   * max(320, 315) = 320; height is max(240, 233) = 240; travel is 44, so x = 40 and y = 8 + 22 =
   * 30.
   */
  public static Bounds bounds(int area, int stage, int layout, double offset) {
    int safeArea = Math.max(0, area);
    int safeStage = Math.max(0, stage);
    int margin = Math.min(8, Math.min(safeArea, safeStage) / 8);
    int availableWidth = Math.max(0, safeArea - 2 * margin);
    int availableHeight = Math.max(0, safeStage - 2 * margin);
    // Layout 0 gives 0.64, layout 2 gives 1.0, and any other value gives 0.82.
    double ratio = layout == 0 ? 0.64 : layout == 2 ? 1.0 : 0.82;
    // A minimum of 320x240 is kept unless the available space is smaller than that.
    int width = Math.min(availableWidth, Math.max(Math.min(320, availableWidth), (int) Math.round(availableWidth * ratio)));
    int height = Math.min(availableHeight, Math.max(Math.min(240, availableHeight), (int) Math.round(availableHeight * ratio)));
    int travel = availableHeight - height;
    // A NaN or infinite offset centres the view. Other offsets are clamped to the range 0 to 1.
    double normalized = Double.isFinite(offset) ? Math.max(0, Math.min(1, offset)) : 0.5;
    return new Bounds((safeArea - width) / 2, margin + (int) Math.round(travel * normalized), width, height, travel);
  }
}
