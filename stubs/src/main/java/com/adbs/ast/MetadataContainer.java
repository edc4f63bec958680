// Stand-in for the query builder com.adbs.ast: the tables and columns a query builder offers.
package com.adbs.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The database's tables. Changes between beginUpdate and endUpdate are shown once, at endUpdate. */
public class MetadataContainer {
    private final List<MetadataTable> tables = new ArrayList<>();
    private final Runnable onChange;
    private int updating;

    /** @param onChange run after each change (or after the outermost update ends) */
    public MetadataContainer(Runnable onChange) {
        this.onChange = onChange;
    }

    public List<MetadataTable> getTables() {
        return Collections.unmodifiableList(tables);
    }

    public void clear() {
        tables.clear();
        changed();
    }

    public void beginUpdate() {
        updating++;
    }

    public void endUpdate() {
        if (updating > 0) {
            updating--;
        }
        changed();
    }

    /**
     * Adds a table.
     * @param schema the table's schema, or null
     * @param name the table's name
     * @param system true for a system table
     * @param tag anything the caller keeps with the table, or null
     */
    public MetadataTable addTable(String schema, String name, boolean system, Object tag) {
        MetadataTable table = new MetadataTable(schema, name);
        tables.add(table);
        changed();
        return table;
    }

    private void changed() {
        if (updating == 0) {
            onChange.run();
        }
    }
}
