// Stand-in for the host platform's TypeUtilities: small value conversions.
package com.garvozo.ignition.common;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

public final class TypeUtilities {

    private TypeUtilities() {
    }

    /** null stays null; anything else is its string form. */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The colour of "#RRGGBB", "#RRGGBBAA", "r,g,b[,a]" or a java.awt.Color constant name (e.g. "red"); null for
     * null or blank text.
     */
    public static Color toColor(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("#")) {
            long v = Long.parseLong(s.substring(1), 16);
            return s.length() == 9 ? new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF,
                (int) v & 0xFF) : new Color((int) v);
        }
        if (s.contains(",")) {
            String[] parts = s.split(",");
            int[] c = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                c[i] = Integer.parseInt(parts[i].trim());
            }
            return c.length > 3 ? new Color(c[0], c[1], c[2], c[3]) : new Color(c[0], c[1], c[2]);
        }
        try {
            Field field = Color.class.getField(s.toLowerCase());
            return (Color) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a colour: " + text, e);
        }
    }

    /** The number of a Number, a Boolean (1 or 0) or a number's text; null for null. */
    public static Number toNumber(Object value) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof Date d) {
            return d.getTime();
        }
        return new BigDecimal(value.toString().trim());
    }

    public static Integer toInteger(Object value) {
        Number n = toNumber(value);
        return n == null ? null : n.intValue();
    }

    public static Double toDouble(Object value) {
        Number n = toNumber(value);
        return n == null ? null : n.doubleValue();
    }

    /** true for Boolean.TRUE, a non-zero number or the texts "true", "yes", "on", "1" (any case). */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
    }

    public static boolean isBoolean(Class<?> type) {
        return type == Boolean.class || type == boolean.class;
    }

    public static boolean isNumber(Class<?> type) {
        return Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class
            && type != char.class && type != void.class);
    }

    /** The value converted to the type (numbers, booleans, strings, colours, fonts, enums by ordinal or name). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object coerce(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? getInitValueForClass(type) : null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (boxed == String.class) {
            return value.toString();
        }
        if (boxed == Boolean.class) {
            return toBool(value);
        }
        if (boxed == Integer.class) {
            return toInteger(value);
        }
        if (boxed == Long.class) {
            return toNumber(value).longValue();
        }
        if (boxed == Double.class) {
            return toDouble(value);
        }
        if (boxed == Float.class) {
            return toNumber(value).floatValue();
        }
        if (boxed == Short.class) {
            return toNumber(value).shortValue();
        }
        if (boxed == Byte.class) {
            return toNumber(value).byteValue();
        }
        if (boxed == Color.class) {
            return toColor(value.toString());
        }
        if (boxed == Font.class) {
            return Font.decode(value.toString());
        }
        if (boxed.isEnum()) {
            Object[] constants = boxed.getEnumConstants();
            return value instanceof Number n ? constants[n.intValue()] : Enum.valueOf((Class) boxed, value.toString());
        }
        throw new ClassCastException("Cannot coerce " + value.getClass().getName() + " to " + type.getName());
    }

    /** The value a new property of the type starts with: 0, false, "" or null. */
    public static Object getInitValueForClass(Class<?> type) {
        Class<?> boxed = box(type);
        if (boxed == String.class) {
            return "";
        }
        if (boxed == Boolean.class) {
            return false;
        }
        if (boxed == Character.class) {
            return '\0';
        }
        if (Number.class.isAssignableFrom(boxed) && boxed.getPackageName().equals("java.lang")) {
            return coerce(0, boxed);
        }
        if (boxed == Date.class) {
            return new Date();
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return switch (type.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "short" -> Short.class;
            case "byte" -> Byte.class;
            case "boolean" -> Boolean.class;
            case "char" -> Character.class;
            default -> Void.class;
        };
    }
}
