/*
 * Turns connection results and errors into short codes and Korean user messages. healthy checks a
 * status and service pair. code looks through the cause chain for certificate date errors, then
 * checks only the outer error's type. message maps each code to fixed text.
 */
package com.talrenia.mirrorbear;

public final class ServerConnectionDiagnostics {
    private ServerConnectionDiagnostics() {}

    public static boolean healthy(int status, String service, boolean capability) {
        // Because && binds tighter than ||, a mirrorbear-connect service counts only when
        // capability is true. service must be non-null.
        return status == 200 && (service.equals("mirrorbear-remote-gateway")
                || service.equals("mirrorbear-connect") && capability);
    }

    public static String code(Throwable error) {
        // Walks at most eight levels of the cause chain.
        Throwable current = error;
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            if (current instanceof java.security.cert.CertificateExpiredException
                    || current instanceof java.security.cert.CertificateNotYetValidException) {
                return "TLS_CERTIFICATE_DATE";
            }
        }
        // These checks look only at the outer error, so a SocketTimeoutException wrapped in
        // another exception gives CONNECTION_FAILED.
        if (error instanceof javax.net.ssl.SSLException) return "TLS_FAILED";
        if (error instanceof java.net.SocketTimeoutException) return "NETWORK_TIMEOUT";
        if (error instanceof java.net.UnknownHostException) return "DNS_FAILED";
        if (error instanceof java.net.ConnectException) return "NETWORK_UNREACHABLE";
        return "CONNECTION_FAILED";
    }

    public static String message(Throwable error) {
        switch (code(error)) {
            case "TLS_CERTIFICATE_DATE": return "보안 인증서 날짜를 확인하지 못했습니다. 기기의 날짜·시간을 자동 설정으로 바꾼 뒤 다시 시도해 주세요. [TLS_CERTIFICATE_DATE]";
            case "TLS_FAILED": return "보안 연결에 실패했습니다. 기기 날짜·시간과 Android 시스템 업데이트를 확인해 주세요. [TLS_FAILED]";
            case "NETWORK_TIMEOUT": return "서버 응답 시간이 초과되었습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요. [NETWORK_TIMEOUT]";
            case "DNS_FAILED": return "서버 주소를 찾지 못했습니다. Wi-Fi와 인터넷 연결을 확인해 주세요. [DNS_FAILED]";
            case "NETWORK_UNREACHABLE": return "서버에 연결하지 못했습니다. 네트워크와 서버 상태를 확인해 주세요. [NETWORK_UNREACHABLE]";
            default:
                // The error's own message is shown only if it contains a Hangul syllable and is
                // under 300 chars; a null message gets the generic text.
                String message = error.getMessage();
                return message == null || !message.matches("(?s).*[가-힣].*") || message.length() >= 300
                        ? "서버 요청을 완료하지 못했습니다. 서버 설정에서 연결 진단을 실행해 주세요. [CONNECTION_FAILED]"
                        : message;
        }
    }
}
