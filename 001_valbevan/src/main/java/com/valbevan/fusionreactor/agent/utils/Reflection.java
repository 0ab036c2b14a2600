package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods of library objects that the agent cannot name at compile time. Every method gives
 * null when the object, member or value is missing or cannot be reached; none throws.
 */
public class Reflection {

    /**
     * Follows a path of field names separated by '/', such as "request/methodC/byteChunk", each looked up through
     * the class hierarchy of the value before it.
     */
    public static Object castGetDeclaredFieldRecursiveByPath(String path, Object target) {
        Object value = target;
        for (String name : path.split("/")) {
            if (value == null) {
                return null;
            }
            value = castGetDeclaredFieldRecursive(name, value);
        }
        return value;
    }

    /**
     * The value of the field with this name declared by the object's class or the nearest superclass.
     */
    public static Object castGetDeclaredFieldRecursive(String name, Object target) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Object[] result = readDeclared(c, name, target);
            if (result != null) {
                return result[0];
            }
        }
        return null;
    }

    public static Object castGetField(String name, Object target) {
        return castGetDeclaredFieldRecursive(name, target);
    }

    public static Object getFieldValue(String name, Object target) {
        return castGetDeclaredFieldRecursive(name, target);
    }

    /**
     * The value of the field with this name declared by the object's own class (superclasses are not searched).
     */
    public static Object getDeclaredFieldValue(String name, Object target) {
        if (target == null) {
            return null;
        }
        Object[] result = readDeclared(target.getClass(), name, target);
        return result == null ? null : result[0];
    }

    /**
     * Calls a method declared by the object's class or the nearest superclass that has it.
     *
     * @param types the parameter types, null for none
     * @param args  the arguments, null for none
     */
    public static Object castCallMethodRecursive(String name, Class<?>[] types, Object target, Object[] args) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types == null ? new Class<?>[0] : types);
                m.setAccessible(true);
                return m.invoke(target, args == null ? new Object[0] : args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Calls a public method of the object.
     */
    public static Object castCallMethod(String name, Class<?>[] types, Object target, Object[] args) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(name, types == null ? new Class<?>[0] : types);
            m.setAccessible(true);
            return m.invoke(target, args == null ? new Object[0] : args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * @return a one-element array with the value, or null when the class declares no such readable field
     */
    private static Object[] readDeclared(Class<?> c, String name, Object target) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return new Object[]{f.get(target)};
        } catch (Throwable t) {
            return null;
        }
    }
}
