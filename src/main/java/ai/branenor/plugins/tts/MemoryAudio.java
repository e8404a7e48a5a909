/*
 * Serves positional reads from a byte array given at construction. A read returns the number of
 * bytes copied, 0 for a zero-length request, or -1 at or past the end.
 */
package ai.branenor.plugins.tts;

public final class MemoryAudio {
    private final byte[] bytes;

    public MemoryAudio(byte[] bytes) {
        this.bytes = bytes;
    }

    public final long getSize() {
        return this.bytes.length;
    }

    public final int readAt(long position, byte[] buffer, int offset, int length) {
        // Comparing offset with buffer.length - length avoids overflowing offset + length.
        if (position < 0L || offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (length == 0) {
            return 0;
        } else if (position >= this.bytes.length) {
            return -1;
        } else {
            // Example: with 10 bytes, position 8 and length 5, it copies 2 bytes and returns 2.
            length = (int) Math.min(length, this.bytes.length - position);
            System.arraycopy(this.bytes, (int) position, buffer, offset, length);
            return length;
        }
    }
}
