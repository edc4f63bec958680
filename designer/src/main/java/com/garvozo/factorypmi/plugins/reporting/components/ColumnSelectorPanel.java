/*
 * Keeps, for each configured dataset, a filtered copy that hides the unchecked and excluded
 * columns, and shows one checkbox per remaining input column. New inputs arrive through
 * setDynamicProps, which rebuilds each output from the new input while keeping the hidden column
 * names. A checkbox toggle goes through columnToggled to setOutput, which replaces the filtered
 * dataset and fires its "_out" property. Every layout setter and setDatasets call rebuild, which
 * discards all checkboxes and makes them again from the current filtered datasets, so a checkbox's
 * state is always read back from its config.
 */
package com.garvozo.factorypmi.plugins.reporting.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.ColumnFilteredDataSet;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.DataSetConfig;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Checkboxes for the columns of one or more datasets: each dataset comes in through the property
 * {@code <name>_in}, and {@code <name>_out} is that dataset with only the checked columns.
 */
public class ColumnSelectorPanel extends AbstractVisionPanel {

    /**
     * Each config holds its current ColumnFilteredDataSet, and every method here reads both the
     * input and the hidden column names back from it, so replacing it through setOutput keeps the
     * checkboxes and the "_out" property in step.
     */
    private List<DataSetConfig> datasets = new ArrayList<>();
    private boolean grouping = true;
    private boolean alphabetize;
    private boolean normalizeWidths;
    private int hGap = 5;
    private int vGap = 5;

