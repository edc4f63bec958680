// Stand-in for the host platform's quality codes of qualified values.
package com.garvozo.ignition.common.model.values;

public enum QualityCode {
    Good,
    Bad,
    Error_Configuration,
    Error_Exception;

    public boolean isGood() {
        return this == Good;
    }
}
