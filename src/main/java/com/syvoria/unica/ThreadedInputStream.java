package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

// Reads the wrapped stream on a background thread into a bounded buffer, so reads never block
class ThreadedInputStream extends InputStream {

    /**
     * This field is not volatile, so close() from another thread may not be seen by the reader
     * loop right away.
     */
    boolean closed;

    /**
     * The buffer holds at most 20000 bytes. Once it is full, add throws IllegalStateException,
     * which the reader loop treats as a failure and uses to stop.
     */
    ArrayBlockingQueue<Byte> buffer = new ArrayBlockingQueue<Byte>(20000);
    InputStream source;
    Thread readerThread;
    volatile boolean failed;

    public ThreadedInputStream(InputStream source) {
        this.source = source;
        this.readerThread = new Thread() {
            @Override
            public void run() {
                while (!ThreadedInputStream.this.closed) {
                    try {
                        int version = ThreadedInputStream.this.source.read();
                        // End of stream is also marked as failed, so after it readers get
                        // IOException rather than -1. Any bytes still buffered can no longer be
                        // read.
                        if (version == -1) {
                            ThreadedInputStream.this.closed = true;
                            ThreadedInputStream.this.failed = true;
                        } else {
                            ThreadedInputStream.this.buffer.add((byte) version);
                        }
                    } catch (IOException | IllegalStateException e) {
                        ThreadedInputStream.this.closed = true;
                        ThreadedInputStream.this.failed = true;
                    }
                }
                return;
            }
        };
        this.readerThread.start();
    }

    @Override
    public int available() throws IOException {
        // A failure hides any bytes still left in the buffer.
        if (!this.failed) {
            return this.buffer.size();
        }
        throw new IOException();
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        this.source.close();
    }

    @Override
    public int read() throws IOException {
        if (this.failed) {
            throw new IOException();
        } else if (this.buffer.size() > 0) {
            return this.buffer.poll().byteValue() & 0xFF;
        } else {
            // -1 here means only that no data is buffered yet, not end of stream. Callers must
            // check failed through available() or IOException to tell the two apart.
            return -1;
        }
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (!this.failed) {
            int bytesRead = 0;
            if (this.buffer.size() <= 0) {
                return -1;
            }
            // This returns only what is already buffered and never blocks. For example, 5 buffered
            // bytes with length 100 returns 5.
            int bytesRead2 = Math.min(length, this.buffer.size());
            while (bytesRead < bytesRead2) {
                buf[offset + bytesRead] = this.buffer.poll().byteValue();
                bytesRead++;
            }
            return bytesRead2;
        }
        throw new IOException();
    }
}
