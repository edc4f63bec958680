// Stand-in for the report engine's labels: a sheet of labels, one per element of a data list; the children are the
// shapes of one label (placed in the first label's box), repeated left to right, top to bottom.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMKey;

@KeyBase("reporting.Shapes.RMLabels")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "labels")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.LabelShapeConfigFactory")
public class RMLabels extends RMParentShape {
    private String datasetKey;
    private LabelFormat labelFormat = LabelFormat.getLabelFormat("Avery 5160");
    private int rows = 10, columns = 3;
    private double labelWidth = 189, labelHeight = 72, spacingWidth = 9, spacingHeight;

    public RMLabels() {
        fixSize();
    }

    @Override
    @ShapeProperty("DatasetKey")
    public String getDatasetKey() { return datasetKey; }
    public void setDatasetKey(String key) { String old = datasetKey; datasetKey = key; firePropertyChange("rmLabel-datakey-event", old, key); }

    public LabelFormat getLabelFormat() { return labelFormat; }
    public void setLabelFormat(LabelFormat format) { LabelFormat old = labelFormat; labelFormat = format; firePropertyChange("LabelFormat", old, format); }

    public int getNumberOfRows() { return rows; }
    public void setNumberOfRows(int rows) { this.rows = Math.max(1, rows); layoutChanged(); }
    public int getNumberOfColumns() { return columns; }
    public void setNumberOfColumns(int columns) { this.columns = Math.max(1, columns); layoutChanged(); }
    public double getLabelWidth() { return labelWidth; }
    public void setLabelWidth(double width) { labelWidth = width; layoutChanged(); }
    public double getLabelHeight() { return labelHeight; }
    public void setLabelHeight(double height) { labelHeight = height; layoutChanged(); }
    public double getSpacingWidth() { return spacingWidth; }
    public void setSpacingWidth(double spacing) { spacingWidth = spacing; layoutChanged(); }
    public double getSpacingHeight() { return spacingHeight; }
    public void setSpacingHeight(double spacing) { spacingHeight = spacing; layoutChanged(); }

    private void layoutChanged() {
        firePropertyChange("rmLabel-layout-changed", null, this);
    }

    /** Takes the label size, spacing, rows and columns from the label format. */
    public void updateLabelSizes() {
        if (labelFormat != null) {
            rows = labelFormat.rowCount;
            columns = labelFormat.colCount;
            labelWidth = labelFormat.labelWidth;
            labelHeight = labelFormat.labelHeight;
            spacingWidth = labelFormat.spacingX;
            spacingHeight = labelFormat.spacingY;
        }
    }

    /** Sizes the shape to hold all the labels. */
    public void fixSize() {
        setSize(columns * labelWidth + (columns - 1) * spacingWidth, rows * labelHeight + (rows - 1) * spacingHeight);
    }

    /** One label per element (as many as the sheet holds), each a group of this shape's children filled from it. */
    @Override
    public RMShape generate(List<Object> scopes) {
        RMLabels copy = (RMLabels) clone();
        copy.getChildren().clear();
        Object value = datasetKey == null ? null : RMKey.getValue(scopes, datasetKey);
        List<?> elements = value instanceof List<?> list ? list : value == null ? List.of() : List.of(value);
        for (int i = 0; i < Math.min(elements.size(), rows * columns); i++) {
            List<Object> labelScopes = new ArrayList<>(scopes);
            labelScopes.add(0, elements.get(i));
            RMParentShape label = new RMParentShape();
            label.setBounds((i % columns) * (labelWidth + spacingWidth), (i / columns) * (labelHeight + spacingHeight), labelWidth, labelHeight);
            for (RMShape child : getChildren()) {
                label.addChild(child.generate(labelScopes));
            }
            copy.addChild(label);
        }
        return copy;
    }

    @Override
    public String getXMLName() {
        return "labels";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (datasetKey != null) e.setAttribute("datasetKey", datasetKey);
        if (labelFormat != null) e.setAttribute("format", labelFormat.name);
        e.setAttribute("grid", rows + " " + columns + " " + num(labelWidth) + " " + num(labelHeight) + " " + num(spacingWidth) + " " + num(spacingHeight));
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        datasetKey = e.hasAttribute("datasetKey") ? e.getAttribute("datasetKey") : null;
        labelFormat = e.hasAttribute("format") ? LabelFormat.getLabelFormat(e.getAttribute("format")) : null;
        if (e.hasAttribute("grid")) {
            String[] g = e.getAttribute("grid").split(" ");
            rows = Integer.parseInt(g[0]);
            columns = Integer.parseInt(g[1]);
            labelWidth = Double.parseDouble(g[2]);
            labelHeight = Double.parseDouble(g[3]);
            spacingWidth = Double.parseDouble(g[4]);
            spacingHeight = Double.parseDouble(g[5]);
        }
    }
}