    public ColumnSelectorPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 5));
    }

    /** Rebuilds the checkboxes from the datasets and the settings. */
    private void rebuild() {
        removeAll();
        // The layout is replaced rather than adjusted so that new hGap and vGap values take
        // effect.
        setLayout(new FlowLayout(FlowLayout.LEFT, hGap, vGap));
        List<JCheckBox> boxes = new ArrayList<>();
        for (DataSetConfig config : datasets) {
            List<JCheckBox> own = checkboxes(config);
            boxes.addAll(own);
            // With grouping each dataset gets its own titled panel, and alphabetizing stays within
            // that dataset (done in checkboxes).
            if (grouping) {
                JPanel group = new JPanel(new FlowLayout(FlowLayout.LEFT, hGap, vGap));
                group.setOpaque(false);
                group.setBorder(BorderFactory.createTitledBorder(config.getGroupingTitle()));
                own.forEach(group::add);
                add(group);
            }
        }
        if (!grouping) {
            // Without grouping the boxes of all datasets form one flat run, so sorting here mixes
            // datasets: "b" from the first and "A" from the second end up as A, b.
            if (alphabetize) {
                boxes.sort(Comparator.comparing(JCheckBox::getText, String.CASE_INSENSITIVE_ORDER));
            }
            boxes.forEach(this::add);
        }
        if (normalizeWidths) {
            // Every box across all datasets gets the widest preferred width and keeps its own
            // height; widths 80, 120 and 95 all become 120. With no boxes the max is 0 and nothing
            // is set.
            int width = boxes.stream().mapToInt(b -> b.getPreferredSize().width).max().orElse(0);
            for (JCheckBox box : boxes) {
                box.setPreferredSize(new Dimension(width, box.getPreferredSize().height));
            }
        }
        revalidate();
        repaint();
    }

    private List<JCheckBox> checkboxes(DataSetConfig config) {
        List<JCheckBox> boxes = new ArrayList<>();
        ColumnFilteredDataSet filtered = config.getFilteredDataSet();
        Dataset input = filtered == null ? null : filtered.getInput();
        // A config with no filtered dataset or no input yields no boxes.
        for (int col = 0; input != null && col < input.getColumnCount(); col++) {
            String column = input.getColumnName(col);
            // Excluded columns never get a box, and setOutput keeps them hidden in the output.
            if (config.getExcludedColumns().contains(column)) {
                continue;
            }
            // The label is the translated name when there is one; a box starts checked unless the
            // column is among the filtered (hidden) columns.
            JCheckBox box = new JCheckBox(config.getColumnNameTranslations().getOrDefault(column, column),
                                          !filtered.getFilteredColumns().contains(column));
            box.setOpaque(false);
            // The listener captures this config and the raw column name, not the label, so
            // translations do not affect which column is toggled.
            box.addItemListener(e -> columnToggled(config, column, box.isSelected()));
            boxes.add(box);
        }
        if (alphabetize) {
            boxes.sort(Comparator.comparing(JCheckBox::getText, String.CASE_INSENSITIVE_ORDER));
        }
        return boxes;
    }

    private void columnToggled(DataSetConfig config, String column, boolean shown) {
        ColumnFilteredDataSet old = config.getFilteredDataSet();
        // A copy is edited so that the set read from the old output is left as it was.
        Set<String> hidden = new HashSet<>(old.getFilteredColumns());
        if (shown) {
            hidden.remove(column);
        } else {
            hidden.add(column);
        }
        // The input stays the same dataset; only the hidden set changes, and the whole output is
        // replaced.
        setOutput(config, old.getInput(), hidden);
    }

    /** Makes the output of a dataset anew and tells listeners of {@code <name>_out}. */
    private void setOutput(DataSetConfig config, Dataset input, Set<String> hidden) {
        ColumnFilteredDataSet old = config.getFilteredDataSet();
        // Excluded columns are merged into every output, so they stay hidden even when the set
        // given here lacks them, as on the first build of a new input.
        Set<String> left = new HashSet<>(hidden);
        left.addAll(config.getExcludedColumns());
        config.setFilteredDataSet(new ColumnFilteredDataSet(input, left));
        // old is read before setFilteredDataSet so listeners get the previous and the new output.
        firePropertyChange(config.getName() + "_out", old, config.getFilteredDataSet());
    }

    /** The properties {@code <name>_in} and {@code <name>_out} of each dataset. */
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
        for (DataSetConfig config : datasets) {
            ColumnFilteredDataSet filtered = config.getFilteredDataSet();
            // A TreeMap keeps the properties sorted by name, so each dataset's "_in" comes right
            // before its "_out".
            props.put(config.getName() + "_in", new DynamicPropertyDescriptor(config.getName() + "_in",
                "The dataset to pick columns of.", Dataset.class, filtered == null ? null : filtered.getInput()));
            props.put(config.getName() + "_out", new DynamicPropertyDescriptor(config.getName() + "_out",
                "The dataset with the checked columns.", Dataset.class, filtered));
        }
        return props;
    }

    /** Takes new input datasets from the {@code <name>_in} values. */
    public void setDynamicProps(Map<String, DynamicPropertyDescriptor> props) {
        for (DataSetConfig config : datasets) {
            DynamicPropertyDescriptor in = props.get(config.getName() + "_in");
            ColumnFilteredDataSet filtered = config.getFilteredDataSet();
            Dataset current = filtered == null ? null : filtered.getInput();
            // Inputs are compared by reference: a different Dataset object rebuilds the output
            // even with the same content, and a missing "_in" entry leaves the config alone.
            if (in != null && in.getValue() != current) {
                // Hidden columns carry over by name, so a column unchecked before stays unchecked
                // if the new input still has it.
                Set<String> hidden = filtered == null ? new HashSet<>() : filtered.getFilteredColumns();
                setOutput(config, (Dataset) in.getValue(), hidden);
            }
        }
        // The checkboxes are rebuilt even when no input changed.
        rebuild();
    }

    public List<DataSetConfig> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<DataSetConfig> datasets) {
        List<DataSetConfig> old = this.datasets;
        // null becomes an empty list; a given list is stored as is, so later edits to it are seen
        // by the next rebuild.
        this.datasets = datasets == null ? new ArrayList<>() : datasets;
        for (DataSetConfig config : this.datasets) {
            // Each output is made anew from its own input and hidden columns, which merges in the
            // config's excluded columns and fires its "_out" property.
            ColumnFilteredDataSet filtered = config.getFilteredDataSet();
            setOutput(config, filtered == null ? null : filtered.getInput(),
                      filtered == null ? new HashSet<>() : filtered.getFilteredColumns());
        }
        firePropertyChange("datasets", old, this.datasets);
        rebuild();
    }

    public boolean isGrouping() {
        return grouping;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
        rebuild();
    }

    public boolean isAlphabetize() {
        return alphabetize;
    }

    public void setAlphabetize(boolean alphabetize) {
        this.alphabetize = alphabetize;
        rebuild();
    }

    public boolean isNormalizeWidths() {
        return normalizeWidths;
    }

    public void setNormalizeWidths(boolean normalizeWidths) {
        this.normalizeWidths = normalizeWidths;
        rebuild();
    }

    public int getHGap() {
        return hGap;
    }

    public void setHGap(int hGap) {
        this.hGap = hGap;
        rebuild();
    }

    public int getVGap() {
        return vGap;
    }

    public void setVGap(int vGap) {
        this.vGap = vGap;
        rebuild();
    }
}
