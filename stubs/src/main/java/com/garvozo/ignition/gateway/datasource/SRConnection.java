// Stand-in for the host platform's SRConnection: a database connection handed out by the
// DatasourceManager, wrapping a java.sql.Connection.
package com.garvozo.ignition.gateway.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class SRConnection implements AutoCloseable {

    private final Connection connection;

    public SRConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
