// Stand-in for the report engine's table: rows repeated over a data list, grouped by its groupings (each with
// header, details and summary rows), sorted, and split over pages.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMGrouper;
import com.garvozo.rm.base.RMGrouping;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.base.RMSort;
import com.garvozo.rm.base.RMTopNSort;

/**
 * A table over the list named by its dataset key. Its children are {@link RMTableRow}s, stacked from the top, each
 * titled "<grouping key> Header|Details|Summary". The last grouping is the dataset key: its header rows start each
 * page, its details rows repeat once per element (keys looked up in the element first, then in the report data),
 * its summary rows end the table. Outer groupings split the list into groups, each with its header and summary rows
 * (a group's keys read its first element; "key.total" and the like add up over the group).
 */
@KeyBase("reporting.Shapes.RMTable")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "table")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.TableShapeConfigFactory")
public class RMTable extends RMParentShape {
    private static final String HEADER = "Header", DETAILS = "Details", SUMMARY = "Summary";

    private String datasetKey;
    private RMGrouper grouper;
    private int pageBreakGroupIndex = -1;
    private boolean startingPageBreak, startingRowPageBreak;
    /** Tables of a table group generated inside each details block (set by the group while generating). */
    transient List<RMTable> nestedTables = List.of();

    public RMTable() {
    }

    /** A new table in the designer: a header and a details row of three empty cells over the list at the key. */
    public RMTable(String datasetKey) {
        setBounds(0, 0, 450, 0);
        this.datasetKey = datasetKey;
        for (boolean header : new boolean[] {true, false}) {
            RMTableRow row = addRow(header, 18);
            for (int i = 0; i < 3; i++) {
                row.addCell(150, "");
            }
        }
    }

    public RMTable(double x, double y, double width, String datasetKey) {
        setBounds(x, y, width, 0);
        this.datasetKey = datasetKey;
    }

    @Override
    @ShapeProperty("DatasetKey")
    public String getDatasetKey() { return datasetKey; }

    public void setDatasetKey(String datasetKey) {
        String old = this.datasetKey;
        if (grouper != null && old != null && grouper.indexOf(old) >= 0 && grouper.indexOf(datasetKey) < 0) {
            grouper.getGrouping(grouper.indexOf(old)).setKey(datasetKey);
        }
        this.datasetKey = datasetKey;
        firePropertyChange("DatasetKey", old, datasetKey);
    }

    @ShapeProperty("StartingPageBreak")
    public boolean getStartingPageBreak() { return startingPageBreak; }
    public void setStartingPageBreak(boolean b) { startingPageBreak = b; firePropertyChange("StartingPageBreak", !b, b); }
    public boolean getStartingRowPageBreak() { return startingRowPageBreak; }
    public void setStartingRowPageBreak(boolean b) { startingRowPageBreak = b; firePropertyChange("StartingRowPageBreak", !b, b); }
    public int getPageBreakGroupIndex() { return pageBreakGroupIndex; }
    public void setPageBreakGroupIndex(int index) { pageBreakGroupIndex = index; firePropertyChange("PageBreakGroupIndex", null, index); }

    /** Adds a row of the table's width below the rows already there, and returns it. */
    public RMTableRow addRow(boolean header, double height) {
        RMTableRow row = new RMTableRow();
        row.setBounds(0, getHeight(), getWidth(), height);
        row.setHeader(header);
        setHeight(getHeight() + height);
        return addChild(row);
    }

    /** Resizing the table stretches its rows and their cells to the new width. */
    @Override
    public void setBounds(double x, double y, double width, double height) {
        double old = getWidth();
        super.setBounds(x, y, width, height);
        if (old > 0 && width != old) {
            double f = width / old;
            for (RMShape row : getChildren()) {
                row.setWidth(width);
                for (RMShape cell : row.getChildren()) {
                    cell.setBounds(cell.getX() * f, cell.getY(), cell.getWidth() * f, cell.getHeight());
                }
            }
        }
    }

    // ---- groupings

    /** The groupings, made from the rows' titles the first time (the dataset key's grouping last). */
    public RMGrouper getGrouper() {
        if (grouper == null) {
            grouper = new RMGrouper();
            List<String> keys = new ArrayList<>();
            for (RMShape child : getChildren()) {
                String key = keyOf(((RMTableRow) child).getTitle());
                if (key != null && !key.equals(datasetKey) && !keys.contains(key)) {
                    keys.add(key);
                }
            }
            keys.add(datasetKey);
            for (String key : keys) {
                RMGrouping g = new RMGrouping(key);
                g.setHasHeader(!rows(key, HEADER).isEmpty());
                g.setHasDetails(!rows(key, DETAILS).isEmpty());
                g.setHasSummary(!rows(key, SUMMARY).isEmpty());
                grouper.addGrouping(g, grouper.getGroupingCount());
            }
            grouper.addPropertyChangeListener(e -> syncRows());
        }
        return grouper;
    }

    public int getGroupingCount() { return getGrouper().getGroupingCount(); }
    public RMGrouping getGrouping(int index) { return getGrouper().getGrouping(index); }

