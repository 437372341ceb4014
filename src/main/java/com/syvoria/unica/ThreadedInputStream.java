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
     * The buffer holds at most 20000 bytes. Once it is full, the reader loop waits for room.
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
                        int value = ThreadedInputStream.this.source.read();
                        // End of stream is also marked as failed, so once the bytes still
                        // buffered are read, readers get IOException rather than -1.
                        if (value == -1) {
                            ThreadedInputStream.this.closed = true;
                            ThreadedInputStream.this.failed = true;
                        } else {
                            ThreadedInputStream.this.buffer.put((byte) value);
                        }
                    } catch (IOException | InterruptedException e) {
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
        // After a failure the bytes still left in the buffer are read first.
        if (!this.failed || !this.buffer.isEmpty()) {
            return this.buffer.size();
        }
        throw new IOException();
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        this.readerThread.interrupt();
        this.source.close();
    }

    @Override
    public int read() throws IOException {
        if (this.failed && this.buffer.isEmpty()) {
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
        if (!this.failed || !this.buffer.isEmpty()) {
            int bytesRead = 0;
            if (this.buffer.size() <= 0) {
                return -1;
            }
            // This returns only what is already buffered and never blocks. For example, 5 buffered
            // bytes with length 100 returns 5.
            int count = Math.min(length, this.buffer.size());
            while (bytesRead < count) {
                buf[offset + bytesRead] = this.buffer.poll().byteValue();
                bytesRead++;
            }
            return count;
        }
        throw new IOException();
    }
}
