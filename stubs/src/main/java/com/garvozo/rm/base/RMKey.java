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
        if (text == null || text.indexOf('@') < 0) {
            return text;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = toString(getValue(scopes, matcher.group(1)), format);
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
        if (object == null) {
            return null;
        }
        Object value = step(object, key);
        // Try the longest leading part as one step first, so "Report.Name" entries win over nested walks.
        for (int dot = key.lastIndexOf('.'); value == null && dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
            Object head = step(object, key.substring(0, dot));
            value = head == null ? null : getValue(head, key.substring(dot + 1));
        }
        return value;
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
