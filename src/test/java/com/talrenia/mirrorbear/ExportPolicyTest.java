package com.talrenia.mirrorbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExportPolicyTest {
    private static String refusal(String name, String mime, String base64) {
        return assertThrows(IllegalArgumentException.class, () -> ExportPolicy.validate(name, mime, base64)).getMessage();
    }

    @Test public void acceptsAPlainExport() {
        ExportPolicy.validate("photo 1.jpg", "image/jpeg", "QUJD");
        ExportPolicy.validate("notes.txt", "text/plain", "QUI=");
        ExportPolicy.validate("a.json", "application/json", "");
    }

    @Test public void refusesNamesAndTypes() {
        for (String name : new String[]{null, "  ", "x".repeat(121), ".", ".."})
            assertEquals(String.valueOf(name), "잘못된 파일 이름입니다.", refusal(name, "image/png", "QUJD"));
        for (String name : new String[]{"a/b", "a\\b", "a\u0001", "a\u007f", "a:b", "a|b", "a?"})
            assertEquals(name, "파일 이름에 경로나 특수 제어 문자를 사용할 수 없습니다.", refusal(name, "image/png", "QUJD"));
        assertEquals("PNG, JPEG, WebP, JSON, TXT만 저장할 수 있습니다.", refusal("a.gif", "image/gif", "QUJD"));
    }

    @Test public void refusesBase64OutsideTheStandardAlphabetOrShape() {
        assertEquals("저장 파일은 20MiB 이하여야 하며 올바른 Base64 형식이어야 합니다.", refusal("a", "text/plain", "QUJ"));
        assertEquals("저장 파일은 20MiB 이하여야 하며 올바른 Base64 형식이어야 합니다.", refusal("a", "text/plain", null));
        for (String bad : new String[]{"QU-D", "QU_D", "QU D", "A===", "=QUJ"})
            assertEquals(bad, "잘못된 Base64 데이터입니다.", refusal("a", "text/plain", bad));
    }

    @Test public void sizeLimitCountsDecodedBytes() {
        String full = "A".repeat(ExportPolicy.MAX_BASE64);
        assertEquals("저장 파일은 20MiB 이하여야 합니다.", refusal("a", "image/png", full));
        ExportPolicy.validate("a", "image/png", full.substring(1) + "=");
        assertEquals("저장 파일은 20MiB 이하여야 하며 올바른 Base64 형식이어야 합니다.",
                refusal("a", "image/png", full + "AAAA"));
    }

    @Test public void asciiStreamGivesTheTextBytes() throws Exception {
        InputStream stream = ExportPolicy.asciiStream("QUJDRA==");
        assertEquals('Q', stream.read());
        byte[] rest = new byte[16];
        assertEquals(7, stream.read(rest, 2, 10));
        byte[] expected = new byte[16];
        System.arraycopy("UJDRA==".getBytes(StandardCharsets.US_ASCII), 0, expected, 2, 7);
        assertArrayEquals(expected, rest);
        assertEquals(-1, stream.read(rest, 0, 4));
        assertEquals(-1, stream.read());
    }
}
