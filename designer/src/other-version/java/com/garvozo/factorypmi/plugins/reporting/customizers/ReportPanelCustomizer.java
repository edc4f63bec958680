/*
 * Hosts a report editor for exactly one ReportPanel inside a designer dialog. The ReportPanel's
 * template is copied through XML and given a data source built from the panel's dynamic
 * properties, and the copy is opened in the editor. A ReportPropertyEditor is installed as the
 * data-source panel of the shared inspector. The copy is edited in place and only written back
 * when tryCommit runs. tryCommit clears the data source, copies the document back into the panel,
 * stores the edited properties and then removes the deleted property adapters.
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
 * Entry point from the Designer to configure a ReportPanel.
 */
public class ReportPanelCustomizer extends JPanel implements VisionCustomizer {

    /**
     * Also set as the title of the owning dialog in setOwner.
     */
    public static final String VALUE_NAME = "Report Designer";

    /**
     * Stays null until a valid ReportPanel is set; tryCommit does nothing while it is null.
     */
    ReportPanel rp = null;
    OWEditorUI ui;

    JDialog owner;

    /**
     * Holds the first computed preferred size so that later layout changes do not resize the
     * dialog.
     */
    Dimension initialPrefSize = null;

    ReportPropertyEditor propertyEditor;
    
    public ReportPanelCustomizer() {
        super(new BorderLayout());
    }
    
    /**
     * setOwner must run before this, because owner is dereferenced when the menu bar is moved onto
     * the dialog.
     */
    protected void init(final ReportPanel rp) {
        this.rp = rp;
        ui = new OWEditorUI();

        // The editor works on a copy, so cancelling the dialog leaves the panel's own template
        // untouched.
        RMDocument templateCopy = copyRMDocument(rp.getTemplate());
        templateCopy.setDataSource(new DataSetDataSource(rp.getDynamicProps()));

        propertyEditor = new ReportPropertyEditor(rp, templateCopy);
        // The shared inspector shows this editor as its data-source panel, so changes to
        // properties reach the open document through the data source.
        InspectorPanel.shared().setDatasourceEditorPanel(propertyEditor);

        ui.open(templateCopy);
        owner.setJMenuBar(ui.getWindow().getJMenuBar());
        add(ui.getUI(), BorderLayout.CENTER);
    }

    /**
     * Copies the document by writing it to XML with the serializer and reading it back in.
     * @param doc the document to copy.
     * @return a copy of the document provided.
     */
    private RMDocument copyRMDocument(RMDocument doc) {
        // The document is written with RXArchiver and read back with RMArchiver.
        byte [] bytes = new RXArchiver().toXML(doc).getBytes();
        return (RMDocument) new RMArchiver().readObject(bytes);
    }
    
    public void setObjects(List beans) {
        // An empty list and a list of two or more beans both end up here.
        if(beans.size() != 1) {
            initError("Cannot configure more than one column selector panel at a time.");
        }
        else {
            setObject(beans.get(0));
        }
    }
    
    public void setObject(Object bean) {
        if(bean == null) {
            initError("<HTML>Cannot configure <i>null</i>");
        }
        else if (bean instanceof ReportPanel){ 
            init((ReportPanel)bean);
        }
        else {
            initError("Cannot configure a " + bean.getClass().getSimpleName());
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Only the first call asks the superclass. Every later call returns that cached size.
        if (initialPrefSize==null)
            initialPrefSize = super.getPreferredSize();

        return initialPrefSize;
    }

    public boolean externalScroll() {
        return true;
    }
    
    /**
     * Replaces the editor with a label showing the message. The HTML prefix used for the null case
     * makes the label render the italic text.
     */
    private void initError(String msg) {
        setLayout(new BorderLayout());
        add(new JLabel(msg), BorderLayout.CENTER);
    }
    
    /**
     * Always returns true. When no panel was set, nothing is written.
     */
    public boolean tryCommit() {
        if(rp != null) {
            // Preview is turned off and pending edits are flushed first, so that getDocument
            // returns the edited template.
            ui.getEditor().setPreview(false);
            ui.getEditor().flushEditingChanges();
            RMDocument doc = ui.getEditor().getDocument();
            // The data source is cleared before copying, so the stored template does not carry the
            // DataSetDataSource that was set up for editing.
            doc.setDataSource(null);
            rp.setTemplate(copyRMDocument(doc));
            rp.setDatasets(propertyEditor.getProperties());
            // Adapters for deleted properties are removed only after the new datasets are set on
            // the panel.
            propertyEditor.commitChanges();
            return true;
        } else return true;
    }

    /**
     * Nothing to undo, since all edits were made on copies.
     */
    public void cancel() {}

    public void setOwner(JDialog dlg) {
        owner = dlg;
        owner.setTitle(VALUE_NAME);
    }

    public void setContext(DesignerContext context) {
        //nothing to do
    }
}
