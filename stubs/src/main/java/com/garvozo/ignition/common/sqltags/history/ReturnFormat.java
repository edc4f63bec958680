// Stand-in for the host platform's tag history return formats.
package com.garvozo.ignition.common.sqltags.history;

public enum ReturnFormat {
    /** One row per time, a timestamp column and one column per tag. */
    Wide,
    /** One row per tag and time: path, value, timestamp. */
    Tall,
    /** One row per tag, one column per aggregate over the whole range. */
    Calculations
}
