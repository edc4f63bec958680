// Stand-in for the host platform's AlarmQueryResult: the events an alarm query found.
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.alarming.AlarmEvent;

public interface AlarmQueryResult extends Iterable<AlarmEvent> {
}
