/*
 * Joins the elements of an Iterable into one string with a separator, prefix and postfix. Each
 * element goes through transform when one is given; otherwise text is appended as is, a Character
 * as its char, and anything else via String.valueOf.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public abstract class CollectionJoiner extends CollectionsBase {
    public static String joinToString(Iterable iterable, String separator, String prefix, String postfix, Function1 transform, int flags) {
        // Flag bits 2, 4 and 32 reset prefix, postfix and transform to their defaults. For
        // example, ["a", 1, 'c'] with ", ", "[", "]" and flags 0 gives [a, 1, c], and flags 6
        // gives a, 1, c.
        if ((flags & 2) != 0) prefix = "";
        if ((flags & 4) != 0) postfix = "";
        if ((flags & 32) != 0) transform = null;
        AppUtil.checkNotNullParameter("<this>", iterable);
        AppUtil.checkNotNullParameter("prefix", prefix);
        AppUtil.checkNotNullParameter("postfix", postfix);
        StringBuilder builder = new StringBuilder();
        builder.append((CharSequence) prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                builder.append((CharSequence) separator);
            }
            if (transform != null) {
                builder.append((CharSequence) transform.invoke(element));
            } else if (element == null || element instanceof CharSequence) {
                builder.append((CharSequence) element);
            } else if (element instanceof Character) {
                builder.append(((Character) element).charValue());
            } else {
                builder.append((CharSequence) String.valueOf(element));
            }
        }
        builder.append((CharSequence) postfix);
        String result = builder.toString();
        AppUtil.checkNotNullExpressionValue("toString(...)", result);
        return result;
    }
}
