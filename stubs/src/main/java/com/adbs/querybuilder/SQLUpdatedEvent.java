// Stand-in for the query builder com.adbs.querybuilder: tells that the SQL text of a builder changed.
package com.adbs.querybuilder;

import java.util.EventObject;

public class SQLUpdatedEvent extends EventObject {
    /** @param source the PlainTextSQLBuilder whose SQL changed */
    public SQLUpdatedEvent(Object source) {
        super(source);
    }
}
