/*
 * Unit tests for ServerConnectionPolicy and ServerConnectionDiagnostics. The first normalises an
 * https origin, a SHA-256-length hex fingerprint and a credential, and allow-lists method and path
 * pairs. The second judges health replies and maps exceptions to short codes and user messages.
 * Every refusal in the policy surfaces as IllegalArgumentException, and permitted returns false
 * rather than throwing.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class ServerConnectionTest {
    @Test public void originIsNormalisedOrRefused() {
        // Surrounding spaces and a lone trailing slash are trimmed and the host is lowercased,
        // while the port is kept.
        assertEquals("https://gateway.example:8443", ServerConnectionPolicy.origin(" https://Gateway.Example:8443/ "));
        assertEquals(GatewayDefaults.URL, ServerConnectionPolicy.origin(GatewayDefaults.URL));
        // Refused: http, an uppercase scheme, user info, any path, query or fragment, port 0, an
        // empty host, and null. All of them give the same message.
        for (String refused : new String[]{"http://gateway.example", "HTTPS://gateway.example", "https://me@gateway.example",
                "https://gateway.example/api", "https://gateway.example?x=1", "https://gateway.example#x",
                "https://gateway.example:0", "https:///path", null})
            assertEquals(String.valueOf(refused), "연결 파일의 HTTPS 서버 주소를 확인해 주세요.",
                    assertThrows(IllegalArgumentException.class, () -> ServerConnectionPolicy.origin(refused)).getMessage());
    }

    @Test public void fingerprintAndCredential() {
        String hex = "AB".repeat(32);
        // A null fingerprint gives the empty string instead of an error.
        assertEquals("", ServerConnectionPolicy.fingerprint(null));
        // The regex puts a colon after each pair except the last, giving AB:AB:...:AB. The result
        // drops the colons and lowercases to 64 hex digits.
        assertEquals("ab".repeat(32), ServerConnectionPolicy.fingerprint(hex.replaceAll("(..)(?!$)", "$1:")));
        // 63 digits, or 64 characters that are not hex, are refused.
        assertThrows(IllegalArgumentException.class, () -> ServerConnectionPolicy.fingerprint(hex.substring(1)));
        assertThrows(IllegalArgumentException.class, () -> ServerConnectionPolicy.fingerprint("g".repeat(64)));
        // A 22-character credential made of letters, digits, - and _ is accepted. 21 characters,
        // 257 characters, + characters and null are refused.
        assertEquals("a-b_" + "c".repeat(18), ServerConnectionPolicy.credential("a-b_" + "c".repeat(18)));
        for (String refused : new String[]{"c".repeat(21), "c".repeat(257), "+".repeat(22), null})
            assertThrows(IllegalArgumentException.class, () -> ServerConnectionPolicy.credential(refused));
    }

    @Test public void permittedRoutes() {
        // Each route allows its own methods: health takes GET only, jobs takes POST, and a single
        // job id takes DELETE but not PATCH.
        assertTrue(ServerConnectionPolicy.permitted("GET", "/api/ai/health"));
        assertFalse(ServerConnectionPolicy.permitted("POST", "/api/ai/health"));
        // A query is refused on capabilities, but the account users route accepts one.
        assertFalse(ServerConnectionPolicy.permitted("GET", "/api/ai/v1/capabilities?x=1"));
        assertTrue(ServerConnectionPolicy.permitted("POST", "/api/ai/jobs"));
        assertTrue(ServerConnectionPolicy.permitted("DELETE", "/api/ai/jobs/job_1-a"));
        assertFalse(ServerConnectionPolicy.permitted("PATCH", "/api/ai/jobs/job_1"));
        assertTrue(ServerConnectionPolicy.permitted("GET", "/api/devices"));
        assertTrue(ServerConnectionPolicy.permitted("DELETE", "/api/devices/d1"));
        assertFalse(ServerConnectionPolicy.permitted("GET", "/api/devices/d1"));
        assertTrue(ServerConnectionPolicy.permitted("POST", "/api/ai/v1/consultation-summary"));
        assertFalse(ServerConnectionPolicy.permitted("POST", "/api/ai/v1/other"));
        // The account users route allows up to three segments after users; a fourth is refused, as
        // is any other account path.
        assertTrue(ServerConnectionPolicy.permitted("PUT", "/api/account/users/a/b/c?page=2"));
        assertFalse(ServerConnectionPolicy.permitted("GET", "/api/account/users/a/b/c/d"));
        assertFalse(ServerConnectionPolicy.permitted("GET", "/api/account/other"));
    }

    @Test public void permittedRefusesTraversalAndOddForms() {
        // Refused: dot segments, empty segments, percent escapes, fragments, relative paths,
        // backslashes, a trailing newline and null. Methods must be uppercase, and HEAD is not
        // listed at all.
        for (String path : new String[]{"/api/account/../ai/health", "/api//ai/health", "/api/ai/jobs/%41",
                "/api/ai/health#x", "api/ai/health", "/api/ai\\health", "/api/ai/health\n", null})
            assertFalse(String.valueOf(path), ServerConnectionPolicy.permitted("GET", path));
        assertFalse(ServerConnectionPolicy.permitted("HEAD", "/api/ai/health"));
        assertFalse(ServerConnectionPolicy.permitted("get", "/api/ai/health"));
    }

    @Test public void healthNeedsCapabilityForConnectOnly() {
        // Health needs status 200 and a known service name. mirrorbear-connect also needs the
        // capability flag, which the remote gateway does not.
        assertTrue(ServerConnectionDiagnostics.healthy(200, "mirrorbear-remote-gateway", false));
        assertFalse(ServerConnectionDiagnostics.healthy(200, "mirrorbear-connect", false));
        assertTrue(ServerConnectionDiagnostics.healthy(200, "mirrorbear-connect", true));
        assertFalse(ServerConnectionDiagnostics.healthy(503, "mirrorbear-remote-gateway", true));
        assertFalse(ServerConnectionDiagnostics.healthy(200, "other", true));
    }

    @Test public void codesLookThroughCausesOnlyForCertificateDates() {
        // Certificate date errors are found through causes: here the expired certificate lies two
        // levels under the handshake exception.
        assertEquals("TLS_CERTIFICATE_DATE", ServerConnectionDiagnostics.code(
                new SSLHandshakeException("x") {{ initCause(new IOException(new CertificateExpiredException())); }}));
        assertEquals("TLS_CERTIFICATE_DATE", ServerConnectionDiagnostics.code(new CertificateNotYetValidException()));
        Throwable deep = new CertificateExpiredException();
        // Eight wrappers put the expired certificate too deep, so the generic code comes back.
        for (int depth = 0; depth < 8; depth++) deep = new IOException(deep);
        assertEquals("CONNECTION_FAILED", ServerConnectionDiagnostics.code(deep));
        assertEquals("TLS_FAILED", ServerConnectionDiagnostics.code(new SSLHandshakeException("x")));
        assertEquals("NETWORK_TIMEOUT", ServerConnectionDiagnostics.code(new SocketTimeoutException()));
        // Other codes come from the outer exception only, so a wrapped timeout also gives
        // CONNECTION_FAILED.
        assertEquals("CONNECTION_FAILED", ServerConnectionDiagnostics.code(new IOException(new SocketTimeoutException())));
        assertEquals("DNS_FAILED", ServerConnectionDiagnostics.code(new UnknownHostException()));
        assertEquals("NETWORK_UNREACHABLE", ServerConnectionDiagnostics.code(new ConnectException()));
    }

    @Test public void messagesPassOnlyShortKoreanText() {
        // Built-in messages end with their code in brackets.
        assertTrue(ServerConnectionDiagnostics.message(new UnknownHostException()).endsWith("[DNS_FAILED]"));
        // A short Korean message passes unchanged. English, empty and 300-character messages are
        // replaced by the fixed text.
        assertEquals("서버가 요청을 거절했습니다.", ServerConnectionDiagnostics.message(new IOException("서버가 요청을 거절했습니다.")));
        String fixed = "서버 요청을 완료하지 못했습니다. 서버 설정에서 연결 진단을 실행해 주세요. [CONNECTION_FAILED]";
        assertEquals(fixed, ServerConnectionDiagnostics.message(new IOException("refused")));
        assertEquals(fixed, ServerConnectionDiagnostics.message(new IOException()));
        assertEquals(fixed, ServerConnectionDiagnostics.message(new IOException("가".repeat(300))));
    }
}
