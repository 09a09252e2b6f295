/*
 * Maps content-service ids to home pages and display labels, and sorts URLs into services.
 * service() asks YouTubePolicy first, then parses the value as a strict https URI and matches
 * exact host names. launchUrl, navigation and protectedMedia all build on service().
 * networkResource instead accepts a fixed set of root domains per service and any subdomain of
 * them.
 */
package com.talrenia.mirrorbear;

import java.net.URI;
import java.util.Locale;

public final class ContentPolicy {
    private ContentPolicy() {}
    /**
     * Lists the ids that home, label and the policy methods recognise; any other id gets null from
     * home, the fallback label and false from the checks.
     */
    public static final String[] SERVICES = {"youtube", "tving", "netflix", "disneyplus"};

    public static String home(String service) {
        switch (service) {
            case "youtube": return "https://www.youtube.com/";
            case "tving": return "https://www.tving.com/";
            case "netflix": return "https://www.netflix.com/";
            case "disneyplus": return "https://www.disneyplus.com/";
            default: return null;
        }
    }

    public static String label(String service) {
        switch (service) {
            case "youtube": return "YouTube";
            case "tving": return "TVING";
            case "netflix": return "NETFLIX";
            case "disneyplus": return "Disney+";
            default: return "콘텐츠";
        }
    }

    /**
     * Returns null instead of throwing: a null value, a value longer than 4096 chars or a syntax
     * error all give null.
     */
    private static URI parse(String value) {
        try {
            if (value == null || value.length() > 4096) return null;
            URI uri = new URI(value);
            // Requires https, a host, no user info and no explicit port, so a URL that names port
            // 443 is still rejected; CR, LF, NUL or a backslash anywhere in the raw text also
            // rejects it, and (?s) lets the match cross line breaks.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getPort() != -1 || value.matches("(?s).*[\\r\\n\\x00\\\\].*")) return null;
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares exactly and is case-sensitive, so callers lowercase the host first.
     */
    private static boolean host(String value, String... allowed) {
        for (String candidate : allowed) if (value.equals(candidate)) return true;
        return false;
    }

    public static String service(String value) {
        String youtube = YouTubePolicy.launchUrl(value);
        if (youtube != null) return "youtube";
        URI uri = parse(value);
        if (uri == null) return null;
        // Hosts must match exactly, so a subdomain such as m.netflix.com gives null here, unlike
        // in networkResource.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("tving.com") || host.equals("www.tving.com") || host.equals("user.tving.com")) return "tving";
        if (host.equals("netflix.com") || host.equals("www.netflix.com")) return "netflix";
        if (host.equals("disneyplus.com") || host.equals("www.disneyplus.com")) return "disneyplus";
        return null;
    }

    public static String launchUrl(String value) {
        String id = service(value);
        if (id == null) return null;
        // For YouTube this returns the URL from YouTubePolicy; for the other services it returns
        // the input unchanged.
        return id.equals("youtube") ? YouTubePolicy.launchUrl(value) : value;
    }

    /**
     * Allows pages of the service itself, and adds fixed sign-in hosts only for tving and
     * disneyplus.
     */
    public static boolean navigation(String id, String value) {
        if (id == null) return false;
        if (id.equals(service(value))) return true;
        URI uri = parse(value);
        if (uri == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (id.equals("tving") && host(host, "auth.tving.com")) return true;
        return id.equals("disneyplus") && host(host, "login.disney.com", "identity.disney.com", "my.disney.com");
    }

    /**
     * id must be non-null because equals is called on it.
     */
    public static boolean networkResource(String id, String value) {
        if (id.equals("youtube")) return YouTubePolicy.networkResource(value);
        URI uri = parse(value);
        if (uri == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String[] roots;
        switch (id) {
            case "tving": roots = new String[]{"tving.com", "cjone.com", "tvingcdn.com", "akamaized.net", "akamaihd.net"}; break;
            case "netflix": roots = new String[]{"netflix.com", "netflix.net", "nflxext.com", "nflximg.com", "nflximg.net", "nflxso.net", "nflxvideo.net"}; break;
            case "disneyplus": roots = new String[]{"disneyplus.com", "disney.com", "bamgrid.com", "dssott.com", "dssedge.com", "disney-plus.net", "disney.demdex.net"}; break;
            default: return false;
        }
        for (String root : roots) {
            // The leading dot stops lookalike hosts: video.netflix.com matches netflix.com, but
            // evilnetflix.com does not.
            if (host.equals(root) || host.endsWith("." + root)) return true;
        }
        return false;
    }

    /**
     * True only for a request asking for exactly one resource, the protected-media id, from a page
     * whose service equals id.
     */
    public static boolean protectedMedia(String id, String pageUrl, String[] resources) {
        return id.equals(service(pageUrl))
                && resources != null
                && resources.length == 1
                && resources[0].equals(android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    }
}
