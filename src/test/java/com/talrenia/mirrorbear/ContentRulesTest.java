/*
 * Unit tests for the static URL and permission rules of ContentPolicy and YouTubePolicy, run
 * without an Android runner. They map addresses to service keys, build launch, home and label
 * values, and refuse addresses that are not plain https, that carry a port or user info, or that
 * are encoded or traversing. They also cover per-service navigation and resource hosts,
 * protected-media grants, external links, and the arithmetic of the player's on-screen bounds.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.PermissionRequest;

import org.junit.Test;

public class ContentRulesTest {
    @Test public void servicesAndLaunchUrls() {
        // Hosts match case-insensitively and on subdomains, so NETFLIX.com and user.tving.com both
        // map to their service.
        assertEquals("youtube", ContentPolicy.service("https://youtu.be/abcdefghijk"));
        assertEquals("tving", ContentPolicy.service("https://user.tving.com/x"));
        assertEquals("netflix", ContentPolicy.service("https://NETFLIX.com/title/1"));
        assertEquals("disneyplus", ContentPolicy.service("https://www.disneyplus.com/"));
        assertNull(ContentPolicy.service("https://example.com/"));
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk&t=90",
                ContentPolicy.launchUrl("https://youtu.be/abcdefghijk?x=1&t=90"));
        // A t value carrying ;rm is dropped entirely rather than trimmed.
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk",
                YouTubePolicy.launchUrl("https://youtu.be/abcdefghijk?t=90;rm"));
        // A watch URL keeps its fragment. The tving URL below passes through unchanged.
        assertEquals("https://www.youtube.com/watch?v=x#top", ContentPolicy.launchUrl("https://youtube.com/watch?v=x#top"));
        assertEquals("https://www.tving.com/live", ContentPolicy.launchUrl("https://www.tving.com/live"));
        assertEquals("https://www.tving.com/", ContentPolicy.home("tving"));
        assertNull(ContentPolicy.home("other"));
        assertEquals("Disney+", ContentPolicy.label("disneyplus"));
        // Unknown keys get the generic label instead of null, unlike home.
        assertEquals("콘텐츠", ContentPolicy.label("other"));
    }

    @Test public void refusedAddresses() {
        // Refused: plain http, an explicit port even when it is 443, user info and a raw space.
        // null gives null rather than throwing.
        for (String refused : new String[]{"http://www.netflix.com/", "https://www.netflix.com:443/",
                "https://me@www.netflix.com/", "https://www.netflix.com/a b", null})
            assertNull(refused, ContentPolicy.service(refused));
        // Refused: ids shorter than 11 characters, dot segments whether raw or percent-encoded, an
        // encoded newline, an encoded backslash, a non-default port and a foreign host.
        for (String refused : new String[]{"https://youtu.be/short", "https://www.youtube.com/a/../b",
                "https://www.youtube.com/%2e%2e/b", "https://www.youtube.com/watch?v=%0A",
                "https://www.youtube.com/a%5Cb", "https://m.youtube.com:8443/", "https://evil.com/watch"})
            assertNull(refused, YouTubePolicy.launchUrl(refused));
    }

    @Test public void navigationAllowsLoginHostsOfTheirServiceOnly() {
        // Login hosts count only for their own service: auth.tving.com passes for tving but not
        // for netflix. A null service refuses every host.
        assertTrue(ContentPolicy.navigation("tving", "https://auth.tving.com/login"));
        assertTrue(ContentPolicy.navigation("disneyplus", "https://login.disney.com/"));
        assertTrue(ContentPolicy.navigation("netflix", "https://www.netflix.com/browse"));
        assertFalse(ContentPolicy.navigation("netflix", "https://auth.tving.com/login"));
        assertFalse(ContentPolicy.navigation("tving", "https://www.netflix.com/"));
        assertFalse(ContentPolicy.navigation(null, "https://www.tving.com/"));
    }

    @Test public void resourcesMatchWholeHostSuffixes() {
        // nflxext.com serves netflix resources. xnetflix.com fails because suffixes match whole
        // host labels, not raw characters.
        assertTrue(ContentPolicy.networkResource("netflix", "https://assets.nflxext.com/a.js"));
        assertFalse(ContentPolicy.networkResource("netflix", "https://xnetflix.com/"));
        assertFalse(ContentPolicy.networkResource("tving", "https://assets.nflxext.com/a.js"));
        assertFalse(ContentPolicy.networkResource("other", "https://www.netflix.com/"));
        assertTrue(ContentPolicy.networkResource("youtube", "https://i.ytimg.com/vi/1.jpg"));
        assertFalse(YouTubePolicy.networkResource("https://notyoutube.com/"));
        // An explicit port is refused even on a YouTube host.
        assertFalse(YouTubePolicy.networkResource("https://www.youtube.com:443/"));
    }

    @Test public void protectedMediaOnlyAloneOnItsOwnService() {
        String[] media = {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};
        // Granted only when the request holds exactly the protected-media resource and the page
        // belongs to the named service. Adding video capture or passing null refuses it.
        assertTrue(ContentPolicy.protectedMedia("netflix", "https://www.netflix.com/watch/1", media));
        assertFalse(ContentPolicy.protectedMedia("tving", "https://www.netflix.com/watch/1", media));
        assertFalse(ContentPolicy.protectedMedia("netflix", "https://www.netflix.com/watch/1",
                new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_VIDEO_CAPTURE}));
        assertFalse(ContentPolicy.protectedMedia("netflix", "https://www.netflix.com/watch/1", null));
    }

    @Test public void externalLinksExcludeLocalHosts() {
        assertTrue(YouTubePolicy.externalLink("https://example.com/page"));
        // External links need https and a public name. Plain http, localhost, an IPv4 literal,
        // .local, .internal and the appassets host are refused.
        for (String refused : new String[]{"http://example.com/", "https://localhost/", "https://203.0.113.5/",
                "https://printer.local/", "https://appassets.androidplatform.net/", "https://db.internal/"})
            assertFalse(refused, YouTubePolicy.externalLink(refused));
    }

    @Test public void playerBounds() {
        // For a 1000x600 area at position 0.5, the player is 807x479 at (96, 61), with 105 px of
        // travel.
        YouTubePolicy.Bounds bounds = YouTubePolicy.bounds(1000, 600, 1, 0.5);
        assertEquals(96, bounds.x);
        assertEquals(61, bounds.y);
        assertEquals(807, bounds.width);
        assertEquals(479, bounds.height);
        assertEquals(105, bounds.travel);
        // A NaN position gives the same y as 0.5, which is 61. Position 7 gives 113, which is 52
        // px lower.
        assertEquals(61, YouTubePolicy.bounds(1000, 600, 1, Double.NaN).y);
        assertEquals(113, YouTubePolicy.bounds(1000, 600, 1, 7).y);
        // A 100x80 area gives an 84x64 player. Negative sizes give a width of 0 rather than a
        // negative one.
        YouTubePolicy.Bounds small = YouTubePolicy.bounds(100, 80, 0, 0);
        assertEquals(84, small.width);
        assertEquals(64, small.height);
        assertEquals(0, YouTubePolicy.bounds(-5, -5, 2, 0).width);
    }
}
