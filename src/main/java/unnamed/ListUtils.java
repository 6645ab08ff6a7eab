/*
 * listOf wraps its arguments with Arrays.asList, which gives a fixed-size list backed by the
 * argument array. Called with no arguments, it returns the shared EmptyList.INSTANCE.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils extends AppUtil {
    public static List listOf(Object... elements) {
        List it;
        if (elements.length > 0) {
            it = Arrays.asList(elements);
            AppUtil.checkNotNullExpressionValue("asList(...)", it);
        } else it = EmptyList.INSTANCE;
        return it;
    }
}
