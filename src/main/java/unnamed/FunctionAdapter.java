/*
 * Callable object whose kind picks the function. The no-argument invoke returns the current
 * MainActivity instance for every kind. The one-argument invoke formats a value as two lowercase
 * hex digits: a Byte for every kind except 3, and for kind 3 two table entries at an Integer
 * index.
 */
package unnamed;

import io.github.zenritro.songdrop.MainActivity;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class FunctionAdapter implements Function0, Function1 {
    public FunctionAdapter(int kind) {
        this.kind = kind;
    }

    public final int kind;

    public Object invoke() {
        switch (this.kind) {
            default:
                return MainActivity.instance;
        }
    }

    public Object invoke(Object p1) {
        switch (this.kind) {
            case 1:
                // Masking with 0xff maps negative bytes to 128..255, so (byte)-1 becomes 255 and
                // prints as ff.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) p1).byteValue() & 0xff)}, 1));
            case 2:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) p1).byteValue() & 0xff)}, 1));
            case 3: {
                // Hex digit pair of the two tables XORed at the given index.
                Object[] args = new Object[1];
                int index = (Integer) p1;
                // p1 must be an Integer inside the bounds of both tables.
                int mask = AppUtil.byteMasks[index];
                args[0] = AppUtil.maskedBytes[index] ^ mask;
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) p1).byteValue() & 0xff)}, 1));
        }
    }
}
