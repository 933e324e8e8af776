/*
 * The envelope kinds of an APK transfer over the link, and the chunk arithmetic both ends share:
 * a file of size bytes travels as ceil(size / chunkSize) chunks, every one full but the last.
 */
package org.garvavex.botlink.update

object ApkProtocol {
    private val KINDS = setOf("apk-offer", "replace", "apk-chunk", "apk-done", "apk-query")

    fun isApkKind(kind: String): Boolean = kind in KINDS

    /** A "replace" envelope, or an offer whose mode says replace, runs the replace flow. */
    fun isReplaceMode(kind: String, mode: String): Boolean = kind == "replace" || mode == "replace"

    fun chunkCount(size: Long, chunkSize: Int): Int = ((size + chunkSize - 1) / chunkSize).toInt()

    /** Length of chunk [index]; out-of-range indices have length -1, which no chunk matches. */
    fun chunkLength(size: Long, index: Int, chunkSize: Int): Int {
        if (index < 0 || index >= chunkCount(size, chunkSize)) return -1
        return minOf(chunkSize.toLong(), size - chunkOffset(index, chunkSize)).toInt()
    }

    fun chunkOffset(index: Int, chunkSize: Int): Long = index.toLong() * chunkSize

    /** The lowest index not in [have], or [chunks] when every chunk is there. */
    fun nextIndex(have: Set<Int>, chunks: Int): Int = (0 until chunks).firstOrNull { it !in have } ?: chunks
}
