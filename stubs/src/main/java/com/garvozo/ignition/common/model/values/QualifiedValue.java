// Stand-in for the host platform's QualifiedValue: a value with a quality.
package com.garvozo.ignition.common.model.values;

public interface QualifiedValue {

    /** A null value whose quality says the configuration is wrong. */
    QualifiedValue CONFIG_ERROR = new BasicQualifiedValue(null, QualityCode.Error_Configuration);

    Object getValue();

    QualityCode getQuality();

    /** A copy of this value, e.g. to hand out a constant's value and quality. */
    default QualifiedValue derive() {
        return new BasicQualifiedValue(getValue(), getQuality());
    }
}
