// Stand-in for the native cryptokit library (not served): unzipping an asset and a file's MD5, done with the JDK.
package com.qfleng.cryptokit

import android.content.res.AssetManager
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream

object CryptoHelper {
    /** Unpacks the zip asset [name] into [destDir]. */
    @JvmStatic
    fun unZip(assets: AssetManager, name: String, destDir: String) {
        ZipInputStream(assets.open(name)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(destDir, entry.name)
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    /** The file's MD5 as 32 lower-case hex digits. */
    @JvmStatic
    fun fileMd5(path: String): String {
        val md = MessageDigest.getInstance("MD5")
        File(path).inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