    /** Adds a grouping by the key at the index (0 = outermost), with a header row. */
    public RMGrouping addGroupingKey(String key, int index) {
        RMGrouping g = new RMGrouping(key);
        g.setHasHeader(true);
        return getGrouper().addGrouping(g, index);
    }

    /** Makes sure the key has a grouping with details rows. */
    public void addDetails(String key) {
        int index = getGrouper().indexOf(key);
        RMGrouping g = index >= 0 ? getGrouper().getGrouping(index) : getGrouper().addGrouping(new RMGrouping(key), getGroupingCount());
        g.setHasDetails(true);
    }

    /** Renames the rows titled for the old key to the new key. */
    public void setTitleForChild(String oldKey, String newKey) {
        for (RMShape child : getChildren()) {
            RMTableRow row = (RMTableRow) child;
            String title = row.getTitle();
            if (oldKey != null && title.startsWith(oldKey + " ")) {
                row.setTitle(newKey + title.substring(oldKey.length()));
            }
        }
    }

    private static String keyOf(String title) {
        int space = title == null ? -1 : title.lastIndexOf(' ');
        return space < 0 ? null : title.substring(0, space);
    }

    private List<RMTableRow> rows(String key, String part) {
        List<RMTableRow> rows = new ArrayList<>();
        for (RMShape child : getChildren()) {
            if ((key + " " + part).equals(((RMTableRow) child).getTitle())) {
                rows.add((RMTableRow) child);
            }
        }
        return rows;
    }

    /** Adds or removes rows to match the groupings' header/details/summary switches, and restacks them. */
    private void syncRows() {
        List<RMGrouping> gs = grouper.getGroupings();
        List<RMShape> ordered = new ArrayList<>();
        for (String part : new String[] {HEADER, DETAILS, SUMMARY}) {
            for (int i = 0; i < gs.size(); i++) {
                RMGrouping g = gs.get(part.equals(SUMMARY) ? gs.size() - 1 - i : i);
                boolean wanted = part.equals(HEADER) ? g.getHasHeader() : part.equals(DETAILS) ? g.getHasDetails() : g.getHasSummary();
                List<RMTableRow> rows = rows(g.getKey(), part);
                if (wanted && rows.isEmpty()) {
                    RMTableRow row = new RMTableRow();
                    row.setBounds(0, 0, getWidth(), 18);
                    row.setTitle(g.getKey() + " " + part);
                    row.setHeader(part.equals(HEADER));
                    rows.add(row);
                }
                if (wanted) {
                    ordered.addAll(rows);
                }
            }
        }
        for (RMShape child : new ArrayList<>(getChildren())) {
            if (!ordered.contains(child)) {
                removeChild(child);
            }
        }
        double y = 0;
        for (int i = 0; i < ordered.size(); i++) {
            RMShape row = ordered.get(i);
            row.setY(y);
            y += row.getHeight();
            addChild(row, i);
        }
        setHeight(y);
        repaint();
    }

    // ---- generating

    @Override
    public RMShape generate(List<Object> scopes) {
        return generateParts(scopes, Double.MAX_VALUE).get(0);
    }

    /**
     * Fills the table from the data, split into parts of at most the given height (one part per page). Each part
     * repeats the dataset key's header rows and holds at least one block (an element's details rows, a group's
     * header or summary rows).
     */
    public List<RMTable> generateParts(List<Object> scopes, double maxHeight) {
        Object value = datasetKey == null ? null : RMKey.getValue(scopes, datasetKey);
        List<Object> elements = new ArrayList<>(value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value));
        List<RMGrouping> gs = getGrouper().getGroupings();
        RMGrouping last = gs.get(gs.size() - 1);
        RMSort.sort(elements, last.getSorts());
        RMTopNSort topN = last.getTopNSort();
        if (topN != null && topN.getKey() != null && topN.getCount() > 0) {
            elements.sort(topN.comparator());
            elements = new ArrayList<>(elements.subList(0, Math.min(topN.getCount(), elements.size())));
        }

        List<List<RMShape>> blocks = new ArrayList<>();
        emit(0, elements, scopes, blocks);
        List<Object> listScopes = new ArrayList<>(scopes);
        listScopes.add(0, elements);
        blocks.add(generateRows(rows(datasetKey, SUMMARY), listScopes));

