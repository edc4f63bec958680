// Stand-in for the report engine's crosstab: a grid of text cells. Its first row is a header; its other rows
// repeat once per element of the list at its dataset key (like a table's details), one grid line per row.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.nav.Unexpandable;

@KeyBase("reporting.Shapes.RMCrossTab")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "simpletable")
public class RMCrossTab extends RMParentShape implements Unexpandable {
    private String datasetKey;
    private int rowCount = 2, columnCount = 3;

    public RMCrossTab() {
    }

    public RMCrossTab(int rows, int columns, double cellWidth, double cellHeight) {
        rowCount = rows;
        columnCount = columns;
        setSize(columns * cellWidth, rows * cellHeight);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                RMCrossTabCell cell = new RMCrossTabCell();
                cell.setBounds(c * cellWidth, r * cellHeight, cellWidth, cellHeight);
                cell.setBold(r == 0);
                addChild(cell);
            }
        }
        for (int c = 1; c < columns; c++) {
            RMCrossTabDivider divider = new RMCrossTabDivider();
            divider.setBounds(c * cellWidth, 0, 0, getHeight());
            addChild(divider);
        }
    }

    /** Fills a new crosstab placed in the designer with a 3 x 3 grid. */
    public void addDefaultCells() {
        if (getChildCount() == 0) {
            RMCrossTab grid = new RMCrossTab(3, 3, Math.max(getWidth(), 240) / 3, 18);
            rowCount = 3;
            columnCount = 3;
            for (RMShape child : new ArrayList<>(grid.getChildren())) {
                addChild(child);
            }
            setSize(grid.getWidth(), grid.getHeight());
        }
    }

    @Override
    @ShapeProperty("DatasetKey")
    public String getDatasetKey() { return datasetKey; }
    public void setDatasetKey(String key) { datasetKey = key; firePropertyChange("DatasetKey", null, key); }
    public int getRowCount() { return rowCount; }
    public int getColumnCount() { return columnCount; }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMCrossTab copy = (RMCrossTab) clone();
        copy.getChildren().clear();
        double rowHeight = rowCount == 0 ? 0 : getHeight() / rowCount;
        Object value = datasetKey == null ? null : RMKey.getValue(scopes, datasetKey);
        List<?> elements = value instanceof List<?> list ? list : value == null ? List.of() : List.of(value);
        double y = 0;
        for (RMShape child : getChildren()) {
            if (child instanceof RMCrossTabCell && child.getY() < rowHeight / 2) {
                copy.addChild(child.generate(scopes));
            }
        }
        y = rowHeight;
        for (Object element : elements) {
            List<Object> rowScopes = new ArrayList<>(scopes);
            rowScopes.add(0, element);
            for (RMShape child : getChildren()) {
                if (child instanceof RMCrossTabCell && child.getY() >= rowHeight / 2) {
                    RMShape cell = child.generate(rowScopes);
                    cell.setY(y + child.getY() - rowHeight);
                    copy.addChild(cell);
                }
            }
            y += getHeight() - rowHeight;
        }
        copy.setHeight(Math.max(y, rowHeight));
        return copy;
    }

    @Override
    public String getXMLName() {
        return "crosstab";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (datasetKey != null) e.setAttribute("datasetKey", datasetKey);
        e.setAttribute("grid", rowCount + " " + columnCount);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        datasetKey = e.hasAttribute("datasetKey") ? e.getAttribute("datasetKey") : null;
        if (e.hasAttribute("grid")) {
            String[] g = e.getAttribute("grid").split(" ");
            rowCount = Integer.parseInt(g[0]);
            columnCount = Integer.parseInt(g[1]);
        }
    }
}
