/*
 * ByteArrayOutputStream whose getBuffer returns the internal array itself, not a copy; only the
 * first size() bytes hold written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream
extends ByteArrayOutputStream {
    public final byte[] getBuffer() {
        byte[] buffer = this.buf;
        AppUtil.checkNotNullExpressionValue("buf", buffer);
        return buffer;
    }

    public ExposedByteArrayStream(int size) {
        super(size);
    }
}
