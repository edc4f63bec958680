// Stand-in for the report engine's number format: a DecimalFormat pattern with switches for currency, percent,
// grouping and fraction digits (the design toolbar's format buttons).
package com.garvozo.rm.base;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class RMNumberFormat extends Format {
    public static final RMNumberFormat CURRENCY = new RMNumberFormat("\u00a4#,##0.00");

    private boolean currency, percent, grouping;
    private int minFraction, maxFraction;

    public RMNumberFormat(String pattern) {
        DecimalFormat f = new DecimalFormat(pattern);
        currency = pattern.contains("\u00a4") || pattern.contains("$");
        percent = pattern.contains("%");
        grouping = f.isGroupingUsed() && pattern.contains(",");
        minFraction = f.getMinimumFractionDigits();
        maxFraction = f.getMaximumFractionDigits();
    }

    public int getMinimumFractionDigits() { return minFraction; }
    public void setMinimumFractionDigits(int digits) { minFraction = Math.max(0, digits); maxFraction = Math.max(maxFraction, minFraction); }
    public int getMaximumFractionDigits() { return maxFraction; }
    public void setMaximumFractionDigits(int digits) { maxFraction = Math.max(0, digits); minFraction = Math.min(minFraction, maxFraction); }
    public boolean isLocalCurrencySymbolUsed() { return currency; }
    public void setLocalCurrencySymbolUsed(boolean used) { currency = used; }
    public boolean isGroupingUsed() { return grouping; }
    public void setGroupingUsed(boolean used) { grouping = used; }
    public boolean isPercentSymbolUsed() { return percent; }
    public void setPercentSymbolUsed(boolean used) { percent = used; }

    /** The DecimalFormat pattern these settings make. */
    public String toPattern() {
        StringBuilder p = new StringBuilder(currency ? "\u00a4" : "").append(grouping ? "#,##0" : "0");
        if (maxFraction > 0) {
            p.append('.').append("0".repeat(minFraction)).append("#".repeat(maxFraction - minFraction));
        }
        return p.append(percent ? " %" : "").toString();
    }

    @Override
    public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
        return new DecimalFormat(toPattern()).format(number, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return new DecimalFormat(toPattern()).parseObject(source, pos);
    }

    @Override
    public RMNumberFormat clone() {
        return (RMNumberFormat) super.clone();
    }

    @Override
    public String toString() {
        return toPattern();
    }
}
