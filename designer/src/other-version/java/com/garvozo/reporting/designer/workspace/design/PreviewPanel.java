/*
 * Shows a rendered preview of the report built from the current sample data, with a read-only XML
 * dump of that data beside it in a split pane. While active, the panel listens to the sample data.
 * A loading state swaps in the loading view, and a finished load starts a background
 * PreviewGenerator whose result reaches updateReport on the event thread. updateReport fills the
 * XML view and the viewer, shows the split, then starts a SnapshotGenerator that renders page zero
 * to a PNG snapshot stored on the report resource. onActivate and onDeactivate add and remove the
 * listeners, the status-bar zoom indicator and the toolbar visibility as a pair, and dispose runs
 * onDeactivate before tearing the views down.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.ignition.designer.gui.ZoomableResourceEditor;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.base.RMAWTUtils;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShapeImager;
import com.garvozo.rm.viewer.RMViewer;
import com.garvozo.rm.viewer.RMViewerPane;
import com.garvozo.snap.swing.SwingOwner;
import com.jidesoft.action.CommandBar;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PreviewPanel extends AbstractEditorPanel
        implements ReportingResourceEditor.ReportSubEditor, ZoomableResourceEditor {

    private final ReportResource report;
    private final SampleData sampleData;
    private final ReportingResourceWorkspace workspace;

    private final ZoomIndicator zoomIndicator;
    private final RMViewerPane previewViewer;
    private final CodeEditor xmlEditor;
    private final JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    private final Optional<HierarchyListener> firstDisplayedListener;

    public PreviewPanel(ReportingResourceWorkspace workspace, SampleData sampleData, ReportResource report) {
        this.sampleData = sampleData;
        this.report = report;
        this.workspace = workspace;
        // The viewer pane is built with a null top toolbar; zoom is driven through this panel and
        // the status-bar indicator instead.
        previewViewer = new RMViewerPane() {
            @Override
            public SwingOwner createTopToolBar() {
                return null;
            }
        };

        zoomIndicator = new ZoomIndicator(this);

        xmlEditor = CodeEditorFactory.newXMLEditor();
        // Read-only: the XML is a generated view of the sample data, not an input.
        xmlEditor.setEditable(false);

        split.addPane(previewViewer.getUI());
        split.addPane(xmlEditor);
        split.setOneTouchExpandable(true);
        // Once the split is first shown, the divider is placed 325 pixels from the right edge. For
        // example, a split 1200 pixels wide puts the divider at 875, leaving the rest for the XML
        // editor.
        firstDisplayedListener = EDTUtil.invokeAfterFirstDisplayed(split, () ->
                split.setDividerLocation(0, split.getWidth() - 325)
        );

        // Shows any errors the sample data already holds before the first activation.
        updateErrors(sampleData.getErrors());

    }

    /**
     * Registered only while the panel is active. Each change either shows the loading view or
     * starts a new preview run.
     */
    private final ChangeListener sampleDataListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (sampleData.isLoading()) {
                load(loading);
            } else {
                // Each non-loading change starts a fresh worker. The lambda is called from the
                // worker's done(), so updateReport runs on the event thread.
                new PreviewGenerator(sampleData.getLoadedSampleData(), (document) -> updateReport(document)).execute();
            }
        }
    };

    /**
     * Must run on the event thread, since it replaces Swing content. The XML dump is written
     * before the viewer content is set, so an XML failure shows the error label instead of the
     * split.
     */
    private void updateReport(RMDocument report) {
        try {
            xmlEditor.setText(new PreviewDataXmlWriter(sampleData.getLoadedSampleData()).toXml());
            previewViewer.getViewer().setContent(report);
            // The split is emptied and refilled with the viewer first and the XML editor second,
            // then loaded as the panel's content.
            split.removeAll();
            split.addPane(previewViewer.getUI());
            split.addPane(xmlEditor);
            load(split);

            // The snapshot is rendered after the preview is shown, from the same generated
            // document.
            new SnapshotGenerator(report).execute();
        } catch (XMLStreamException e) {
            showException(e);
        }
    }

    /**
     * Logs the failure as a warning and replaces the panel content with a centered label showing
     * the exception text and a warning icon.
     */
    private void showException(Exception e) {
        LogUtil.getLogger("reporting.Preview").warn("Error generating preview", e);
        JLabel error = new JLabel(e.toString());
        error.setIcon(VectorIcons.get("warning"));
        error.setHorizontalAlignment(SwingConstants.CENTER);

        load(error);
    }


    /**
     * Generates the report document off the event thread from a captured copy of the sample data,
     * then hands it to the consumer.
     */
    public class PreviewGenerator extends SwingWorker<RMDocument, Void> {

        private final SampleDataSchema data;
        private final Consumer<RMDocument> reportConsumer;

        private PreviewGenerator(SampleDataSchema data, Consumer<RMDocument> reportConsumer) {
            this.data = data;
            this.reportConsumer = reportConsumer;
        }

        protected RMDocument doInBackground() throws Exception {
            PageTemplate template = report.getTemplate();
            RMDocument document;
            // Without a page template, the report is generated from a blank 612 by 792 document.
            if (template == null) {
                document = new RMDocument(612, 792);
            } else {
                document = template.getTemplate();
            }
            // A fresh render context built from the designer's script manager is installed in each
            // worker before rendering.
            ReportRenderContext.set(new ReportRenderContext(workspace.getContext().getScriptManager()));
            RMDocument report = document.generateReport(data.createDataset());
            return report;
        }

        /**
         * Runs on the event thread. get() rethrows any failure from doInBackground, which is then
         * shown in place of the preview.
         */
        protected void done() {
            try {
                reportConsumer.accept(get());
            } catch (Exception e) {
                showException(e);
            }
        }
    }


    /**
     * Renders the first page of a generated document to an image in the background and stores it
     * as the report's PNG snapshot.
     */
    private class SnapshotGenerator extends SwingWorker<BufferedImage, Void> {
        final RMDocument document;

        SnapshotGenerator(RMDocument report) {
            this.document = report;
        }

        protected BufferedImage doInBackground() throws Exception {
            ReportRenderContext.set(new ReportRenderContext(workspace.getContext().getScriptManager()));
            // Returns null instead of throwing when the document has no first page or when imaging
            // fails; both cases are only logged.
            BufferedImage image = null;
            try {
                RMPage page = document.getPage(0);
                if (page != null) {
                    RMShapeImager imager = new RMShapeImager();
                    // Pages are imaged on a white background.
                    imager.setColor(Color.WHITE);
                    image = imager.createImage(document.getPage(0));
                } else {
                    LogUtil.getLogger("reporting.Preview").warn("Unable to generate report preview.");
                }
            } catch (Exception e) {
                LogUtil.getLogger("reporting.Preview").warn("Unable to generate report preview.", e);
            }
            return image;
        }

        protected void done() {
            try {
                BufferedImage pageZero = get();
                // A null image leaves the earlier snapshot in place, but the "snapshot" change is
                // still fired on the selected editor if there is one.
                if (pageZero != null) {
                    report.setSnapshot(RMAWTUtils.getBytesPNG(pageZero));
                }
                if (workspace.getSelectedEditor() != null) {
                    workspace.getSelectedEditor().firePropertyChange("snapshot", false, true);
                }
            } catch (Exception e) {
                LogUtil.getLogger("reporting.Preview").warn("Unable to generate report preview.", e);
            }
        }
    }

    @Override
    public void commitChanges(ReportResource report) {

    }

    /**
     * Shows the first workspace toolbar and starts listening to the sample data. The listener is
     * added before update, so a change fired by update reaches it.
     */
    public void onActivate() {
        ((CommandBar) workspace.getToolbars().get(0)).setVisible(true);
        sampleData.addChangeListener(sampleDataListener);
        sampleData.update();
        updateErrors(sampleData.getErrors());
        workspace.getContext().getStatusBar().addDisplay(zoomIndicator);

        if (previewViewer != null) {
            // The indicator is seeded from the viewer's zoom factor, e.g. 0.75 becomes 75 percent,
            // before zoom changes start updating it.
            zoomIndicator.setLabelPercent(Math.round(previewViewer.getViewer().getZoomFactor() * 100));
            previewViewer.addPropertyChangeListener(zoomListener);
        }
        zoomIndicator.updateLabel();
    }

    /**
     * Refreshes the indicator label only for "ZoomFactor" changes; other viewer property changes
     * are ignored.
     */
    public PropertyChangeListener zoomListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("ZoomFactor")) {
                zoomIndicator.updateLabel();
            }
        }
    };

    /**
     * Reverses onActivate: hides the toolbar, removes both listeners and removes the zoom
     * indicator from the status bar.
     */
    public void onDeactivate() {
        ((CommandBar) workspace.getToolbars().get(0)).setVisible(false);
        sampleData.removeChangeListener(sampleDataListener);
        previewViewer.removePropertyChangeListener(zoomListener);
        workspace.getContext().getStatusBar().removeDisplay(zoomIndicator);
    }

    /**
     * Removes the first-display listener if one was returned, so it does not stay on the split
     * after the panel is torn down.
     */
    public void dispose() {
        onDeactivate();
        removeAll();
        split.removeAll();
        firstDisplayedListener.ifPresent(split::removeHierarchyListener);
    }

    public void setZoom(int percent) {
        // The cast makes the division floating point. For example, 150 becomes 1.5, whereas
        // integer division would give 1.
        previewViewer.getViewer().setZoomFactor((float) percent / 100);
    }

    public int getZoom() {
        // Converts the factor to a rounded percent, reporting 100 when it rounds to 0. For
        // example, 1.25 gives 125, and 0.004 gives 0.4, which rounds to 0 and is reported as 100.
        int zoom = Math.round(previewViewer.getViewer().getZoomFactor() * 100);
        return zoom == 0 ? 100 : zoom;
    }

    public void fitViewerToScreen() {
        // Switches the viewer to fit-to-window mode rather than setting a fixed factor.
        previewViewer.getViewer().setZoomMode(RMViewer.ZoomMode.ZoomToFit);
    }

    public boolean isZoomingEnabled() {
        return true;
    }

    public ZoomIndicator getZoomIndicator() {
        return zoomIndicator;
    }


    /**
     * Dumps the sample dataset as indented XML for the read-only editor. Nested maps, query
     * results and datasets are written as nested elements.
     */
    private class PreviewDataXmlWriter {

        /**
         * Current indent, one tab character per nesting level.
         */
        private String tab = "";
        private final SampleDataSchema sampleData;

        public PreviewDataXmlWriter(SampleDataSchema data) {
            this.sampleData = data;
        }

        public String toXml() throws XMLStreamException {

            // Closing a StringWriter does not discard its buffer, so toString still returns the
            // full XML after the finally block.
            StringWriter writer = new StringWriter();
            try {
                toXml(writer);
            } finally {
                IOUtils.closeQuietly(writer);
            }

            return writer.toString();
        }


        /**
         * Writes a sample-data root element holding a localized comment and then the dataset map.
         * The indent goes one level in before the children and back out before the closing tag.
         */
        public void toXml(Writer aWriter) throws XMLStreamException {
            Map<String, Object> data = sampleData.createDataset();

            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(aWriter);
            writer.writeStartDocument();
            writer.writeCharacters("\n");
            writer.writeStartElement("sample-data");
            writer.writeCharacters("\n");
            tabIn();

            {
                tab(writer);
                writer.writeComment(BundleUtil.i18n("reporting.Preview.SampleDataComment"));
                writer.writeCharacters("\n");
            }

            writeMap(writer, data);

            tabOut();
            tab(writer);
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();

        }

        /**
         * Keys are written in sorted order, each as an element named after the key. For example, a
         * map with b=1 and a={x=2} writes a first, with a nested x element on its own indented
         * line, then b on one line.
         */
        private void writeMap(XMLStreamWriter writer, Map<String, Object> data) throws XMLStreamException {
            List<String> keys = new ArrayList<>(data.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                tab(writer);
                writer.writeStartElement(key);
                writeObject(writer, data.get(key));

                writer.writeEndElement();
                writer.writeCharacters("\n");
            }
        }

        /**
         * Writes one row-N element per result row, each holding an element per core column and,
         * when present, one per nested query column.
         */
        private void writeQueryResults(XMLStreamWriter writer, QueryResults data) throws XMLStreamException {

            for (int r = 0; r < data.size(); r++) {

                writer.writeCharacters("\n");
                tab(writer);
                writer.writeStartElement(String.format("row-%d", r));
                writer.writeCharacters("\n");
                tabIn();

                Dataset core = data.getCoreResults();
                for (int c = 0; c < core.getColumnCount(); c++) {
                    tab(writer);
                    writer.writeStartElement(core.getColumnName(c));
                    writeObject(writer, core.getValueAt(r, c));

                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                }

                // Each nested column maps to an array indexed by row, so every array needs at
                // least one entry per row of these results.
                TreeMap<String, QueryResults[]> nested = data.getNestedQueryResults();
                if (nested != null) {
                    for (String colName : nested.keySet()) {
                        tab(writer);
                        writer.writeStartElement(colName);
                        writeObject(writer, nested.get(colName)[r]);

                        writer.writeEndElement();
                        writer.writeCharacters("\n");
                    }
                }

                tabOut();
                tab(writer);
                writer.writeEndElement();
            }

        }

        /**
         * Same row-N layout as writeQueryResults for a plain dataset, without the nested columns.
         */
        private void writeDataset(XMLStreamWriter writer, Dataset data) throws XMLStreamException {

            for (int r = 0; r < data.getRowCount(); r++) {

                writer.writeCharacters("\n");
                tab(writer);
                writer.writeStartElement(String.format("row-%d", r));
                writer.writeCharacters("\n");
                tabIn();

                for (int c = 0; c < data.getColumnCount(); c++) {
                    tab(writer);
                    writer.writeStartElement(data.getColumnName(c));
                    writeObject(writer, data.getValueAt(r, c));

                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                }

                tabOut();
                tab(writer);
                writer.writeEndElement();
            }

        }

        /**
         * Maps, query results and report datasets recurse with one more indent level and close on
         * their own indented line. Any other value is written inline as text.
         */
        private void writeObject(XMLStreamWriter writer, Object object) throws XMLStreamException {

            if (object instanceof Map) {
                writer.writeCharacters("\n");
                tabIn();
                writeMap(writer, (Map) object);
                tabOut();
                tab(writer);
            } else if (object instanceof QueryResults) {
                tabIn();
                writeQueryResults(writer, (QueryResults) object);

                writer.writeCharacters("\n");
                tabOut();
                tab(writer);

            } else if (object instanceof ReportAccessibleDataset) {
                tabIn();
                writeDataset(writer, ((ReportAccessibleDataset) object).getUnderlyingDataset());
                writer.writeCharacters("\n");
                tabOut();
                tab(writer);

            } else {
                // Falls back to the literal text "null" when TypeUtilities.toString returns null.
                writer.writeCharacters(StringUtils.defaultString(TypeUtilities.toString(object), "null"));
            }

        }

        private void tab(XMLStreamWriter writer) throws XMLStreamException {
            writer.writeCharacters(tab);
        }

        private void tabIn() {
            tab += "\t";
        }

        /**
         * Drops one tab, and does nothing at zero depth, so the indent never goes below empty.
         */
        private void tabOut() {
            if (tab.length() > 0) {
                tab = tab.substring(1);
            }
        }
    }

}
