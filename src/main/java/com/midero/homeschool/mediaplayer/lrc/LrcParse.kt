package com.midero.homeschool.mediaplayer.lrc

import k5.LrcData

/**
 * Parses LRC text: lines such as "[01:02.50]text" (several time tags may share one text; "[mm:ss]" and
 * "[mm:ss:xx]" are accepted too). Tag lines like "[ti:...]" are skipped.
 */
class LrcParse(private val lrc: String) {

    /** The lines sorted by time, or null when the text holds no timed line. */
    fun parse(): LrcData? {
        val lines = ArrayList<LrcData.Line>()
        for (raw in lrc.split('\n')) {
            val line = raw.trim()
            val times = ArrayList<Long>()
            var rest = line
            while (true) {
                val match = TIME_TAG.find(rest) ?: break
                if (match.range.first != 0) break
                val (min, sec, frac) = match.destructured
                val fraction = if (frac.isEmpty()) 0L else (frac + "00").substring(0, 3).toLong()
                times.add(min.toLong() * 60_000 + sec.toLong() * 1000 + fraction)
                rest = rest.substring(match.range.last + 1)
            }
            for (time in times) lines.add(LrcData.Line(time, rest.trim()))
        }
        if (lines.isEmpty()) return null
        lines.sortBy { it.time() }
        return LrcData(lines)
    }

    companion object {
        private val TIME_TAG = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")
    }
}
