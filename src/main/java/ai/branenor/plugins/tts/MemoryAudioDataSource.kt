/*
 * Lets MediaPlayer read a MemoryAudio buffer: reads and size pass straight through, and close
 * releases nothing.
 */
package ai.branenor.plugins.tts

import android.media.MediaDataSource

internal class MemoryAudioDataSource(
    private val memory: MemoryAudio
) : MediaDataSource() {

    override fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int
    ): Int = memory.readAt(position, buffer, offset, size)

    override fun getSize(): Long = memory.size

    override fun close() = Unit
}
