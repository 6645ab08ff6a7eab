/*
 * Holds the UTF-8 charset for shared use. The static block also looks up UTF-16, UTF-16BE,
 * UTF-16LE, US-ASCII and ISO-8859-1 and null-checks each one, but keeps none of them. Every Java
 * platform must support all six, so forName does not throw here.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class Charsets {
    public static final Charset UTF_8;

    static {
        Charset forName = Charset.forName("UTF-8");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName);
        UTF_8 = forName;
        Charset forName2 = Charset.forName("UTF-16");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName2);
        Charset forName3 = Charset.forName("UTF-16BE");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName3);
        Charset forName4 = Charset.forName("UTF-16LE");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName4);
        Charset forName5 = Charset.forName("US-ASCII");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName5);
        Charset forName6 = Charset.forName("ISO-8859-1");
        AppUtil.checkNotNullExpressionValue("forName(...)", forName6);
    }
}
