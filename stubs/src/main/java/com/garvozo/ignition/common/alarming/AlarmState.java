// Stand-in for the host platform's alarm states (active or clear, acknowledged or not).
package com.garvozo.ignition.common.alarming;

public enum AlarmState {
    ActiveUnacked,
    ActiveAcked,
    ClearUnacked,
    ClearAcked
}
