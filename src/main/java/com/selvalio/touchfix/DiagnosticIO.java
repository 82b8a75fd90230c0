/*
 * Copies a stream in buffered chunks until end of stream and returns the byte count.
 */
package com.selvalio.touchfix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DiagnosticIO {
    /** Copies the source stream into the sink and returns the number of bytes copied. */
    static long copyArchive(InputStream source, OutputStream sink) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0L;
        while (true) {
            int read = source.read(buffer);
            if (read == -1) return total;
            // If a chunk read returns zero bytes, the code falls back to a one-byte read, which
            // waits for a byte or end of stream, so the loop cannot spin without making progress.
            if (read == 0) {
                int single = source.read();
                if (single < 0) return total;
                sink.write(single);
                total++;
                continue;
            }
            sink.write(buffer, 0, read);
            total += read;
        }
    }
}
