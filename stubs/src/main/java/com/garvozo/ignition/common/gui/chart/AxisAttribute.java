// Stand-in for the host platform's chart axis attributes: the settings an XY chart axis keeps.
package com.garvozo.ignition.common.gui.chart;

public enum AxisAttribute {
    NAME,
    LABEL,
    AUTO_RANGE,
    LOWER_BOUND,
    UPPER_BOUND
}
