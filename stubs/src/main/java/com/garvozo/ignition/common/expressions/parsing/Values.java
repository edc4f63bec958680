// Stand-in for the host platform's expression language: value conversions and operators.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

final class Values {

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DATE_PATTERNS = {DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    static Object value(Expression e) {
        return e.execute().getValue();
    }

    static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        return v.toString();
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            return Boolean.parseBoolean(((String) v).trim());
        }
        return v != null;
    }

    static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Double.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            for (String pattern : DATE_PATTERNS) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(((String) v).trim());
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }

    static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /** An integral result stays an Integer when both operands were ints and it fits. */
    private static Number integral(long result, Object a, Object b) {
        boolean ints = !(a instanceof Long) && !(b instanceof Long);
        return ints && result == (int) result ? (Number) (int) result : (Number) result;
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return toStr(a) + toStr(b);
        }
        Number x = toNumber(a);
        Number y = toNumber(b);
        if (isIntegral(x) && isIntegral(y) && op != '/') {
            long l = x.longValue();
            long r = y.longValue();
            switch (op) {
                case '+': return integral(l + r, x, y);
                case '-': return integral(l - r, x, y);
                case '*': return integral(l * r, x, y);
                default: return integral(l % r, x, y);
            }
        }
        double l = x.doubleValue();
        double r = y.doubleValue();
        switch (op) {
            case '+': return l + r;
            case '-': return l - r;
            case '*': return l * r;
            case '/': return l / r;
            default: return l % r;
        }
    }

    static Object negate(Object v) {
        Number n = toNumber(v);
        if (n instanceof Integer) {
            return -n.intValue();
        }
        return isIntegral(n) ? (Object) (-n.longValue()) : (Object) (-n.doubleValue());
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }
}
