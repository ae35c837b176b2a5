package k5

/** Parsed lyrics: lines in time order. */
class LrcData(private val lines: List<Line>?) {
    fun lines(): List<Line>? = lines

    /** One lyric line; time in milliseconds from the start of the track. */
    class Line(private val time: Long, private val text: String) {
        fun time(): Long = time
        fun text(): String = text
    }
}
