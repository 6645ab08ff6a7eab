/*
 * Mutable boolean that AudioModeListener reads and overwrites on each audio mode change.
 */
package unnamed;

import java.io.Serializable;

public final class ModeFlag implements Serializable {
    public boolean value;

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
