// Stand-in for the host platform's datasource RPC (module id "ignition"): the tables and columns of a gateway
// database connection.
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.Serializable;
import java.util.List;

public interface DatasourceRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    /** The table names of the named database connection. */
    List<String> listTables(String datasource) throws Exception;

    List<ColumnMetaInfo> listColumns(String datasource, String table) throws Exception;

    /** A column: its name, its SQL type name (e.g. "VARCHAR") and whether it is part of the primary key. */
    record ColumnMetaInfo(String columnName, String dataType, boolean primaryKey) implements Serializable {
    }
}
