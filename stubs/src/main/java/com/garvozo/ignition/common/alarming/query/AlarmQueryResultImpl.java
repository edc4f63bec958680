// Stand-in for the host platform's AlarmQueryResultImpl: a list of alarm events that can also be
// read as a dataset (one column per common alarm property).
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmQueryResultImpl implements AlarmQueryResult {

    private final List<AlarmEvent> events = new ArrayList<>();

    /** {@code journal}: the events come from an alarm journal rather than the live status. */
    public AlarmQueryResultImpl(boolean journal) {
    }

    public void add(AlarmEvent event) {
        events.add(event);
    }

    @Override
    public Iterator<AlarmEvent> iterator() {
        return events.iterator();
    }

    public Dataset getDataset() {
        CommonAlarmProperties[] properties = CommonAlarmProperties.values();
        DatasetBuilder builder = DatasetBuilder.newBuilder();
        String[] names = new String[properties.length];
        Class<?>[] types = new Class<?>[properties.length];
        for (int i = 0; i < properties.length; i++) {
            names[i] = properties[i].getName();
            types[i] = properties[i].getType();
        }
        builder.colNames(names).colTypes(types);
        for (AlarmEvent event : events) {
            Object[] row = new Object[properties.length];
            for (int i = 0; i < properties.length; i++) {
                row[i] = event.getOrDefault(properties[i]);
            }
            builder.addRow(row);
        }
        return builder.build();
    }
}
