/*
 * Checks and normalizes connection-file values (server origin, certificate fingerprint, device
 * credential) and decides which method and path pairs may be sent. The value checks throw
 * IllegalArgumentException with a Korean message, and permitted returns false instead.
 */
package com.talrenia.mirrorbear;

import java.net.URI;
import java.util.Locale;

public final class ServerConnectionPolicy {
    private ServerConnectionPolicy() {}

    /**
     * An upper-case host with a trailing slash comes back as a lowercase https origin with no
     * path, keeping any explicit port.
     */
    public static String origin(String value) {
        try {
            // A null value throws NullPointerException here, which the catch turns into the same
            // IllegalArgumentException.
            URI uri = new URI(value.trim());
            boolean rootPath = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                    || uri.getRawPath().equals("/");
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null || !rootPath
                    || uri.getPort() == 0 || uri.getPort() < -1 || uri.getPort() > 65535) {
                throw new IllegalArgumentException();
            }
            // The result is rebuilt from scheme, lowercased host and port only, so nothing else
            // from the input survives.
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(),
                    null, null, null).toASCIIString();
        } catch (Exception exception) {
            throw new IllegalArgumentException("연결 파일의 HTTPS 서버 주소를 확인해 주세요.");
        }
    }

    public static String fingerprint(String value) {
        // Null or empty returns an empty string instead of failing.
        if (value == null || value.isEmpty()) return "";
        // Colons are removed and hex is lowercased; 64 hex digits (32 bytes) are required.
        String fingerprint = value.replace(":", "").toLowerCase(Locale.ROOT);
        if (!fingerprint.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("서버 인증서 지문을 확인해 주세요.");
        }
        return fingerprint;
    }

    public static String credential(String value) {
        // Must be 22 to 256 letters, digits, '_' or '-'.
        if (value == null || !value.matches("[A-Za-z0-9_-]{22,256}")) {
            throw new IllegalArgumentException("기기 연결 코드를 확인해 주세요.");
        }
        return value;
    }

    /**
     * method must be non-null because the regex call runs outside the try. These string checks
     * reject backslash, '#', '//', '..', CR, LF and NUL before any URI parsing.
     */
    public static boolean permitted(String method, String path) {
        if (path == null || path.length() > 4096 || !path.startsWith("/")
                || path.contains("\\") || path.contains("#") || path.contains("//")
                || path.contains("..") || path.matches(".*[\\r\\n\\x00].*")
                || !method.matches("GET|POST|PATCH|PUT|DELETE")) {
            return false;
        }
        try {
            URI uri = new URI(path);
            if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null) {
                return false;
            }
            String target = uri.getRawPath();
            // Any percent escape is rejected, so encoded slashes or dots cannot slip past the
            // raw-path patterns.
            if (target.contains("%")) return false;
            // Most endpoints need one exact method and no query string.
            if (target.equals("/api/ai/health") || target.equals("/api/ai/v1/capabilities")) {
                return method.equals("GET") && uri.getRawQuery() == null;
            }
            if (target.equals("/api/ai/jobs")) {
                return method.equals("POST") && uri.getRawQuery() == null;
            }
            if (target.matches("/api/ai/jobs/[A-Za-z0-9_-]{1,80}")) {
                return (method.equals("GET") || method.equals("DELETE")) && uri.getRawQuery() == null;
            }
            if (target.equals("/api/devices")) {
                return method.equals("GET") && uri.getRawQuery() == null;
            }
            if (target.matches("/api/devices/[A-Za-z0-9_-]{1,80}")) {
                return method.equals("DELETE") && uri.getRawQuery() == null;
            }
            if (target.matches("/api/ai/v1/(translate|transcribe|recommend|generate|scalp|cancel|assistant|consultation-summary)")) {
                return method.equals("POST") && uri.getRawQuery() == null;
            }
            // Under /api/account/ any of the five methods and any query string pass. The path
            // needs a listed first segment plus up to three id segments, so users/abc/roles
            // matches.
            if (!target.startsWith("/api/account/")) return false;
            return target.substring("/api/account/".length()).matches(
                    "(session|login|register|logout|password|users|invites|customers|integrations|audit|me)(/[A-Za-z0-9_-]{1,80}){0,3}");
        } catch (Exception exception) {
            return false;
        }
    }
}
