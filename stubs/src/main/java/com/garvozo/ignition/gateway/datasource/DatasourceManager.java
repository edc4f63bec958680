// Stand-in for the host platform's datasource manager: opens JDBC connections named in the
// settings (any driver on the classpath; H2 is there).
//
// Settings:
//   db.<name>.url       JDBC URL; "${settings.dir}" in it stands for the settings file's folder
//   db.<name>.user      user name (optional)
//   db.<name>.password  password (optional)
//   db.default          name of the connection used when none is named
package com.garvozo.ignition.gateway.datasource;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatasourceManager {

    private final Properties settings;

    public DatasourceManager(Properties settings) {
        this.settings = settings;
    }

    /** A new connection to the named database (blank or null: {@code db.default}). */
    public SRConnection getConnection(String name) throws SQLException {
        if (name == null || name.isBlank()) {
            name = settings.getProperty("db.default", "").trim();
        }
        String url = settings.getProperty("db." + name + ".url");
        if (name.isEmpty() || url == null || url.isBlank()) {
            throw new SQLException("No database connection named \"" + name + "\" is configured");
        }
        url = url.trim().replace("${settings.dir}", settings.getProperty("settings.dir", "."));
        return new SRConnection(DriverManager.getConnection(url,
            settings.getProperty("db." + name + ".user", ""), settings.getProperty("db." + name + ".password", "")));
    }
}