        List<RMTable> parts = new ArrayList<>();
        int next = 0;
        do {
            RMTable part = (RMTable) clone();
            part.getChildren().clear();
            part.setHeight(0);
            generateRows(rows(datasetKey, HEADER), scopes).forEach(part::addGenerated);
            int first = next;
            while (next < blocks.size()) {
                double height = blocks.get(next).stream().mapToDouble(RMShape::getHeight).sum();
                if (next > first && part.getHeight() + height > maxHeight) {
                    break;
                }
                blocks.get(next++).forEach(part::addGenerated);
            }
            parts.add(part);
        } while (next < blocks.size());
        return parts;
    }

    private void emit(int level, List<Object> elements, List<Object> scopes, List<List<RMShape>> blocks) {
        List<RMGrouping> gs = getGrouper().getGroupings();
        if (level >= gs.size() - 1) {
            for (Object element : elements) {
                List<Object> rowScopes = new ArrayList<>(scopes);
                rowScopes.add(0, element);
                List<RMShape> block = generateRows(rows(datasetKey, DETAILS), rowScopes);
                for (RMTable nested : nestedTables) {
                    block.add(nested.generate(rowScopes));
                }
                blocks.add(block);
            }
            return;
        }
        RMGrouping g = gs.get(level);
        Map<Object, List<Object>> groups = new LinkedHashMap<>();
        List<Object> sorted = new ArrayList<>(elements);
        RMSort.sort(sorted, g.getSorts());
        for (Object element : sorted) {
            groups.computeIfAbsent(RMKey.getValue(element, g.getKey()), k -> new ArrayList<>()).add(element);
        }
        for (List<Object> group : groups.values()) {
            List<Object> groupScopes = new ArrayList<>(scopes);
            groupScopes.add(0, group);
            blocks.add(generateRows(rows(g.getKey(), HEADER), groupScopes));
            emit(level + 1, group, scopes, blocks);
            blocks.add(generateRows(rows(g.getKey(), SUMMARY), groupScopes));
        }
    }

    private static List<RMShape> generateRows(List<RMTableRow> rows, List<Object> scopes) {
        List<RMShape> generated = new ArrayList<>();
        for (RMTableRow row : rows) {
            generated.add(row.generate(scopes));
        }
        return generated;
    }

    private void addGenerated(RMShape row) {
        row.setY(getHeight());
        setHeight(getHeight() + row.getHeight());
        addChild(row);
    }

    @Override
    public RMTable clone() {
        RMTable copy = (RMTable) super.clone();
        if (grouper != null) {
            copy.grouper = grouper.clone();
            copy.grouper.addPropertyChangeListener(e -> copy.syncRows());
        }
        return copy;
    }

    // ---- archive

    @Override
    public String getXMLName() {
        return "table";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (datasetKey != null) e.setAttribute("datasetKey", datasetKey);
        if (pageBreakGroupIndex >= 0) e.setAttribute("pageBreakGroup", String.valueOf(pageBreakGroupIndex));
        if (startingPageBreak) e.setAttribute("startingPageBreak", "true");
        if (startingRowPageBreak) e.setAttribute("startingRowPageBreak", "true");
        if (grouper != null) {
            for (RMGrouping g : grouper.getGroupings()) {
                Element ge = part(e, "grouping");
                ge.setAttribute("key", g.getKey() == null ? "" : g.getKey());
                for (RMSort sort : g.getSorts()) {
                    Element se = part(ge, "sort");
                    se.setAttribute("key", sort.getKey());
                    se.setAttribute("order", String.valueOf(sort.getOrder()));
                }
                RMTopNSort top = g.getTopNSort();
                if (top != null && top.getKey() != null) {
                    Element te = part(ge, "topN");
                    te.setAttribute("key", top.getKey());
                    te.setAttribute("order", String.valueOf(top.getOrder()));
                    te.setAttribute("count", String.valueOf(top.getCount()));
                    te.setAttribute("others", String.valueOf(top.getIncludeOthers()));
                }
            }
        }
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        datasetKey = e.hasAttribute("datasetKey") ? e.getAttribute("datasetKey") : null;
        pageBreakGroupIndex = e.hasAttribute("pageBreakGroup") ? Integer.parseInt(e.getAttribute("pageBreakGroup")) : -1;
        startingPageBreak = Boolean.parseBoolean(e.getAttribute("startingPageBreak"));
        startingRowPageBreak = Boolean.parseBoolean(e.getAttribute("startingRowPageBreak"));
        List<Element> groupings = parts(e, "grouping");
        grouper = null;
        if (!groupings.isEmpty()) {
            grouper = new RMGrouper();
            for (Element ge : groupings) {
                RMGrouping g = new RMGrouping(ge.getAttribute("key"));
                for (Element se : parts(ge, "sort")) {
                    g.addSort(new RMSort(se.getAttribute("key"), Integer.parseInt(se.getAttribute("order"))));
                }
                for (Element te : parts(ge, "topN")) {
                    g.setTopNSort(new RMTopNSort(te.getAttribute("key"), Integer.parseInt(te.getAttribute("order")),
                            Integer.parseInt(te.getAttribute("count")), Boolean.parseBoolean(te.getAttribute("others"))));
                }
                grouper.addGrouping(g, grouper.getGroupingCount());
            }
        }
    }

    /** Sets each grouping's row switches from the rows read, once the children are in (called by the archiver). */
    public void readDone() {
        if (grouper != null) {
            for (RMGrouping g : grouper.getGroupings()) {
                g.setHasHeader(!rows(g.getKey(), HEADER).isEmpty());
                g.setHasDetails(!rows(g.getKey(), DETAILS).isEmpty());
                g.setHasSummary(!rows(g.getKey(), SUMMARY).isEmpty());
            }
            grouper.addPropertyChangeListener(e -> syncRows());
        }
    }
}
