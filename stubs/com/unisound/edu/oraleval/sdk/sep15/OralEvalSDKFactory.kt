// Stand-in for the Unisound oral-evaluation SDK's session (not served; a speech-scoring service that can't be
// rebuilt). There is no microphone here: a session hears only what hear() is told, and on stop() scores that against
// its reference text sentence by sentence (characters aligned by longest common subsequence), through the callbacks.
// The recording it hands back is a WAV file without samples.
package com.unisound.edu.oraleval.sdk.sep15

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object OralEvalSDKFactory {
    private val main = Handler(Looper.getMainLooper())
    private var running: Session? = null

    /** Starts a session scoring against [refText]; onStart follows, then onVolume for each [hear]. */
    @JvmStatic
    fun start(context: Context, refText: String, callback: IOralEvalSDK.ICallback): IOralEvalSDK {
        val session = Session(context.applicationContext ?: context, refText, callback)
        running = session
        main.post {
            if (refText.isBlank()) session.fail("empty reference text") else {
                callback.onStartOralEval()
                callback.onStart(session, 0)
            }
        }
        return session
    }

    /** What the running session hears next, at [volume] (0..100); nothing when no session records. */
    @JvmStatic
    fun hear(text: String, volume: Int) {
        val session = running ?: return
        session.heard.append(text)
        main.post { if (session.open) session.callback.onVolume(session, volume) }
    }

    /** {"score", "lines":[{"text","pronunciation","fluency"}]} of [heard] read against [refText]. */
    @JvmStatic
    fun score(refText: String, heard: String): JsonObject {
        fun keep(c: Char) = c.isLetterOrDigit()
        val sentences = refText.split(Regex("[。！？；!?;.\\n]+")).filter { it.any(::keep) }
        val ref = sentences.joinToString("") { it.filter(::keep) }
        val got = heard.filter(::keep)
        // lcs[i][j]: longest common subsequence of ref[i..] and got[j..]
        val lcs = Array(ref.length + 1) { IntArray(got.length + 1) }
        for (i in ref.length - 1 downTo 0) for (j in got.length - 1 downTo 0)
            lcs[i][j] = if (ref[i] == got[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        val matched = BooleanArray(ref.length)
        val inserted = IntArray(ref.length + 1) // heard characters not in the text, before ref position i
        var i = 0
        var j = 0
        while (i < ref.length && j < got.length) when {
            ref[i] == got[j] -> { matched[i++] = true; j++ }
            lcs[i + 1][j] >= lcs[i][j + 1] -> i++
            else -> { inserted[i]++; j++ }
        }
        inserted[minOf(i, ref.length)] += got.length - j
        val lines = JsonArray()
        var start = 0
        var pronSum = 0.0
        var fluSum = 0.0
        for (sentence in sentences) {
            val n = sentence.count(::keep)
            val end = start + n
            val hit = (start until end).count { matched[it] }
            val extra = (start + 1..end).sumOf { inserted[it] } + if (start == 0) inserted[0] else 0
            val pron = 100.0 * hit / n
            val flu = 100.0 * hit / (n + extra)
            pronSum += pron
            fluSum += flu
            lines.add(JsonObject().apply {
                addProperty("text", sentence.trim())
                addProperty("pronunciation", pron.roundToInt())
                addProperty("fluency", flu.roundToInt())
            })
            start = end
        }
        val count = sentences.size.coerceAtLeast(1)
        return JsonObject().apply {
            addProperty("score", ((pronSum + fluSum) / 2 / count).roundToInt())
            add("lines", lines)
        }
    }

    private class Session(val context: Context, val refText: String, val callback: IOralEvalSDK.ICallback) : IOralEvalSDK {
        val heard = StringBuilder()
        var open = true

        override fun stop() {
            if (!close()) return
            val result = score(refText, heard.toString()).toString()
            val record = File(context.cacheDir, "oraleval/record-${System.nanoTime()}.wav")
            record.parentFile?.mkdirs()
            record.writeBytes(emptyWav())
            main.post { callback.onStop(this, result, true, record.absolutePath, IOralEvalSDK.EndReason.UserAction) }
        }

        override fun cancel() {
            if (close()) main.post { callback.onCancel() }
        }

        fun fail(message: String) {
            if (close()) callback.onError(this, SDKError(message), IOralEvalSDK.OfflineSDKError.NoError)
        }

        private fun close(): Boolean {
            if (!open) return false
            open = false
            if (running === this) running = null
            return true
        }

        /** A 16 kHz mono 16-bit WAV header with no samples. */
        private fun emptyWav(): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(16000); putInt(32000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(0)
        }.array()
    }
}
