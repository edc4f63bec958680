// Stand-in for the report engine's label formats: label sheet presets (label size, spacing, rows, columns, page).
package com.garvozo.rm.shape;

import java.util.LinkedHashMap;
import java.util.Map;

public class LabelFormat implements Comparable<LabelFormat> {
    private static final Map<String, LabelFormat> FORMATS = new LinkedHashMap<>();

    static {
        add(new LabelFormat("Avery 5160", 189, 72, 9, 0, 10, 3));
        add(new LabelFormat("Avery 5161", 288, 72, 12, 0, 10, 2));
        add(new LabelFormat("Avery 5163", 288, 144, 12, 0, 5, 2));
        add(new LabelFormat("Avery 5164", 288, 240, 12, 0, 3, 2));
        add(new LabelFormat("Avery 5167", 126, 36, 21, 0, 20, 4));
        add(new LabelFormat("Custom", 189, 72, 9, 0, 10, 3));
    }

    public final String name;
    public double labelWidth, labelHeight, spacingX, spacingY;
    public int rowCount, colCount;
    public double pageWidth = 612, pageHeight = 792;

    public LabelFormat(String name, double labelWidth, double labelHeight, double spacingX, double spacingY, int rowCount, int colCount) {
        this.name = name;
        this.labelWidth = labelWidth;
        this.labelHeight = labelHeight;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    private static void add(LabelFormat format) {
        FORMATS.put(format.name, format);
    }

    public static Map<String, LabelFormat> getFormatMap() {
        return FORMATS;
    }

    public static LabelFormat getLabelFormat(String name) {
        return FORMATS.get(name);
    }

    @Override
    public int compareTo(LabelFormat o) {
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
