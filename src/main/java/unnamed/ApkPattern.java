/*
 * Holds a pattern chosen by kind. Kind 1 compiles a regex for release file names such as
 * songdrop-1.2.3-paid.apk or songdrop-12.apk, where the -paid or -free suffix is optional.
 * toString returns the regex text for kind 1 and String.valueOf of the stored object for kind 0.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class ApkPattern implements Serializable {
    public final int kind;

    public Object pattern;

    public ApkPattern(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                Pattern compile = Pattern.compile("songdrop-[0-9]+(?:\\.[0-9]+)*(?:-(?:paid|free))?\\.apk");
                AppUtil.checkNotNullExpressionValue("compile(...)", compile);
                this.pattern = compile;
                return;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.pattern);
        }
        String pattern2 = ((Pattern) this.pattern).toString();
        AppUtil.checkNotNullExpressionValue("toString(...)", pattern2);
        return pattern2;
    }
}
