/*
 * Rebuilds one file from fixed-size chunks that may arrive in any order. Each chunk is written at
 * its offset through a caller-supplied callback, and the assembler reports which index to request
 * next. ApkProtocol supplies all chunk math. The set of received indices is the only mutable
 * state, and it can be snapshotted and restored to resume a transfer.
 */
package org.garvavex.botlink.update

/** Reassembles one transfer from out-of-order chunks and reports what to ask for next. */
class ApkAssembler(val id: String, val name: String, val size: Long, val sha256: String, val chunkSize: Int) {
    val chunks: Int = ApkProtocol.chunkCount(size, chunkSize)
    private val have = HashSet<Int>()

    /** Accept one chunk. Returns the next chunk index we still need, or [chunks] when complete. */
    fun accept(index: Int, data: ByteArray, write: (offset: Long, bytes: ByteArray) -> Unit): Int {
        val expected = ApkProtocol.chunkLength(size, index, chunkSize)
        // The check runs before write, so a mis-sized chunk throws IllegalArgumentException
        // without writing or being marked as received.
        require(data.size == expected) { "chunk $index length ${data.size} != $expected" }
        write(ApkProtocol.chunkOffset(index, chunkSize), data)
        // Duplicate deliveries rewrite the same offset and leave the set unchanged.
        have.add(index)
        return nextIndex()
    }

    /** First chunk we are missing, or [chunks] when the file is whole. */
    fun nextIndex(): Int = ApkProtocol.nextIndex(have, chunks)

    fun complete(): Boolean = nextIndex() == chunks

    /** The delivered indices, for persisting resume state. */
    fun snapshotHave(): Set<Int> = have.toSet()

    /** Restore resume state. Drop indices outside the file. */
    fun restoreHave(indices: Collection<Int>) {
        // Clearing first makes restore a replacement rather than a merge; for example, with 4
        // chunks, restoring [0, 2, 7, -1] leaves {0, 2}.
        have.clear()
        have.addAll(indices.filter { it in 0 until chunks })
    }
}
