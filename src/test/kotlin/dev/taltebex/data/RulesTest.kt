/*
 * Plain JVM unit tests of the app's parsing and scoring rules: WBI signing, duration strings,
 * pasted cookie strings, LRC parsing with translation merging, and lyric-candidate ranking, all
 * without an Android runtime.
 */
package dev.taltebex.data

import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.lyric.LyricCandidate
import dev.taltebex.data.lyric.LyricLine
import dev.taltebex.data.lyric.mergeTranslation
import dev.taltebex.data.lyric.parseLrc
import dev.taltebex.data.remote.WbiSign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test fun wbiSignsAKnownInput() {
        // Pins the mixin key derived from two fixed inputs, so that any change to the derivation
        // shows up here.
        val key = WbiSign.getMixinKey("7cd084941338484aae1ad9425b84077c", "49233f0f9f75f51d72dbd1aec9d243f7")
        assertEquals("ea1db124af3c7062474693fa704f4ff8", key)
        val signed = WbiSign.encWbi(mapOf("foo" to "114", "bar" to "514", "zab" to "1919810"), key, wts = 1702204169)
        // The signed map comes back with its keys sorted, the wts timestamp added among them, and
        // w_rid appended last.
        assertEquals(listOf("bar", "foo", "wts", "zab", "w_rid"), signed.keys.toList())
        assertEquals("8f6f2b5b3d485fe1886cec6a0be8c5d4", signed["w_rid"])
        // The characters !, (, ) and * are stripped from values: "a!(b)*" becomes "ab".
        assertEquals("ab", WbiSign.encWbi(mapOf("k" to "a!(b)*"), key, 1)["k"])
    }

    @Test fun parseDurationReadsMinutesAndHours() {
        // Minutes and seconds: 3 × 60 + 25 = 205. Hours too: 3600 + 2 × 60 + 5 = 3725. An empty
        // string gives 0.
        assertEquals(205L, parseDuration("3:25"))
        assertEquals(3725L, parseDuration("1:02:05"))
        assertEquals(0L, parseDuration(""))
    }

    @Test fun pastedCookieNeedsAllThreeParts() {
        // Pairs split on ";" and on newlines, unrelated cookies such as buvid3 are ignored, and
        // the URL-encoded SESSDATA value is kept as written.
        val parsed = AuthStore.ParsedCookie.parse("buvid3=x; SESSDATA=abc%2C1; bili_jct=j1\nDedeUserID=42;")
        assertEquals(AuthStore.ParsedCookie("abc%2C1", "j1", "42"), parsed)
        // Without bili_jct the parse yields null rather than a partial cookie.
        assertNull(AuthStore.ParsedCookie.parse("SESSDATA=abc; DedeUserID=42"))
    }

    @Test fun lrcParsesSortsAndMergesTranslation() {
        // The [ti:] tag, the empty [00:04] line and the untagged line are dropped. A line with two
        // tags yields one entry per tag. ".5" reads as 500 ms and ".123" as 123 ms, and the result
        // is sorted by time.
        val lines = parseLrc("[ti:歌]\n[00:05.5]second\n[00:01.00][00:03.123]twice\n[00:04]\nno tag")
        assertEquals(listOf(1000L to "twice", 3123L to "twice", 5500L to "second"), lines.map { it.timeMs to it.text })
        // 甲 at 1000 ms lands on the 1000 ms line and 丙 at 5600 ms on the 5500 ms line. The 3123 ms
        // line gets no translation, and 迟 at 5700 ms is left unused.
        val merged = mergeTranslation(lines, listOf(LyricLine(1000, "甲"), LyricLine(5600, "丙"), LyricLine(5700, "迟")))
        assertEquals(listOf("甲", null, "丙"), merged.map { it.translation })
    }

    @Test fun candidatesScoreByLengthTitleAndArtist() {
        fun c(title: String, delta: Long) = LyricCandidate("网易云", "", title, emptyList(), delta)
        val exact = c("晴天 / 周杰伦", 2)
        val otherSinger = c("晴天 / 某翻唱", 1)
        val wrongSong = c("雨天 / 周杰伦", 0)
        // A lower score sorts first. The matching title and artist rank above the other singer and
        // the wrong song, even though their length deltas of 1 and 0 are smaller than 2. The 【MV】
        // prefix does not stop 晴天 matching.
        val ranked = listOf(wrongSong, otherSinger, exact).sortedBy { it.matchScore("【MV】晴天", "周杰伦", 269) }
        assertEquals(listOf(exact, otherSinger, wrongSong), ranked)
        // With an empty artist and a target length of 0, the score is 0 even for a delta of 99.
        assertEquals(0L, c("x", 99).matchScore("x", "", 0))
    }
}
