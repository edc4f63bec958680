// Stand-in for the host platform's AlarmFilterBuilder. Text filters match ignoring case, with the
// wildcards * (any text) and ? (one character); an event passes a filter of several patterns when
// it matches any one of them.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class AlarmFilterBuilder {

    private final List<Predicate<AlarmEvent>> conditions = new ArrayList<>();

    public AlarmFilterBuilder() {
    }

    /** Events whose time lies within [from, to]. */
    public AlarmFilterBuilder betweenDates(Date from, Date to) {
        conditions.add(event -> {
            Date time = (Date) event.getOrDefault(CommonAlarmProperties.EventTime);
            return time != null && !time.before(from) && !time.after(to);
        });
        return this;
    }

    public AlarmFilterBuilder includeSystem(boolean include) {
        if (!include) {
            conditions.add(event -> !Boolean.TRUE.equals(event.getOrDefault(CommonAlarmProperties.IsSystemEvent)));
        }
        return this;
    }

    public AlarmFilterBuilder sourceFilter(String[] patterns) {
        Pattern[] compiled = compile(Arrays.asList(patterns));
        conditions.add(event -> matchesAny(compiled, event.getOrDefault(CommonAlarmProperties.Source)));
        return this;
    }

    public AlarmFilterBuilder displayPathFilter(String[] patterns) {
        Pattern[] compiled = compile(Arrays.asList(patterns));
        conditions.add(event -> matchesAny(compiled, event.getOrDefault(CommonAlarmProperties.DisplayPath)));
        return this;
    }

    public AlarmFilterBuilder providerFilter(String[] patterns) {
        Pattern[] compiled = compile(Arrays.asList(patterns));
        conditions.add(event -> matchesAny(compiled, event.getOrDefault(CommonAlarmProperties.Provider)));
        return this;
    }

    /** Events whose source or display path matches one of the paths. */
    public AlarmFilterBuilder sourceOrDisplayPath(List<Path> paths) {
        List<String> patterns = new ArrayList<>();
        paths.forEach(p -> patterns.add(p.toString()));
        Pattern[] compiled = compile(patterns);
        conditions.add(event -> matchesAny(compiled, event.getOrDefault(CommonAlarmProperties.Source))
            || matchesAny(compiled, event.getOrDefault(CommonAlarmProperties.DisplayPath)));
        return this;
    }

    public AlarmFilterBuilder priority_between(AlarmPriority min, AlarmPriority max) {
        conditions.add(event -> {
            AlarmPriority priority = (AlarmPriority) event.getOrDefault(CommonAlarmProperties.Priority);
            return priority.compareTo(min) >= 0 && priority.compareTo(max) <= 0;
        });
        return this;
    }

    /** Asks for the events' associated data; the stand-in's events always carry all of it. */
    public AlarmFilterBuilder includeData() {
        return this;
    }

    public AlarmFilter build() {
        return new AlarmFilter(conditions);
    }

    private static Pattern[] compile(List<String> patterns) {
        return patterns.stream().map(String::trim).filter(p -> !p.isEmpty()).map(p -> {
            StringBuilder regex = new StringBuilder();
            for (char c : p.toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }).toArray(Pattern[]::new);
    }

    private static boolean matchesAny(Pattern[] patterns, Object value) {
        if (patterns.length == 0) {
            return true;
        }
        return value != null && Arrays.stream(patterns).anyMatch(p -> p.matcher(value.toString()).matches());
    }
}
