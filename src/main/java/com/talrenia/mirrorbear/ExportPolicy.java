/*
 * Checks an export's file name, MIME type and Base64 payload, and turns a String into a byte
 * InputStream. validate throws IllegalArgumentException with a Korean message at the first check
 * that fails. It checks size from the Base64 length and padding without decoding.
 */
package com.talrenia.mirrorbear;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ExportPolicy {
    private ExportPolicy() {}

    private static final Set<String> MIME = new HashSet<>(Arrays.asList(
            "image/png", "image/jpeg", "image/webp", "application/json", "text/plain"));
    public static final int MAX_BYTES = 20 * 1024 * 1024;

    /**
     * This is the encoded length of MAX_BYTES: (20971520 + 2) / 3 = 6990507 groups, times 4 =
     * 27962028 chars.
     */
    public static final int MAX_BASE64 = 4 * ((MAX_BYTES + 2) / 3);

    public static void validate(String name, String mime, String base64) {
        if (name == null || name.trim().isEmpty() || name.length() > 120
                || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("잘못된 파일 이름입니다.");
        }
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            // Rejects control chars below 32, DEL and the path or reserved characters listed in
            // the string.
            if (value < 32 || value == 127 || "\\/:*?\"<>|".indexOf(value) >= 0) {
                throw new IllegalArgumentException("파일 이름에 경로나 특수 제어 문자를 사용할 수 없습니다.");
            }
        }
        if (!MIME.contains(mime)) {
            throw new IllegalArgumentException("PNG, JPEG, WebP, JSON, TXT만 저장할 수 있습니다.");
        }
        // A length that is a multiple of 4 makes the decoded-size arithmetic below exact.
        if (base64 == null || base64.length() > MAX_BASE64 || base64.length() % 4 != 0) {
            throw new IllegalArgumentException("저장 파일은 20MiB 이하여야 하며 올바른 Base64 형식이어야 합니다.");
        }
        // For example "QQ==" has length 4 and padding 2, so it decodes to 4 / 4 * 3 - 2 = 1 byte.
        int padding = base64.endsWith("==") ? 2 : base64.endsWith("=") ? 1 : 0;
        // Long arithmetic avoids overflow; this is tighter than MAX_BASE64 because it subtracts
        // the padding.
        if (((long) base64.length() / 4L) * 3L - padding > MAX_BYTES) {
            throw new IllegalArgumentException("저장 파일은 20MiB 이하여야 합니다.");
        }
        // Only the standard alphabet may come before the padding, so an '=' in the middle fails
        // here. An empty payload passes every check.
        int visible = base64.length() - padding;
        for (int index = 0; index < visible; index++) {
            char value = base64.charAt(index);
            if ((value < 'A' || value > 'Z') && (value < 'a' || value > 'z')
                    && (value < '0' || value > '9') && value != '+' && value != '/') {
                throw new IllegalArgumentException("잘못된 Base64 데이터입니다.");
            }
        }
        for (int index = visible; index < base64.length(); index++) {
            if (base64.charAt(index) != '=') {
                throw new IllegalArgumentException("잘못된 Base64 패딩입니다.");
            }
        }
    }

    /**
     * The cast keeps only the low 8 bits of each char, so the bytes equal the text only for ASCII
     * input such as Base64.
     */
    public static InputStream asciiStream(final String value) {
        return new InputStream() {
            int position;
            @Override public int read() {
                return position < value.length() ? value.charAt(position++) : -1;
            }
            @Override public int read(byte[] buffer, int offset, int length) {
                if (position >= value.length()) return -1;
                int count = Math.min(length, value.length() - position);
                for (int index = 0; index < count; index++) {
                    buffer[offset + index] = (byte) value.charAt(position++);
                }
                return count;
            }
        };
    }
}
