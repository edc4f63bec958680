// Stand-in for the legacy editor's document: pages of a page size, a data source for previews; archived as
// <document width height> with its <page> children (see RMArchiver).
package com.reportmill.base;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.reportmill.shape.RMPage;
import com.reportmill.shape.RMShape;

public class RMDocument extends RMShape {
    private Object dataSource;

    /** An empty document (no pages), as the archiver reads it. */
    public RMDocument() {
    }

    /** A document of one empty page of the given size in points. */
    public RMDocument(double width, double height) {
        setSize(width, height);
        addPage();
    }

    public RMPage addPage() {
        RMPage page = new RMPage();
        page.setSize(getWidth(), getHeight());
        addChild(page);
        return page;
    }

    public int getPageCount() { return getChildCount(); }
    public RMPage getPage(int index) { return (RMPage) getChild(index); }

    /** The object the preview takes its data from: a Map of keys to values (other objects give no data). */
    public Object getDataSource() { return dataSource; }
    public void setDataSource(Object dataSource) { this.dataSource = dataSource; }

    /** A copy of this document with its texts filled and its tables repeated from the data. */
    public RMDocument generateReport(Map<String, ?> data) {
        RMDocument report = (RMDocument) copy();
        report.generate(data);
        return report;
    }

    @Override
    public String getXMLName() {
        return "document";
    }

    /**
     * The document of a source: a document itself, or a legacy archive given as bytes, XML text, a file path or a
     * File. Null when it cannot be read (see {@link RMArchiver#getError()}).
     */
    public static RMDocument getDoc(Object source) {
        if (source instanceof RMDocument doc) {
            return doc;
        }
        try {
            Object bytes = source instanceof java.io.File f ? Files.readAllBytes(f.toPath())
                    : source instanceof String s && !s.trim().startsWith("<") ? Files.readAllBytes(Path.of(s)) : source;
            return (RMDocument) new RMArchiver().readObject(bytes);
        } catch (Exception e) {
            RMArchiver.setError("Cannot read " + source + ": " + e.getMessage());
            return null;
        }
    }
}
