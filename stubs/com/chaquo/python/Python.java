/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose interpreter starts only inside an Android
 * app. It knows the one module the app asks for, android_host; any other module throws.
 */
package com.chaquo.python;

public class Python {
    private static final Python INSTANCE = new Python();

    public static Python getInstance() {
        return INSTANCE;
    }

    public PyObject getModule(String name) {
        if (!"android_host".equals(name)) {
            throw new IllegalArgumentException("ModuleNotFoundError: No module named '" + name + "'");
        }
        return new PyObject();
    }
}
