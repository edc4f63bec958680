// Stand-in for the host platform's expression language: the built-in functions.
//   now([pollRate])              the current date (the poll rate is ignored)
//   dateFormat(date, pattern)     the date as text (java.text.SimpleDateFormat pattern)
//   addDays/addHours/addMinutes/addMonths(date, n)
//   midnight(date)                the start of the date's day
//   toStr(x), toInt(x[, fallback]), toFloat(x[, fallback])
//   if(condition, whenTrue, whenFalse)
//   concat(a, b, ...)
package com.garvozo.ignition.common.expressions.parsing;

import static com.garvozo.ignition.common.expressions.parsing.Values.value;

import com.garvozo.ignition.common.expressions.Expression;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

final class Functions {

    record Function(int minArgs, int maxArgs, ComputedExpression.Evaluator body) {
    }

    /** Keyed by lower-case name: function names ignore case. */
    static final Map<String, Function> ALL = Map.ofEntries(
        Map.entry("now", new Function(0, 1, a -> new Date())),
        Map.entry("dateformat", new Function(2, 2,
            a -> new SimpleDateFormat(Values.toStr(value(a[1]))).format(Values.toDate(value(a[0]))))),
        Map.entry("adddays", new Function(2, 2, a -> add(a, Calendar.DAY_OF_MONTH))),
        Map.entry("addhours", new Function(2, 2, a -> add(a, Calendar.HOUR_OF_DAY))),
        Map.entry("addminutes", new Function(2, 2, a -> add(a, Calendar.MINUTE))),
        Map.entry("addmonths", new Function(2, 2, a -> add(a, Calendar.MONTH))),
        Map.entry("midnight", new Function(1, 1, Functions::midnight)),
        Map.entry("tostr", new Function(1, 1, a -> Values.toStr(value(a[0])))),
        Map.entry("toint", new Function(1, 2, a -> convert(a, false))),
        Map.entry("tofloat", new Function(1, 2, a -> convert(a, true))),
        Map.entry("if", new Function(3, 3, a -> Values.toBool(value(a[0])) ? value(a[1]) : value(a[2]))),
        Map.entry("concat", new Function(0, Integer.MAX_VALUE, Functions::concat))
    );

    private Functions() {
    }

    private static Date add(Expression[] a, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Values.toDate(value(a[0])));
        cal.add(field, Values.toNumber(value(a[1])).intValue());
        return cal.getTime();
    }

    private static Date midnight(Expression[] a) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Values.toDate(value(a[0])));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** toInt truncates; a value that is no number gives the fallback, or an error without one. */
    private static Object convert(Expression[] a, boolean toFloat) {
        try {
            Number n = Values.toNumber(value(a[0]));
            return toFloat ? (Object) n.doubleValue() : (Object) (int) n.doubleValue();
        } catch (IllegalArgumentException e) {
            if (a.length > 1) {
                return value(a[1]);
            }
            throw e;
        }
    }

    private static String concat(Expression[] a) {
        StringBuilder sb = new StringBuilder();
        for (Expression e : a) {
            sb.append(Values.toStr(value(e)));
        }
        return sb.toString();
    }
}
