// Stand-in for the host platform's DBUtilities: quiet, null-safe closing of JDBC objects.
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBUtilities {

    private static final Logger LOG = LoggerFactory.getLogger(DBUtilities.class);

    private DBUtilities() {
    }

    public static void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LOG.debug("Error closing statement", e);
            }
        }
    }

    public static void close(SRConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.debug("Error closing connection", e);
            }
        }
    }
}
