// Stand-in for the host platform's tag history manager: answers history queries from recorded
// tag values in a database table.
//
// Settings:
//   taghistory.db   name of the database connection (db.<name>.*) holding the table; blank: db.default
// Table:
//   tag_history(tagpath VARCHAR, t_stamp TIMESTAMP, tag_value DOUBLE)
//   tagpath is "[provider]path/to/tag" or "path/to/tag", matched ignoring case.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class TagHistoryManager {

    private static final String SQL = "SELECT t_stamp, tag_value FROM tag_history WHERE (LOWER(tagpath) = LOWER(?) "
        + "OR LOWER(tagpath) = LOWER(?)) AND t_stamp >= ? AND t_stamp <= ? ORDER BY t_stamp";
    private static final int MAX_WINDOWS = 100_000;

    private final DatasourceManager datasources;
    private final String database;

    private record Point(long time, Double value) {
    }

    public TagHistoryManager(Properties settings) {
        this.datasources = new DatasourceManager(settings);
        this.database = settings.getProperty("taghistory.db", "").trim();
    }

    /**
     * Fills {@code sink} with the history the parameters ask for. A failure is recorded as the
     * sink's error and leaves it empty.
     */
    public void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset sink) {
        try {
            List<List<Point>> series = new ArrayList<>();
            try (SRConnection connection = datasources.getConnection(database);
                 PreparedStatement statement = connection.prepareStatement(SQL)) {
                for (QualifiedPath path : params.getPaths()) {
                    series.add(read(statement, path, params));
                }
            }
            switch (params.getReturnFormat()) {
                case Calculations:
                    calculations(params, series, sink);
                    break;
                case Tall:
                    tall(params, series, windows(params), sink);
                    break;
                default:
                    wide(params, series, windows(params), sink);
                    break;
            }
        } catch (Exception e) {
            sink.setError(e);
        }
    }

    private static List<Point> read(PreparedStatement statement, QualifiedPath path,
                                    BasicTagHistoryQueryParams params) throws SQLException {
        statement.setString(1, displayPath(path));
        statement.setString(2, path.getPathComponent("tag") != null ? path.getPathComponent("tag") : path.toString());
        statement.setTimestamp(3, new Timestamp(params.getStartDate().getTime()));
        statement.setTimestamp(4, new Timestamp(params.getEndDate().getTime()));
        List<Point> points = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Object value = rs.getObject(2);
                points.add(new Point(rs.getTimestamp(1).getTime(), value == null ? null : ((Number) value).doubleValue()));
            }
        }
        return points;
    }

    private static String displayPath(QualifiedPath path) {
        String tag = path.getPathComponent("tag");
        if (tag == null) {
            return path.toString();
        }
        String provider = path.getPathComponent("prov");
        return provider == null ? tag : "[" + provider + "]" + tag;
    }

    /** The start times of the windows to aggregate over, or null for the stored values as they are. */
    private static long[] windows(BasicTagHistoryQueryParams params) {
        long start = params.getStartDate().getTime();
        long end = params.getEndDate().getTime();
        long count;
        long step;
        if (params.getIntervalUnits() != null) {
            step = params.getIntervalUnits().toMillis(params.getIntervalTime());
            if (step <= 0) {
                throw new IllegalArgumentException("The interval must be positive");
            }
            count = Math.max(1, (end - start + step - 1) / step);
        } else if (params.getReturnSize() > 0 && params.getReturnSize() != Integer.MAX_VALUE) {
            count = params.getReturnSize();
            step = 0;
        } else {
            return null;
        }
        if (count > MAX_WINDOWS) {
            throw new IllegalArgumentException("The query asks for more than " + MAX_WINDOWS + " values per tag");
        }
        long[] starts = new long[(int) count];
        for (int i = 0; i < count; i++) {
            starts[i] = step > 0 ? start + i * step : start + (end - start) * i / count;
        }
        return starts;
    }

    /** The aggregate of the values in [from, to); the last window also takes the end of the range. */
    private static Object aggregate(Aggregate aggregate, List<Point> points, long from, long to, boolean last) {
        List<Double> values = new ArrayList<>();
        for (Point p : points) {
            if (p.time() >= from && (p.time() < to || last && p.time() <= to) && p.value() != null) {
                values.add(p.value());
            }
        }
        return aggregate.aggregate(values);
    }

    /** Per series, its points: the stored ones, or one aggregate per window. */
    private static List<List<Object[]>> values(BasicTagHistoryQueryParams params, List<List<Point>> series,
                                               long[] windows) {
        Aggregate aggregate = singleAggregate(params);
        long end = params.getEndDate().getTime();
        List<List<Object[]>> result = new ArrayList<>();
        for (List<Point> points : series) {
            List<Object[]> values = new ArrayList<>();
            if (windows == null) {
                points.forEach(p -> values.add(new Object[]{p.time(), p.value()}));
            } else {
                for (int i = 0; i < windows.length; i++) {
                    boolean last = i == windows.length - 1;
                    long to = last ? end : windows[i + 1];
                    values.add(new Object[]{windows[i], aggregate(aggregate, points, windows[i], to, last)});
                }
            }
            result.add(values);
        }
        return result;
    }

    private static Aggregate singleAggregate(BasicTagHistoryQueryParams params) {
        if (params.getAggregate() != null) {
            return params.getAggregate();
        }
        List<Aggregate> columns = params.getColumnAggregates();
        return columns != null && !columns.isEmpty() ? columns.get(0) : AggregationMode.Average;
    }

    /** A timestamp column, then one column per tag; stored values are carried forward to later times. */
    private static void wide(BasicTagHistoryQueryParams params, List<List<Point>> series, long[] windows,
                             BasicStreamingDataset sink) {
        List<QualifiedPath> paths = params.getPaths();
        List<String> aliases = params.getAliases();
        boolean useAliases = aliases != null && aliases.size() == paths.size() + 1;
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        names.add(useAliases && aliases.get(0) != null ? aliases.get(0) : "t_stamp");
        types.add(Date.class);
        Class<?> valueType = windows == null ? Double.class : singleAggregate(params).getResultType();
        for (int i = 0; i < paths.size(); i++) {
            String alias = useAliases ? aliases.get(i + 1) : null;
            names.add(alias != null ? alias : displayPath(paths.get(i)));
            types.add(valueType);
        }
        sink.setColumns(names, types);

        List<List<Object[]>> values = values(params, series, windows);
        TreeSet<Long> times = new TreeSet<>();
        values.forEach(list -> list.forEach(v -> times.add((Long) v[0])));
        int[] next = new int[values.size()];
        Object[] current = new Object[values.size()];
        for (long time : times) {
            Object[] row = new Object[values.size() + 1];
            row[0] = new Date(time);
            for (int s = 0; s < values.size(); s++) {
                List<Object[]> list = values.get(s);
                while (next[s] < list.size() && (Long) list.get(next[s])[0] <= time) {
                    current[s] = list.get(next[s]++)[1];
                }
                row[s + 1] = current[s];
            }
            sink.addRow(row);
        }
    }

    /** One row per tag and time. */
    private static void tall(BasicTagHistoryQueryParams params, List<List<Point>> series, long[] windows,
                             BasicStreamingDataset sink) {
        Class<?> valueType = windows == null ? Double.class : singleAggregate(params).getResultType();
        sink.setColumns(List.of("path", "value", "timestamp"), List.of(String.class, valueType, Date.class));
        List<List<Object[]>> values = values(params, series, windows);
        for (int s = 0; s < values.size(); s++) {
            String path = displayPath(params.getPaths().get(s));
            for (Object[] v : values.get(s)) {
                sink.addRow(new Object[]{path, v[1], new Date((Long) v[0])});
            }
        }
    }

    /** One row per tag (named by its alias), one column per aggregate over the whole range. */
    private static void calculations(BasicTagHistoryQueryParams params, List<List<Point>> series,
                                     BasicStreamingDataset sink) {
        List<Aggregate> aggregates = params.getColumnAggregates() != null && !params.getColumnAggregates().isEmpty()
            ? params.getColumnAggregates() : List.of(singleAggregate(params));
        List<String> names = new ArrayList<>(List.of("path"));
        List<Class<?>> types = new ArrayList<>(List.of(String.class));
        for (Aggregate aggregate : aggregates) {
            names.add(aggregate.getName());
            types.add(aggregate.getResultType());
        }
        sink.setColumns(names, types);

        List<String> aliases = params.getAliases();
        long start = params.getStartDate().getTime();
        long end = params.getEndDate().getTime();
        for (int s = 0; s < series.size(); s++) {
            Object[] row = new Object[aggregates.size() + 1];
            String alias = aliases != null && aliases.size() == series.size() ? aliases.get(s) : null;
            row[0] = alias != null ? alias : displayPath(params.getPaths().get(s));
            for (int a = 0; a < aggregates.size(); a++) {
                row[a + 1] = aggregate(aggregates.get(a), series.get(s), start, end, true);
            }
            sink.addRow(row);
        }
    }
}
