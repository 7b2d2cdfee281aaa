package com.syronix.android.moji.image;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Looks classes and methods up by name, for screens that are started by class name and for
 * framework methods that are not public API.
 */
public class ActivityResolver {

    /** The class of that name, or null (logged) when this build has none. */
    public static Class<?> resolve(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e("ActivityResolver", "no class " + className);
            return null;
        }
    }

    /** The first public method of that name in the class, or null when it has none. */
    public static Method findMethod(String className, String methodName) throws ClassNotFoundException {
        // getMethods includes inherited public methods in no fixed order, so among overloads any
        // one of them may be returned. An unknown class throws here instead of yielding null.
        for (Method method : Class.forName(className).getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    /** Calls the method on target (null for a static method) and returns its result. */
    public static Object invokeMethod(Method method, Object target, Object... args) throws Exception {
        // An exception thrown by the method itself arrives wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }
}
