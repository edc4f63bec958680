// Stand-in for the query builder com.adbs.querybuilder: hears SQL changes of a PlainTextSQLBuilder.
package com.adbs.querybuilder;

import java.util.EventListener;

public interface SQLUpdatedEventListener extends EventListener {
    void sqlUpdatedEventOccurred(SQLUpdatedEvent event);
}
