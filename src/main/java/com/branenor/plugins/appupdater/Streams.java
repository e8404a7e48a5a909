package com.branenor.plugins.appupdater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream copying helpers that leave the streams open for their owners. */
public final class Streams {
    private static final int BUFFER_SIZE = 4096;

    private Streams() {}

    /** Callback for reporting progress while streaming. */
    public interface ProgressListener {
        /** Called after each chunk is written. */
        void onProgress(long bytesRead, long totalBytes);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copyWithProgress(input, output, -1, null);
    }

    /**
     * Copies {@code input} to {@code output}, invoking {@code listener} after each chunk.
     *
     * @param input       source stream (not closed by this method)
     * @param output      destination stream (flushed at end; not closed by this method)
     * @param totalBytes  original content length for percentage calculation, or -1 if unknown
     * @param listener    receives progress updates; may be null for no-op
     * @return total bytes copied
     */
    public static long copyWithProgress(InputStream input, OutputStream output, long totalBytes,
                                        ProgressListener listener) throws IOException {
        if (input == null) throw new IOException("null input stream");
        if (output == null) throw new IOException("null output stream");
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
            if (listener != null && read > 0) {
                listener.onProgress(total, totalBytes);
            }
        }
        output.flush();
        return total;
    }
}
