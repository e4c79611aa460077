/*
 * Reads the game client's window-focus state by reflection, so no compile-time reference to the
 * client class is needed. focused tries each candidate class name in order and gets its instance
 * from the first public static no-argument getter found. It then returns the first Boolean
 * produced by a focus method, or null when no combination yields one.
 */
package dev.velsania.antistickyk;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class WindowFocus {
    private static final String[] CLIENT_CLASSES = {
            "net.minecraft.client.MinecraftClient",
            "net.minecraft.client.Minecraft",
            "net.minecraft.class_310"
    };
    private static final String[] INSTANCE_GETTERS = {
            "getInstance",
            "method_1551",
            "m_91087_"
    };
    private static final String[] FOCUS_CHECKERS = {
            "isWindowActive",
            "isWindowFocused",
            "method_1569",
            "m_91311_"
    };

    private WindowFocus() {
    }

    static Boolean focused() {
        for (String className : CLIENT_CLASSES) {
            try {
                Class<?> clientClass = Class.forName(className);
                Object instance = getClientInstance(clientClass);
                // When no getter produced an instance, the next class name is tried.
                if (instance == null) {
                    continue;
                }

                Boolean isFocused = invokeFocusChecker(instance);
                if (isFocused != null) {
                    return isFocused;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    private static Object getClientInstance(Class<?> clientClass) {
        for (String getterName : INSTANCE_GETTERS) {
            try {
                Method method = clientClass.getMethod(getterName);
                // Getters are invoked with a null receiver, so instance methods are skipped.
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }

                // The first static getter found is used even if it returns null, and later getter
                // names are not tried.
                return method.invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    private static Boolean invokeFocusChecker(Object clientInstance) {
        // getMethod searches public methods of the runtime class, including inherited ones.
        Class<?> instanceType = clientInstance.getClass();

        for (String methodName : FOCUS_CHECKERS) {
            try {
                Method method = instanceType.getMethod(methodName);
                Object result = method.invoke(clientInstance);
                // A null or non-Boolean result moves on to the next method name.
                if (!(result instanceof Boolean)) {
                    continue;
                }

                return (Boolean) result;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }
}
