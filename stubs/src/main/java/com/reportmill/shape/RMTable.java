// Stand-in for the legacy editor's table: rows stacked from the top; its details rows repeat once per element of
// the data list named by its dataset key; archived as <table datasetKey=".."> with its <row> children.
package com.reportmill.shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.reportmill.base.RMArchiver;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

public class RMTable extends RMShape {
    private String datasetKey;

    public String getDatasetKey() { return datasetKey; }
    public void setDatasetKey(String datasetKey) { this.datasetKey = datasetKey; }

    /** Adds a row of the table's width with one text cell below the other rows. */
    public RMTableRow addRow(boolean header, double height, String cellText) {
        RMTableRow row = new RMTableRow();
        row.setHeader(header);
        row.setFrame(0, getHeight(), getWidth(), height);
        RMText cell = new RMText(cellText);
        cell.setFrame(0, 0, getWidth(), height);
        cell.setBold(header);
        row.addChild(cell);
        addChild(row);
        setSize(getWidth(), getHeight() + height);
        return row;
    }

    /** Header rows are filled from the data, details rows are repeated for each element of the dataset list. */
    @Override
    public void generate(Map<String, ?> data) {
        Object list = datasetKey == null ? null : data.get(datasetKey);
        List<?> elements = list instanceof List<?> l ? l : List.of();
        List<RMShape> rows = new ArrayList<>(getChildren());
        rows.forEach(this::removeChild);
        double y = 0;
        for (RMShape row : rows) {
            if (((RMTableRow) row).isHeader()) {
                y = place(row, data, y);
            }
        }
        for (Object element : elements) {
            Map<String, Object> rowData = new HashMap<>(data);
            if (element instanceof Map<?, ?> m) {
                m.forEach((k, v) -> rowData.put(String.valueOf(k), v));
            }
            for (RMShape row : rows) {
                if (!((RMTableRow) row).isHeader()) {
                    y = place(row.copy(), rowData, y);
                }
            }
        }
        setSize(getWidth(), y);
    }

    private double place(RMShape row, Map<String, ?> data, double y) {
        row.generate(data);
        row.setXY(0, y);
        addChild(row);
        return y + row.getHeight();
    }

    @Override
    public String getXMLName() {
        return "table";
    }

    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        e.add("datasetKey", datasetKey);
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        datasetKey = e.getAttributeValue("datasetKey");
        return this;
    }
}
