/*
 * Shows a live preview of the report being designed beside a read-only XML view of the sample data
 * that fills it. While active, the panel listens to the shared sample data; each finished load
 * starts a background worker that fills the page template, and updateReport receives the result on
 * the event thread. It warns when there are no pages, otherwise shows the pages and XML and starts
 * a second worker that renders the first page to a PNG snapshot stored in the report. onActivate
 * and onDeactivate attach and detach the listeners, zoom display and first toolbar.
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
import com.garvozo.rm.shape.rm2dshapes.RenderContext;
import com.garvozo.rm.viewer.RMViewer;
import com.garvozo.rm.viewer.RMViewerPane;
import com.garvozo.snap.swing.SwingOwner;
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
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PreviewPanel extends AbstractEditorPanel implements ReportingResourceEditor.ReportSubEditor,
        ZoomableResourceEditor {

    private final ReportResource report;
    private final SampleData sampleData;
    private final ReportingResourceWorkspace workspace;
    private final ZoomIndicator zoomIndicator;
    private final RMViewerPane previewViewer;
    private final CodeEditor xmlEditor;
    private final JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    /**
     * Kept so dispose can remove the first-display hook from the split when one was registered.
     */
    private final Optional<HierarchyListener> firstDisplayedListener;

    public PreviewPanel(ReportingResourceWorkspace workspace, SampleData sampleData, ReportResource report) {
        this.sampleData = sampleData;
        this.report = report;
        this.workspace = workspace;

        // Viewer pane whose top toolbar is suppressed by returning null from createTopToolBar.
        previewViewer = new RMViewerPane() {
            @Override
            public SwingOwner createTopToolBar() {
                return null;
            }
        };

        zoomIndicator = new ZoomIndicator(this);

        // Read-only XML view, filled by PreviewDataXmlWriter after each render that has pages.
        xmlEditor = CodeEditorFactory.newXMLEditor();
        xmlEditor.setEditable(false);

        split.addPane(previewViewer.getUI());
        split.addPane(xmlEditor);
        split.setOneTouchExpandable(true);

        // Once the split is first shown, its divider moves to 325 pixels from the right edge, so
        // the XML pane starts about 325 pixels wide; a 1200 pixel split puts the divider at 875.
        firstDisplayedListener = EDTUtil.invokeAfterFirstDisplayed(split, () -> split.setDividerLocation(0,
            split.getWidth() - 325));

        // Shows any errors the sample data already holds before the first load event arrives.
        updateErrors(sampleData.getErrors());
    }

    private final ChangeListener sampleDataListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            // While sample data loads, the loading view is shown. Each finished load lists its
            // errors and starts a new render.
            if (sampleData.isLoading()) {
				load(loading);
            } else {
                updateErrors(sampleData.getErrors());
                // The worker's done() calls updateReport on the event thread with the generated
                // document.
                new PreviewGenerator(sampleData.getLoadedSampleData(), PreviewPanel.this::updateReport).execute();
            }
        }
    };

    private void updateReport(RMDocument report) {
        try {
            // A document that generated no pages gets a warning view instead of the viewer.
            int count = report.getPageCount();
            if (count == 0) {
                showWarning(BundleUtil.i18n("reporting.Preview.NoPages"));
            } else {
                // The XML is written before the viewer content changes; an XMLStreamException here
                // skips the rest and shows a warning.
                xmlEditor.setText(new PreviewDataXmlWriter(sampleData.getLoadedSampleData()).toXml());
                previewViewer.getViewer().setContent(report);

                // Both panes are added back to an emptied split before the split is loaded as the
                // visible view.
                split.removeAll();
                split.addPane(previewViewer.getUI());
                split.addPane(xmlEditor);
                load(split);

                // Snapshot rendering runs after the preview is shown, in its own background
                // worker.
                new SnapshotGenerator(report).execute();

            }
        } catch (XMLStreamException e) {
            showException(e);
        }
    }

    /**
     * Logs the full exception and shows its text in the warning view.
     */
    private void showException(Exception e) {
        LogUtil.getLogger("reporting.Preview").warn("Error generating preview", e);
        showWarning(e.toString());
    }

    private void showWarning(String warningText) {
        JLabel error = new JLabel(warningText);
        error.setIcon(VectorIcons.get("warning"));
        error.setHorizontalAlignment(JLabel.CENTER);
        load(error);
    }

    /**
     * Background worker that fills the report template with the sample data passed in at creation,
     * so a later load does not change a render already running.
     */
    public class PreviewGenerator extends SwingWorker<RMDocument, Void> {
        private final SampleDataSchema data;
        private final Consumer<RMDocument> reportConsumer;

        private PreviewGenerator(SampleDataSchema data, Consumer<RMDocument> reportConsumer) {
            this.data = data;
            this.reportConsumer = reportConsumer;
        }

        @Override
        protected RMDocument doInBackground() throws Exception {
            PageTemplate template = report.getTemplate();
            RMDocument document;
            // Without a page template, a blank 612 by 792 document is filled instead.
            if (template == null) {
                document = new RMDocument(612, 792);
            } else {
                document = template.getTemplate();
            }

            // Set inside doInBackground so the render context, built with the designer's script
            // manager, is in place on the worker thread that runs generateReport.
            ReportRenderContext.set(
                new ReportRenderContext(workspace.getContext().getScriptManager())
            );

            return document.generateReport(data.createDataset(), RenderContext.DEFAULT_DISPLAY);
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground, which lands in the catch and is
                // shown as a warning instead of the preview.
                reportConsumer.accept(get());
            } catch (Exception e) {
                showException(e);
            }
        }
    }

    /**
     * Renders page 0 of a generated document to an image off the event thread and stores it as the
     * report's PNG snapshot.
     */
    private class SnapshotGenerator extends SwingWorker<BufferedImage, Void> {
        final RMDocument document;

        SnapshotGenerator(RMDocument report) {
            this.document = report;
        }

        @Override
        protected BufferedImage doInBackground() throws Exception {
            // Same render context setup as PreviewGenerator, since this worker runs on its own
            // thread.
            ReportRenderContext.set(
                new ReportRenderContext(workspace.getContext().getScriptManager())
            );

            BufferedImage image = null;

            // Failures are logged and leave the image null, so done() keeps the old snapshot.
            try {
                RMPage page = document.getPage(0);

                if(page != null) {
                    RMShapeImager imager = new RMShapeImager();
                    // The imager is given white as its color before drawing the page.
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

        @Override
        protected void done() {
            try {
                BufferedImage pageZero = get();
                if (pageZero != null) {
                    // Only a non-null image replaces the stored snapshot.
                    report.setSnapshot(RMAWTUtils.getBytesPNG(pageZero));
                }
                // The property change fires whether or not a new snapshot was stored; old and new
                // values differ, so the event is delivered to the selected editor's listeners.
                if (workspace.getSelectedEditor() != null) {
                    workspace.getSelectedEditor().firePropertyChange("snapshot", false, true);
                }
            } catch (Exception e) {
                LogUtil.getLogger("reporting.Preview").warn("Unable to generate report preview.", e);
            }
        }
    }

    /**
     * The preview holds no edits of its own; the snapshot reaches the report through
     * SnapshotGenerator instead.
     */
    @Override
    public void commitChanges(ReportResource report) {
        // no-op
    }

    @Override
    public void onActivate() {
        // The first workspace toolbar is shown only while this panel is active and hidden again in
        // onDeactivate.
        workspace.getToolbars().get(0).setVisible(true);
        sampleData.addChangeListener(sampleDataListener);
        // The listener is registered before the update is requested so the resulting load events
        // reach this panel.
        sampleData.update();
        updateErrors(sampleData.getErrors());
        workspace.getContext().getStatusBar().addDisplay(zoomIndicator);

		if(previewViewer != null) {
			// Seeds the indicator with the viewer's current zoom as a percent; a factor of 0.75
			// gives 75.
			zoomIndicator.setLabelPercent(Math.round(previewViewer.getViewer().getZoomFactor() * 100));
			previewViewer.addPropertyChangeListener(zoomListener);
		}

		zoomIndicator.updateLabel();
	}

	/**
	 * Refreshes the zoom indicator only for "ZoomFactor" property changes from the viewer pane.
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
     * Undoes each registration made in onActivate, so a deactivated panel no longer reacts to
     * sample data loads or zoom changes.
     */
    @Override
    public void onDeactivate() {
        workspace.getToolbars().get(0).setVisible(false);
        sampleData.removeChangeListener(sampleDataListener);
        previewViewer.removePropertyChangeListener(zoomListener);
        workspace.getContext().getStatusBar().removeDisplay(zoomIndicator);
    }

    @Override
    public void dispose() {
        // Listeners are detached first so no load or zoom event reaches the panel after its
        // components are removed.
        onDeactivate();
		removeAll();
		split.removeAll();
        firstDisplayedListener.ifPresent(split::removeHierarchyListener);
    }

	@Override
	public void setZoom(int percent) {
		// Converts a percent to the viewer's factor; 150 becomes 1.5.
		previewViewer.getViewer().setZoomFactor(percent / 100.0f);
	}

	@Override
	public int getZoom() {
		// Rounds the factor to a percent, so 1.25 gives 125; a factor that rounds to 0 is reported
		// as 100.
		int zoom = Math.round(previewViewer.getViewer().getZoomFactor() * 100);

		return zoom == 0 ? 100 : zoom;
	}

	@Override
	public void fitViewerToScreen() {
		previewViewer.getViewer().setZoomMode(RMViewer.ZoomMode.ZoomToFit);
	}

	@Override
	public boolean isZoomingEnabled() {
		return true;
	}

	@Override
	public ZoomIndicator getZoomIndicator() {
		return zoomIndicator;
	}

    /**
     * Turns the sample data map into indented XML text: each map key becomes an element, maps
     * nest, datasets and query results become row-0, row-1 and onward elements with one child per
     * column, and other values become text. Indentation is held in tab, one tab character per
     * level.
     */
    private class PreviewDataXmlWriter {
        private final SampleDataSchema sampleData;
        private String tab = "";

        public PreviewDataXmlWriter(SampleDataSchema data) {
            this.sampleData = data;
        }

        public String toXml() throws XMLStreamException {
            StringWriter writer = new StringWriter();
            try {
                toXml(writer);
            } finally {
                IOUtils.closeQuietly(writer);
            }
            // A StringWriter keeps its content after closing, so the text is still available here.
            return writer.toString();
        }

        public void toXml(Writer aWriter) throws XMLStreamException {
            // The map is built from the sample data at write time, so the XML matches the loaded
            // data that was rendered.
            Map<String, Object> data = sampleData.createDataset();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(aWriter);
            writer.writeStartDocument();
            writer.writeCharacters("\n");
            writer.writeStartElement("sample-data");
            writer.writeCharacters("\n");
            // Everything under the root element starts one tab in.
            tabIn();
            tab(writer);
            writer.writeComment(BundleUtil.i18n("reporting.Preview.SampleDataComment"));
            writer.writeCharacters("\n");
            writeMap(writer, data);
            tabOut();
            tab(writer);
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        }

        private void writeMap(XMLStreamWriter writer, Map<String, Object> data) throws XMLStreamException {
            // Keys are sorted so element order is stable; for {b=1, a={x=2}} the output is
            // "\t<a>", a newline, "\t\t<x>2</x>", a newline, "\t</a>", a newline, then
            // "\t<b>1</b>" and a newline.
            List<String> keys = new ArrayList<>(data.keySet());
            Collections.sort(keys);

            for (String key : keys) {
                tab(writer);
                writer.writeStartElement(key);

                Object object = data.get(key);
                writeObject(writer, object);

                writer.writeEndElement();
                writer.writeCharacters("\n");
            }
        }

        private void writeQueryResults(XMLStreamWriter writer, QueryResults data) throws XMLStreamException {
            // Rows are counted with size() while values are read from the core dataset by the same
            // row index r.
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

                // Nested results, if any, add one child per nested column after the core columns,
                // taking the entry for row r from each column's array.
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
         * Dispatches on the value's runtime type; the indent goes up around child content and back
         * down before the closing tag is indented.
         */
        private void writeObject(XMLStreamWriter writer, Object object) throws XMLStreamException {
            if (object instanceof Map) {
                writer.writeCharacters("\n");
                tabIn();
                writeMap(writer, (Map<String, Object>) object);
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
                // Any other value is written as text, with "null" when TypeUtilities.toString
                // gives null.
                writer.writeCharacters(StringUtils.defaultString(TypeUtilities.toString(object), "null"));
            }
        }

        private void tab(XMLStreamWriter writer) throws XMLStreamException {
            writer.writeCharacters(tab);
        }

        private void tabIn() {
            tab += "\t";
        }

        private void tabOut() {
            // Never shortens below an empty string, so extra tabOut calls leave the indent at
            // zero.
            if (!tab.isEmpty()) {
                tab = tab.substring(1);
            }
        }
    }

}
