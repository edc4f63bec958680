// Stand-in for the host platform's named query manager: runs a project's named queries on its
// databases (through a DatasourceManager over the same settings). The stand-in caches nothing.
//
// A named query is the folder <project>/ignition/named-query/<path>/ with
//   query.sql         the SQL; parameters are written :name and bound as JDBC parameters
//   query.properties  optional: type (Query | Scalar | UpdateQuery, default Query), database
//                     (default: the project's default.database, else db.default),
//                     useMaxReturnSize (true|false), maxReturnSize
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.project.ProjectFolders;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NamedQueryManager {

    private final DatasourceManager datasources;
    private final ProjectFolders folders;

    public NamedQueryManager(Properties settings, ProjectFolders folders) {
        this.datasources = new DatasourceManager(settings);
        this.folders = folders;
    }

    /**
     * Runs the project's stored query at {@code path}. The result is a Dataset, the scalar value or
     * the update count, as the query's type says. {@code canLimit} lets the query's own maximum
     * return size apply. {@code txId} and {@code designerPreview} are accepted and not used: every
     * call runs on its own connection.
     */
    public Object execute(String project, String path, Map<String, Object> params, boolean canCache,
                          boolean canLimit, String txId, boolean designerPreview) throws Exception {
        return execute(project, load(project, path), params, canCache, canLimit, txId, designerPreview);
    }

    /** Runs {@code query} (e.g. an unsaved copy sent by the designer) for the project. */
    public Object execute(String project, NamedQuery query, Map<String, Object> params, boolean canCache,
                          boolean canLimit, String txId, boolean designerPreview) throws Exception {
        List<String> names = new ArrayList<>();
        String sql = toJdbc(query.getQuery(), names);
        String database = query.getDatabase();
        if (database == null || database.isBlank()) {
            database = folders.properties(project).getProperty("default.database");
        }
        try (SRConnection connection = datasources.getConnection(database);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                if (params == null || !params.containsKey(names.get(i))) {
                    throw new IllegalArgumentException("Named query parameter \"" + names.get(i) + "\" has no value");
                }
                statement.setObject(i + 1, params.get(names.get(i)));
            }
            if (canLimit && query.isUseMaxReturnSize() && query.getMaxReturnSize() > 0) {
                statement.setMaxRows(query.getMaxReturnSize());
            }
            switch (query.getType()) {
                case UpdateQuery:
                    return statement.executeUpdate();
                case Scalar:
                    try (ResultSet rs = statement.executeQuery()) {
                        return rs.next() ? rs.getObject(1) : null;
                    }
                default:
                    return new BasicStreamingDataset(statement.executeQuery());
            }
        }
    }

    private NamedQuery load(String project, String path) throws IOException {
        Path folder = folders.projectDir(project).resolve(NamedQuery.RESOURCE_TYPE.moduleId())
            .resolve(NamedQuery.RESOURCE_TYPE.typeId()).resolve(path).normalize();
        Path sqlFile = folder.resolve("query.sql");
        if (!folder.startsWith(folders.projectDir(project)) || !Files.isRegularFile(sqlFile)) {
            throw new IllegalArgumentException("Project " + project + " has no named query \"" + path + "\"");
        }
        Properties props = new Properties();
        Path propsFile = folder.resolve("query.properties");
        if (Files.isRegularFile(propsFile)) {
            try (Reader reader = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        NamedQuery query = new NamedQuery();
        query.setQuery(Files.readString(sqlFile, StandardCharsets.UTF_8));
        query.setType(NamedQuery.Type.valueOf(props.getProperty("type", "Query").trim()));
        query.setDatabase(props.getProperty("database", "").trim());
        query.setUseMaxReturnSize(Boolean.parseBoolean(props.getProperty("useMaxReturnSize", "false").trim()));
        query.setMaxReturnSize(Integer.parseInt(props.getProperty("maxReturnSize", "0").trim()));
        return query;
    }

    /** Replaces each :name outside quotes with ?, adding the names in order (a "::" is kept). */
    static String toJdbc(String sql, List<String> names) throws SQLException {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
                out.append("::");
                i++;
                continue;
            } else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end - 1;
                continue;
            }
            out.append(c);
        }
        if (quote != 0) {
            throw new SQLException("Unclosed quote in named query");
        }
        return out.toString();
    }
}
