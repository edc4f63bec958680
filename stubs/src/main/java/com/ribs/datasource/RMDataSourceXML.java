// Stand-in for the legacy toolkit's XML data source: takes the source (file, bytes, document) of the open document;
// the stand-in resolves no relative data references against it.
package com.ribs.datasource;

public class RMDataSourceXML {
    public static void setSourceContext(Object source) {
    }
}
