// Stand-in for the legacy toolkit's XML data source: the source (file, bytes, document) that relative data
// references of the open document are resolved against.
package com.ribs.datasource;

public class RMDataSourceXML {
    private static Object sourceContext;

    public static void setSourceContext(Object source) {
        sourceContext = source;
    }
}
