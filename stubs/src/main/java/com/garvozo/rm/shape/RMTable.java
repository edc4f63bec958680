// Stand-in for the report engine's table: header rows, then its details rows repeated once per element of a data list.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.rm.base.RMKey;

/**
 * A table over the list named by its dataset key. Its children are {@link RMTableRow}s, stacked from the top.
 * Each element (a Map of column name to value, or a bean) fills the details rows, whose keys are looked up in
 * the element first and then in the report data.
 */
public class RMTable extends RMParentShape {
    private String datasetKey;

    public RMTable() {
    }

    public RMTable(double x, double y, double width, String datasetKey) {
        setBounds(x, y, width, 0);
        this.datasetKey = datasetKey;
    }

    public String getDatasetKey() { return datasetKey; }
    public void setDatasetKey(String datasetKey) { this.datasetKey = datasetKey; }

    /** Adds a row of the table's width below the rows already there, and returns it. */
    public RMTableRow addRow(boolean header, double height) {
        RMTableRow row = new RMTableRow();
        row.setBounds(0, getHeight(), getWidth(), height);
        row.setHeader(header);
        setHeight(getHeight() + height);
        return addChild(row);
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        return generateParts(scopes, Double.MAX_VALUE).get(0);
    }

    /**
     * Fills the table from the data, split into parts of at most the given height (one part per page). Each part
     * repeats the header rows and holds at least one element's details rows.
     */
    public List<RMTable> generateParts(List<Object> scopes, double maxHeight) {
        Object value = datasetKey == null ? null : RMKey.getValue(scopes, datasetKey);
        List<?> elements = value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);

        List<RMTable> parts = new ArrayList<>();
        int next = 0;
        do {
            RMTable part = (RMTable) clone();
            part.getChildren().clear();
            part.setHeight(0);
            for (RMShape row : getChildren()) {
                if (((RMTableRow) row).isHeader()) {
                    part.addGenerated(row.generate(scopes));
                }
            }
            int first = next;
            while (next < elements.size()) {
                List<Object> rowScopes = new ArrayList<>(scopes);
                rowScopes.add(0, elements.get(next));
                List<RMShape> details = new ArrayList<>();
                double height = 0;
                for (RMShape row : getChildren()) {
                    if (!((RMTableRow) row).isHeader()) {
                        details.add(row.generate(rowScopes));
                        height += row.getHeight();
                    }
                }
                if (next > first && part.getHeight() + height > maxHeight) {
                    break;
                }
                details.forEach(part::addGenerated);
                next++;
            }
            parts.add(part);
        } while (next < elements.size());
        return parts;
    }

    private void addGenerated(RMShape row) {
        row.setY(getHeight());
        setHeight(getHeight() + row.getHeight());
        addChild(row);
    }

    @Override
    public String getXMLName() {
        return "table";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (datasetKey != null) e.setAttribute("datasetKey", datasetKey);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        datasetKey = e.hasAttribute("datasetKey") ? e.getAttribute("datasetKey") : null;
    }
}
