/*
 * Hosts an OWEditorUI report editor on a copy of a ReportPanel's template. init copies the
 * template through an XML round trip and attaches a DataSetDataSource built from the panel's
 * dynamic properties. It also installs a ReportPropertyEditor into the shared InspectorPanel.
 * tryCommit leaves preview mode, flushes pending edits, detaches the data source, copies the
 * document back to the panel and applies the property editor's datasets. setOwner must run before
 * setObject, because init puts the editor's menu bar on the owner dialog.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.factorypmi.plugins.reporting.components.report.DataSetDataSource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;
import com.reportmill.base.RMArchiver;
import com.reportmill.base.RMDocument;
import com.reportmill.panels.InspectorPanel;
import com.ribs.RXArchiver;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wrap a OWEditorUI in the <code>VisionCustomizer</code> interface, for now
 * just casts the value passed to it to a <code>ReportPanel</code> object.
 */
public class ReportPanelCustomizer extends JPanel implements VisionCustomizer {

    public final static String VALUE_NAME = "Report Designer";

    ReportPanel rp = null;
    OWEditorUI ui;
    JDialog owner;
    Dimension initialPrefSize = null;
    ReportPropertyEditor propertyEditor;


    public ReportPanelCustomizer() {
        super(new BorderLayout());
    }

    protected void init(ReportPanel rp) {
        this.rp = rp;
        this.ui = new OWEditorUI();
        // The editor works on a copy, so the panel's template is only replaced in tryCommit.
        RMDocument templateCopy = copyRMDocument(rp.getTemplate());
        templateCopy.setDataSource(new DataSetDataSource(rp.getDynamicProps()));

        // The InspectorPanel is shared, so this is effectively a global property editor.
        propertyEditor = new ReportPropertyEditor(rp, templateCopy);
        InspectorPanel.shared().setDatasourceEditorPanel(propertyEditor);

        ui.open(templateCopy);
        owner.setJMenuBar(ui.getWindow().getJMenuBar());
        add(ui.getUI(), BorderLayout.CENTER);
    }

    private RMDocument copyRMDocument(RMDocument doc) {
        // Serializes to XML with RXArchiver and parses the bytes back with RMArchiver, producing a
        // separate document object.
        byte[] bytes = new RXArchiver().toXML(doc).getBytes();
        return (RMDocument)new RMArchiver().readObject(bytes);    
    }

    public void setObjects(List beans) {
        if (beans.size() != 1)
            initError("Cannot configure more than one column selector panel at a time.");
        else
            setObject(beans.get(0));
    }

    public void setObject(Object bean) {
        if (bean == null)
            initError("<HTML>Cannot configure <i>null</i>");
        else if (bean instanceof ReportPanel)
            init((ReportPanel)bean);
        else
            initError("Cannot configure a " + bean.getClass().getSimpleName());
    }

    /**
     * Caches the first computed preferred size, so later calls return it unchanged even as the
     * editor's contents change.
     */
    public Dimension getPreferredSize() {
        if (initialPrefSize == null)
            initialPrefSize = super.getPreferredSize();
        return initialPrefSize;
    }

    public boolean externalScroll() { return true; }

    private void initError(String msg) {
        setLayout(new BorderLayout());
        add(new JLabel(msg), BorderLayout.CENTER);
    }

    public boolean tryCommit() {
        if (rp != null) {
            // Preview is switched off and pending edits flushed before the document is read, so
            // the copy reflects the edited template. The data source is cleared before copying.
            ui.getEditor().setPreview(false);
            ui.getEditor().flushEditingChanges();
            RMDocument doc = ui.getEditor().getDocument();
            doc.setDataSource(null);
            rp.setTemplate(copyRMDocument(doc));
            rp.setDatasets(propertyEditor.getProperties());

            propertyEditor.commitChanges();
        }
        return true;
    }

    public void cancel() { }

    public void setContext(DesignerContext context) { }

    public void setOwner(JDialog dlg) {
        owner = dlg;
        dlg.setTitle(VALUE_NAME);
    }

}
