// Stand-in for the report engine's table group: tables stacked in one shape, each either top level or the child of
// another table (generated inside each of its parent's details rows, over the row's element). One is the main table
// (the one the designer works on).
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;

@KeyBase("reporting.Shapes.RMTableGroup")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.TableGroupShapeConfigFactory")
public class RMTableGroup extends RMParentShape {
    private Map<RMTable, RMTable> parents = new HashMap<>();
    private RMTable mainTable;

    private List<RMTable> tables() {
        List<RMTable> tables = new ArrayList<>();
        for (RMShape child : getChildren()) {
            if (child instanceof RMTable t) {
                tables.add(t);
            }
        }
        return tables;
    }

    /** The top-level tables. */
    public List<RMTable> getChildTables() { return getChildTables(null); }

    /** The tables whose parent is the given table (null: the top-level tables). */
    public List<RMTable> getChildTables(RMTable parent) {
        List<RMTable> list = new ArrayList<>();
        for (RMTable t : tables()) {
            if (parents.get(t) == parent) {
                list.add(t);
            }
        }
        return list;
    }

    public int getChildTableCount(RMTable parent) { return getChildTables(parent).size(); }
    public RMTable getChildTable(RMTable parent, int index) { return getChildTables(parent).get(index); }
    public RMTable getParentTable(RMTable table) { return table == null ? null : parents.get(table); }
    public List<RMTable> getPeerTables(RMTable table) { return getChildTables(parents.get(table)); }
    public int indexOf(RMTable table) { return getPeerTables(table).indexOf(table); }

    public RMTable getPeerTablePrevious(RMTable table) {
        List<RMTable> peers = getPeerTables(table);
        int i = peers.indexOf(table);
        return i > 0 ? peers.get(i - 1) : null;
    }

    public RMTable getPeerTableNext(RMTable table) {
        List<RMTable> peers = getPeerTables(table);
        int i = peers.indexOf(table);
        return i >= 0 && i < peers.size() - 1 ? peers.get(i + 1) : null;
    }

    public RMTable getMainTable() {
        if (mainTable == null || mainTable.getParent() != this) {
            List<RMTable> tables = tables();
            mainTable = tables.isEmpty() ? null : tables.get(0);
        }
        return mainTable;
    }

    public void setMainTable(RMTable table) { RMTable old = mainTable; mainTable = table; firePropertyChange("MainTable", old, table); }

    public void addPeerTable(RMTable table) { addTable(table, null, getChildCount()); }

    public void addPeerTable(RMTable table, RMTable peer) {
        addTable(table, parents.get(peer), peer == null ? getChildCount() : indexOfChild(peer) + 1);
    }

    public void addChildTable(RMTable child, RMTable parent) { addTable(child, parent, getChildCount()); }

    private void addTable(RMTable table, RMTable parent, int index) {
        table.setX(0);
        if (getWidth() < table.getWidth()) {
            setWidth(table.getWidth());
        }
        addChild(table, index);
        parents.put(table, parent);
        mainTable = table;
        relayout();
    }

    /** Removes the table and its child tables. */
    public void removeTable(RMTable table) {
        for (RMTable child : getChildTables(table)) {
            removeTable(child);
        }
        parents.remove(table);
        removeChild(table);
        if (mainTable == table) {
            mainTable = null;
        }
        relayout();
    }

    /** Moves the table by delta places among its peers (its child tables stay where they are). */
    public void moveTable(RMTable table, int delta) {
        List<RMTable> peers = getPeerTables(table);
        int to = Math.max(0, Math.min(peers.size() - 1, peers.indexOf(table) + delta));
        RMTable target = peers.get(to);
        if (target != table) {
            int targetIndex = indexOfChild(target);
            addChild(table, targetIndex);
            relayout();
        }
    }

    /** Makes the table a child of the parent table (null: top level), last among its new peers. */
    public void makeTableChildOfTable(RMTable table, RMTable parent) {
        parents.put(table, parent);
        addChild(table, getChildCount());
        relayout();
    }

    /** Stacks the tables top to bottom and fits the group's height around them. */
    private void relayout() {
        double y = 0;
        for (RMTable t : tables()) {
            t.setY(y);
            y += t.getHeight();
        }
        setHeight(y);
        repaint();
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMParentShape copy = new RMParentShape();
        copy.copyShape(this);
        double y = 0;
        for (RMTable t : getChildTables()) {
            RMShape generated = generateTable(t, scopes);
            generated.setY(y);
            y += generated.getHeight();
            copy.addChild(generated);
        }
        copy.setHeight(y);
        return copy;
    }

    private RMShape generateTable(RMTable table, List<Object> scopes) {
        List<RMTable> nested = new ArrayList<>();
        for (RMTable child : getChildTables(table)) {
            RMTable withNested = child.clone();
            withNested.nestedTables = getChildTables(child);
            nested.add(withNested);
        }
        table.nestedTables = nested;
        try {
            return table.generate(scopes);
        } finally {
            table.nestedTables = List.of();
        }
    }

    @Override
    public RMTableGroup clone() {
        RMTableGroup copy = (RMTableGroup) super.clone();
        copy.parents = new HashMap<>();
        List<RMTable> mine = tables(), theirs = copy.tables();
        for (int i = 0; i < mine.size(); i++) {
            RMTable parent = parents.get(mine.get(i));
            copy.parents.put(theirs.get(i), parent == null ? null : theirs.get(mine.indexOf(parent)));
        }
        copy.mainTable = null;
        return copy;
    }

    @Override
    public String getXMLName() {
        return "tablegroup";
    }

    private String parentList;

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        StringBuilder sb = new StringBuilder();
        List<RMTable> tables = tables();
        for (RMTable t : tables) {
            sb.append(sb.length() > 0 ? " " : "").append(tables.indexOf(parents.get(t)));
        }
        e.setAttribute("parents", sb.toString());
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        parentList = e.getAttribute("parents");
    }

    @Override
    public void readDone() {
        List<RMTable> tables = tables();
        String[] list = parentList == null || parentList.isBlank() ? new String[0] : parentList.trim().split(" ");
        parents = new HashMap<>();
        for (int i = 0; i < tables.size(); i++) {
            int p = i < list.length ? Integer.parseInt(list[i]) : -1;
            parents.put(tables.get(i), p < 0 ? null : tables.get(p));
        }
    }
}
