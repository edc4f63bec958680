// Stand-in for the report engine's keys: @key@ references in text, resolved as dotted paths through Maps, Lists and beans.
package com.garvozo.rm.base;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key is a dotted path such as {@code Report.Name} or {@code orders.count}. Each step looks up a Map entry, a
 * List's {@code count}/{@code size} or element index, or a bean getter; a name on a List reads the first element.
 * A Map entry whose name holds the dots itself (e.g. "Report.Name") is found too.
 */
public class RMKey {
    private static final Pattern KEY = Pattern.compile("[A-Za-z_]\\w*(\\.\\w+)*");
    private static final Pattern REFERENCE = Pattern.compile("@([^@\\s]+)@");

    /** True for a valid key: word characters in dot-separated parts, not starting with a digit. */
    public static boolean isKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** Replaces each {@code @key@} in the text with its value; a key with no value becomes empty. */
    public static String fillKeys(String text, String format, List<Object> scopes) {
        return fillKeys(text, format, format, scopes);
    }

    /** Replaces each {@code @key@} in the text with its value, numbers and dates in their own pattern. */
    public static String fillKeys(String text, String numberFormat, String dateFormat, List<Object> scopes) {
        if (text == null || text.indexOf('@') < 0) {
            return text;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            Object v = getValue(scopes, matcher.group(1));
            String value = toString(v, v instanceof Date ? dateFormat : numberFormat);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** The key's value in the first scope (innermost first) that has one, or null. */
    public static Object getValue(List<Object> scopes, String key) {
        for (Object scope : scopes) {
            Object value = getValue(scope, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static Object getValue(Object object, String key) {
        if (object == null || key == null) {
            return null;
        }
        int last = key.lastIndexOf('.');
        if (object instanceof List<?> list && last > 0 && AGGREGATES.contains(key.substring(last + 1))) {
            return aggregate(list, key.substring(0, last), key.substring(last + 1));
        }
        Object value = step(object, key);
        // Try the longest leading part as one step first, so "Report.Name" entries win over nested walks.
        for (int dot = key.lastIndexOf('.'); value == null && dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
            Object head = step(object, key.substring(0, dot));
            value = head == null ? null : getValue(head, key.substring(dot + 1));
        }
        return value;
    }

    private static final List<String> AGGREGATES = List.of("total", "average", "max", "min", "count");

    /** The total, average, max, min or count of the key's values over the list's elements. */
    private static Object aggregate(List<?> list, String key, String function) {
        double total = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        int count = 0;
        for (Object element : list) {
            Object v = getValue(element, key);
            if (v instanceof Number n) {
                total += n.doubleValue();
                max = Math.max(max, n.doubleValue());
                min = Math.min(min, n.doubleValue());
                count++;
            } else if (v != null && function.equals("count")) {
                count++;
            }
        }
        return switch (function) {
            case "total" -> total;
            case "average" -> count == 0 ? null : total / count;
            case "max" -> count == 0 ? null : max;
            case "min" -> count == 0 ? null : min;
            default -> count;
        };
    }

    /** The text made into a valid key: each run of other characters becomes '_', a leading digit gets a '_' before it. */
    public static String getSanitizedKey(String text) {
        if (text == null || text.isEmpty()) {
            return "_";
        }
        String key = text.replaceAll("[^A-Za-z0-9_]+", "_");
        return Character.isDigit(key.charAt(0)) ? "_" + key : key;
    }

    /**
     * Sets the value at the key: the last step is a Map entry or a bean setter (the value converted to the setter's
     * type where it is a number, boolean or string); the steps before it are looked up as in getValue.
     */
    public static void setValue(Object object, String key, Object value) {
        int dot = key.lastIndexOf('.');
        Object target = dot < 0 ? object : getValue(object, key.substring(0, dot));
        String name = key.substring(dot + 1);
        if (target == null) {
            throw new IllegalArgumentException("No object at " + key);
        }
        if (target instanceof Map) {
            ((Map<String, Object>) target).put(name, value);
            return;
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Object converted = convert(value, m.getParameterTypes()[0]);
                if (converted != null || !m.getParameterTypes()[0].isPrimitive()) {
                    try {
                        m.invoke(target, converted);
                        return;
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        // try another overload
                    }
                }
            }
        }
        throw new IllegalArgumentException("Cannot set " + key + " on " + target.getClass().getSimpleName());
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String s = value.toString().trim();
        try {
            if (type == String.class) return value.toString();
            if (type == double.class || type == Double.class) return value instanceof Number n ? n.doubleValue() : Double.parseDouble(s);
            if (type == float.class || type == Float.class) return value instanceof Number n ? n.floatValue() : Float.parseFloat(s);
            if (type == int.class || type == Integer.class) return value instanceof Number n ? n.intValue() : (int) Double.parseDouble(s);
            if (type == long.class || type == Long.class) return value instanceof Number n ? n.longValue() : (long) Double.parseDouble(s);
            if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
            if (type == java.awt.Color.class) return java.awt.Color.decode(s);
            if (type == com.garvozo.rm.graphics.RMColor.class) return value instanceof java.awt.Color c
                    ? new com.garvozo.rm.graphics.RMColor(c) : com.garvozo.rm.graphics.RMColor.fromHex(s);
            if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, s);
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private static Object step(Object object, String name) {
        if (object instanceof Map<?, ?> map) {
            return map.get(name);
        }
        if (object instanceof List<?> list) {
            if (name.equals("count") || name.equals("size")) {
                return list.size();
            }
            if (name.chars().allMatch(Character::isDigit) && !name.isEmpty()) {
                int index = Integer.parseInt(name);
                return index < list.size() ? list.get(index) : null;
            }
            return list.isEmpty() ? null : step(list.get(0), name);
        }
        if (name.isEmpty() || name.contains(".")) {
            return null;
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String methodName : new String[] {"get" + cap, "is" + cap, name}) {
            try {
                Method method = object.getClass().getMethod(methodName);
                if (method.getDeclaringClass() != Object.class && method.getReturnType() != void.class) {
                    return method.invoke(object);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // no such getter: try the next form
            }
        }
        return null;
    }

    private static String toString(Object value, String format) {
        if (value == null) {
            return "";
        }
        if (format != null && !format.isEmpty()) {
            if (value instanceof Number) {
                return new DecimalFormat(format).format(value);
            }
            if (value instanceof Date) {
                return new SimpleDateFormat(format).format((Date) value);
            }
        }
        return value.toString();
    }
}
