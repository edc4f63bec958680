// Stand-in for the host platform's alarm manager: answers alarm journal and alarm status queries
// from recorded alarm events in a database table.
//
// Settings:
//   alarms.db   name of the database connection (db.<name>.*) holding the table; blank: db.default
// Table (one row per event: an alarm going active, clearing, or being acknowledged):
//   alarm_events(event_id VARCHAR, journal VARCHAR, provider VARCHAR, source VARCHAR,
//                display_path VARCHAR, name VARCHAR, priority VARCHAR, state VARCHAR,
//                event_time TIMESTAMP, ack_user VARCHAR, notes VARCHAR, is_system BOOLEAN)
//   priority is a name of AlarmPriority (Diagnostic .. Critical), state a name of AlarmState.
// The journal profiles are the journal names found in the table. The status holds the latest
// event of each alarm (event_id), unless that alarm is cleared and acknowledged.
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AlarmManager {

    private static final String COLUMNS = "event_id, provider, source, display_path, name, priority, state, "
        + "event_time, ack_user, notes, is_system FROM alarm_events";

    private final DatasourceManager datasources;
    private final String database;

    public AlarmManager(Properties settings) {
        this.datasources = new DatasourceManager(settings);
        this.database = settings.getProperty("alarms.db", "").trim();
    }

    public List<String> getAvailableJournalProfiles() throws SQLException {
        List<String> names = new ArrayList<>();
        try (SRConnection connection = datasources.getConnection(database);
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT DISTINCT journal FROM alarm_events WHERE journal IS NOT NULL ORDER BY journal");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    public AlarmQueryResult queryJournal(String journalName, AlarmFilter filter) throws SQLException {
        AlarmQueryResultImpl result = new AlarmQueryResultImpl(true);
        for (AlarmEvent event : read("SELECT " + COLUMNS + " WHERE LOWER(journal) = LOWER(?) ORDER BY event_time",
            journalName)) {
            if (filter.matches(event)) {
                result.add(event);
            }
        }
        return result;
    }

    public AlarmQueryResult queryStatus(AlarmFilter filter) throws SQLException {
        Map<Object, AlarmEvent> latest = new LinkedHashMap<>();
        for (AlarmEvent event : read("SELECT " + COLUMNS + " ORDER BY event_time")) {
            Object id = event.getOrDefault(CommonAlarmProperties.EventId);
            latest.remove(id);
            latest.put(id, event);
        }
        AlarmQueryResultImpl result = new AlarmQueryResultImpl(false);
        for (AlarmEvent event : latest.values()) {
            if (event.getOrDefault(CommonAlarmProperties.EventState) != AlarmState.ClearAcked && filter.matches(event)) {
                result.add(event);
            }
        }
        return result;
    }

    private List<AlarmEvent> read(String sql, String... params) throws SQLException {
        List<AlarmEvent> events = new ArrayList<>();
        try (SRConnection connection = datasources.getConnection(database);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<AlarmProperty, Object> values = new HashMap<>();
                    values.put(CommonAlarmProperties.EventId, rs.getString("event_id"));
                    values.put(CommonAlarmProperties.Provider, rs.getString("provider"));
                    values.put(CommonAlarmProperties.Source, rs.getString("source"));
                    values.put(CommonAlarmProperties.DisplayPath, rs.getString("display_path"));
                    values.put(CommonAlarmProperties.Name, rs.getString("name"));
                    String priority = rs.getString("priority");
                    values.put(CommonAlarmProperties.Priority, priority == null ? null
                        : AlarmPriority.valueOf(capitalized(priority)));
                    String state = rs.getString("state");
                    values.put(CommonAlarmProperties.EventState, state == null ? null : AlarmState.valueOf(state.trim()));
                    values.put(CommonAlarmProperties.EventTime,
                        rs.getTimestamp("event_time") == null ? null : new Date(rs.getTimestamp("event_time").getTime()));
                    values.put(CommonAlarmProperties.AckUser, rs.getString("ack_user"));
                    values.put(CommonAlarmProperties.Notes, rs.getString("notes"));
                    values.put(CommonAlarmProperties.IsSystemEvent, rs.getBoolean("is_system"));
                    events.add(new AlarmEvent(values));
                }
            }
        }
        return events;
    }

    private static String capitalized(String name) {
        String trimmed = name.trim().toLowerCase();
        return trimmed.isEmpty() ? trimmed : Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
    }
}
