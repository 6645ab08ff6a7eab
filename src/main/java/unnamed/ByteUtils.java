/*
 * Byte array helpers: joining two arrays end to end, and turning each byte into text and
 * concatenating the pieces.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public abstract class ByteUtils extends AppUtil {
    /**
     * Copies a, padded with zeros to the combined length, then overwrites the tail with b;
     * concat({1,2},{3}) gives {1,2,3}.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = Arrays.copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        AppUtil.checkNotNull(c);
        return c;
    }

    /**
     * Prefix, separator and postfix are all empty, so the result is just the transform results in
     * order: a hex transform on {0x0a,(byte)0xff} gives 0aff, and an empty array gives an empty
     * string.
     */
    public static String joinBytes(byte[] bytes, Function1 transform) throws IOException {
        StringBuilder builder = new StringBuilder();
        ((Appendable) builder).append((CharSequence) "");
        int count = 0;
        for (byte b : bytes) {
            if (++count > 1) {
                ((Appendable) builder).append((CharSequence) "");
            }
            ((Appendable) builder).append((CharSequence) transform.invoke(Byte.valueOf(b)));
        }
        ((Appendable) builder).append((CharSequence) "");
        String result = builder.toString();
        AppUtil.checkNotNullExpressionValue("toString(...)", result);
        return result;
    }
}
