package unnamed;

import java.io.ByteArrayOutputStream;

// Exposes the internal buffer and byte count of a ByteArrayOutputStream
public final class ByteBufferStream extends ByteArrayOutputStream {

    public ByteBufferStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    /**
     * Only the first getCount() bytes of getBuffer() hold written data.
     */
    public final int getCount() {
        return count;
    }
}
