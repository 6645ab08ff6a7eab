package unnamed;

import java.lang.reflect.Method;

/**
 * Looks up Throwable.addSuppressed(Throwable) by reflection; null where it is missing.
 */
public abstract class ThrowableSupport {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        AppUtil.checkNotNull(methods);
        Method found = null;
        // Matches by name and a single Throwable parameter. getMethods lists only public methods,
        // so the field stays null where none exists.
        for (Method method : methods) {
            if (AppUtil.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                AppUtil.checkNotNullExpressionValue("getParameterTypes(...)", parameterTypes);
                Object parameterType = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (AppUtil.areEqual(parameterType, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        // Callers must check this for null before invoking it.
        addSuppressedMethod = found;
        // getSuppressed is searched for as well, but the result is not kept.
        for (int i = 0; i < methods.length && !AppUtil.areEqual(methods[i].getName(), "getSuppressed"); i++) {}
    }
}
