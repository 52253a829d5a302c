/*
 * Stand-in for the React Native host (not the real react-android): delivers a JavaScript call to a native module.
 * The method is found by name among the module's @ReactMethod methods only; JavaScript numbers
 * become the int, float or double the method takes, and a last Promise parameter gets a new
 * PromiseImpl. What the method throws is thrown to the caller.
 */
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class JavaModuleWrapper {
    private final NativeModule module;

    public JavaModuleWrapper(NativeModule module) {
        this.module = module;
    }

    /** Calls the method with the given JavaScript arguments; returns its promise, or null if it takes none. */
    public PromiseImpl invoke(String methodName, Object... jsArguments) {
        Method method = findMethod(methodName);
        Class<?>[] types = method.getParameterTypes();
        boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        int argumentCount = takesPromise ? types.length - 1 : types.length;
        if (jsArguments.length != argumentCount) {
            throw new IllegalArgumentException(module.getName() + "." + methodName + " takes " + argumentCount
                    + " arguments, got " + jsArguments.length);
        }
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < argumentCount; i++) {
            arguments[i] = toJava(jsArguments[i], types[i]);
        }
        PromiseImpl promise = takesPromise ? new PromiseImpl() : null;
        if (takesPromise) {
            arguments[argumentCount] = promise;
        }
        try {
            method.invoke(module, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return promise;
    }

    private Method findMethod(String methodName) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no method " + methodName);
    }

    /** A JavaScript value (null, Boolean, Number, String, ReadableMap, ReadableArray) as the given Java type. */
    public static Object toJava(Object jsValue, Class<?> type) {
        if (jsValue instanceof Number) {
            Number number = (Number) jsValue;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        return jsValue;
    }
}
