/*
 * Checks how NativeCopy maps language tags to its four copies (ko, en, zh-CN, ja), and that every
 * variant of every message has the same number of %s placeholders.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeCopyTest {
    @Test public void tagsMapToFourLanguages() {
        // Each row holds the input tag, the expected copy tag and the expected close text.
        // Matching ignores case but needs hyphens: en_US and fr fall back to ko, as do null and
        // empty. zh-TW and zh-Hans-CN both give zh-CN.
        String[][] cases = {{null, "ko", "닫기"}, {"", "ko", "닫기"}, {"EN-us", "en", "Close"}, {"en-GB", "en", "Close"},
                {"zh-TW", "zh-CN", "关闭"}, {"zh-Hans-CN", "zh-CN", "关闭"}, {"ja-JP", "ja", "閉じる"},
                {"en_US", "ko", "닫기"}, {"fr", "ko", "닫기"}};
        for (String[] item : cases) {
            NativeCopy copy = NativeCopy.forTag(item[0]);
            assertEquals(String.valueOf(item[0]), item[1], copy.tag);
            assertEquals(String.valueOf(item[0]), item[2], copy.text(NativeCopy.Message.CLOSE));
        }
    }

    @Test public void formatFillsThePlaceholderInEveryLanguage() {
        assertEquals("Open YouTube", NativeCopy.forTag("en").format(NativeCopy.Message.OPEN_SERVICE, "YouTube"));
        assertEquals("YouTubeを開く", NativeCopy.forTag("ja").format(NativeCopy.Message.OPEN_SERVICE, "YouTube"));
        // Formatting a message that has no %s ignores the argument.
        assertEquals("뒤로", NativeCopy.forTag("ko").format(NativeCopy.Message.BACK, "x"));
        for (NativeCopy.Message message : NativeCopy.Message.values()) {
            // split with -1 keeps trailing empty pieces, so n placeholders always give n+1 pieces,
            // even when %s ends the text.
            int placeholders = message.variants[0].split("%s", -1).length;
            for (String variant : message.variants)
                assertEquals(message + ": " + variant, placeholders, variant.split("%s", -1).length);
        }
    }
}
