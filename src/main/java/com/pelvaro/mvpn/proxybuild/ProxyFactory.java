/*
 * Configures a ProxyBuilder that generates a subclass of the given class, routes the listed
 * methods to an InvocationHandler and caches generated code in the app cache directory. When the
 * chosen constructor takes parameters, placeholder arguments are built: zero-like values for
 * primitives, the context for any parameter type it fits, and null otherwise. The caller still
 * builds the instance from the returned builder.
 */
package com.pelvaro.mvpn.proxybuild;

import android.content.Context;

import com.android.dx.stock.ProxyBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ProxyFactory {

    public static ProxyBuilder<?> createBuilder(Context context, Class<?> clazz, InvocationHandler handler, Method[] methodsToProxy) {
        ProxyBuilder<?> builder = ProxyBuilder.forClass(clazz)
                .dexCache(citrix.android.content.Context.getCacheDir(context))
                .handler(handler);
        // Takes the first declared constructor; reflection gives no order, and a type with none,
        // such as an interface, throws ArrayIndexOutOfBoundsException. setAccessible lets a
        // private constructor be used.
        Constructor<?> constructors = clazz.getDeclaredConstructors()[0];
        constructors.setAccessible(true);
        Class<?>[] constructorArgTypes = constructors.getParameterTypes();

        if (constructorArgTypes != null && constructorArgTypes.length > 0) {
            Object[] constructorArgValues = buildConstructorArgs(context, constructorArgTypes);
            // Pass the constructor args to the proxyfier
            builder.constructorArgTypes(constructorArgTypes)
                    .constructorArgValues(constructorArgValues);
        }
        // Methods outside this array keep the superclass behaviour.
        builder.onlyMethods(methodsToProxy);
        return builder;
    }

    /**
     * For parameters (Context, int, String) this yields [context, 0, null]. char gets 'a' rather
     * than zero.
     */
    private static Object[] buildConstructorArgs(final Context context, final Class<?>[] constructorArgTypes) {
        Object[] constructorArgValues = new Object[constructorArgTypes.length];
        for (int index = 0; index < constructorArgTypes.length; index++) {
            Class<?> type = constructorArgTypes[index];
            if (type.isPrimitive()) {
                if (type == int.class) {
                    constructorArgValues[index] = new Integer(0);
                } else if (type == byte.class) {
                    constructorArgValues[index] = new Byte((byte) 0);
                } else if (type == char.class) {
                    constructorArgValues[index] = new Character('a');
                } else if (type == float.class) {
                    constructorArgValues[index] = new Float(0);
                } else if (type == boolean.class) {
                    constructorArgValues[index] = new Boolean(false);
                } else if (type == long.class) {
                    constructorArgValues[index] = new Long(0);
                } else if (type == short.class) {
                    constructorArgValues[index] = new Short((short) 0);
                } else if (type == double.class) {
                    constructorArgValues[index] = new Double(0);
                }
            } else if (type.isInstance(context)) {
                // for application context or context type passin 'context'
                constructorArgValues[index] = context;
            } else {
                // For dummy value of any other Object type just pass NULL
                constructorArgValues[index] = null;
            }
        }
        return constructorArgValues;
    }
}
