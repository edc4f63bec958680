/*
 * Customizes the report editor's main window. It builds the inherited editor UI once, adds the
 * shared attributes and inspector panels to it, and keeps a reference to the component named
 * "Editor". respondUI handles three extra menu items that insert an image, a barcode or a line
 * graph into the first super-selected shape that accepts children as one undoable step, and passes
 * every other event to the parent class. newDocument and both open methods call getUI before
 * touching the editor, then install the document, make this UI the main editor UI and refresh it
 * with reset.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.plugins.reporting.shapes.BarcodeShape;
import com.garvozo.factorypmi.plugins.reporting.shapes.LineGraph;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;
import com.reportmill.Welcome;
import com.reportmill.base.RMArchiver;
import com.reportmill.base.RMDocument;
import com.reportmill.base.StringUtils;
import com.reportmill.editor.RMEditor;
import com.reportmill.editor.RMEditorUI;
import com.reportmill.graphics.RMColor;
import com.reportmill.graphics.RMFill;
import com.reportmill.graphics.RMGradientFill;
import com.reportmill.graphics.RMStroke;
import com.reportmill.panels.AttributesPanel;
import com.reportmill.panels.InspectorPanel;
import com.reportmill.panels.UIUtils;
import com.reportmill.shape.RMImage;
import com.reportmill.shape.RMShape;
import com.ribs.RJPanel;
import com.ribs.RXElement;
import com.ribs.Ribs;
import com.ribs.datasource.RMDataSourceXML;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class is an extension of the RMEditorUI.
 */
public class OWEditorUI extends RMEditorUI {
    /**
     * Built lazily by getUI and null until its first call; every later call returns the same
     * panel.
     */
    RJPanel rjPanelUi;
    /**
     * Taken from the built UI under the name "Editor" and null until getUI has run, so each method
     * that uses it depends on getUI having been called first.
     */
    RMEditor rmEditor;

    /**
     * Returns the main editor UI.
     */
    public RJPanel getUI()
    {
        // The guard makes the inspector and attributes panels get added only once, however often
        // getUI is called.
        if (rjPanelUi == null) 
        {
            rjPanelUi = super.getUI();
            rmEditor = (RMEditor)rjPanelUi.get("Editor");
            
            AttributesPanel ap = AttributesPanel.shared();
            rjPanelUi.add(ap.getUI());
            ap.getUI().setLocation(643, 45);
            Ribs.getHelper(ap).setAutosizing(ap.getUI(),"~--,--~");
            ap.setVisible(0);
            
            InspectorPanel ip = InspectorPanel.shared();
            rjPanelUi.add(ip.getUI());
            // Places the inspector's bottom edge 5 pixels above the UI's bottom using the heights
            // at this moment; for example, a 700-high UI and a 300-high inspector give y = 700 -
            // 300 - 5 = 395.
            ip.getUI().setLocation(643, rjPanelUi.getHeight() - ip.getUI().getHeight()-5);
            Ribs.getHelper(ip).setAutosizing(ip.getUI(),"~--,~--");
	    }
        return rjPanelUi;
    }
    
    /** Responds to UI changes. */
    public void respondUI(Object obj)
    {
        // Each insert branch keeps the same order: build the shape, name the undo step, add the
        // shape to the receiver through the undoer so one undo removes it, select it, return to
        // the select tool, then reset the UI.
        if(rjPanelUi.equals(obj,"ImageMenuItem")) {
            // The chooser is parented to whatever JDialog encloses this UI.
            JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, rjPanelUi);
            ImageChooser chooser = new ImageChooser(dialog);
            String path = chooser.choosePath(null);
            // With no path returned nothing is inserted, but reset below still runs.
            if(path != null) {
                byte[] imgBytes = ImageLoader.getInstance().loadBytes(path);
                
                RMImage imageShape = new RMImage(imgBytes);
                imageShape.setXY(0, 0);
                RMShape receiver = rmEditor.firstSuperSelectedShapeThatAcceptsChildren();
                rmEditor.undoerSetUndoTitle("Add Image");
                rmEditor.undoerAddChildToShape(imageShape, receiver);
                rmEditor.selectShape(imageShape);
                rmEditor.setCurrentToolToSelectTool();
            }
            reset();
        }
        else if(rjPanelUi.equals(obj,"BarcodeMenuItem")) {
            BarcodeShape barcode = new BarcodeShape();
            barcode.setXY(50, 50);
            barcode.setSize(100, 50);
            barcode.setFill(new RMFill(new RMColor(Color.BLACK)));
            
            RMShape receiver = rmEditor.firstSuperSelectedShapeThatAcceptsChildren();
            rmEditor.undoerSetUndoTitle("Add Barcode");
            rmEditor.undoerAddChildToShape(barcode, receiver);
            rmEditor.selectShape(barcode);
            rmEditor.setCurrentToolToSelectTool();
            reset();
        }
        else if(rjPanelUi.equals(obj,"LineGraphMenuItem")) {
            LineGraph linegraph = new LineGraph();
            linegraph.setXY(50,50);
            linegraph.setSize(200,150);
            linegraph.setStroke(RMStroke.DEFAULT);

            // The fill is a gradient between two RGB colors given as 0 to 1 fractions, with 90 as
            // its angle argument.
            linegraph.setFill(new RMGradientFill(new RMColor(.85f,.88f,1f), new RMColor(.58f,.65f,1),90));
            RMShape receiver = rmEditor.firstSuperSelectedShapeThatAcceptsChildren();
            rmEditor.undoerSetUndoTitle("Add Line Graph");
            rmEditor.undoerAddChildToShape(linegraph, receiver);
            rmEditor.selectShape(linegraph);
            rmEditor.setCurrentToolToSelectTool();
            reset();
        }
        else super.respondUI(obj);
    }
    
    /**
     * Creates a new document.
     */
    public RMEditorUI newDocument()
    {
        // Create/return new document
        return open(new RMDocument(612,792));
    }
    
    /**
     * Sets a file to be opened in the editor but displays an open file panel to find the file first.
     */
    public RMEditorUI open()
    {
        // Get path using open panel
        getUI();
        // The file chooser is anchored to the editor when it is showing, otherwise to the shared
        // welcome screen.
        Component comp = rmEditor.isVisible()? rmEditor : Welcome.getShared().getUI();
        // A null path from the chooser makes open(path) return null without changing the editor.
        String path = UIUtils.showChooser(false, comp, rmEditor.getFileDescription(),rmEditor.getFileExtension());
        return open(path);
    }
    
    /**
     * Opens the given source in the editor.
     */
    public RMEditorUI open(Object aSource)
    {
        // If path is null, just return
        if (aSource==null) return null;

        // Set the source context for the data source
        RMDataSourceXML.setSourceContext(aSource);

        // Create UI, set document and show document inspector
        getUI();

        // RMDocument.getDoc reads the document from the source; read failures are detected
        // afterwards through RMArchiver.getError.
        rmEditor.setDocument(RMDocument.getDoc(aSource));
        setMainEditorUI(this);
        InspectorPanel.showDocumentInspector();

        // If loading failed, report the read error
        if(RMArchiver.getError()!=null) {
            // The source is parsed again through RXElement only so that RXElement.getError holds a
            // readable message; the parsed result is discarded.
            RXElement.getElement(aSource);
            // The message is wrapped to width 40 to keep the dialog narrow, and is final so the
            // Runnable below can capture it.
            final String e = StringUtils.wrap(RXElement.getError(), 40);
            LogUtil.getLogger("reporting.Designer").infof("Error Reading File: %s", e);
            // invokeLater shows the dialog after the current event finishes, so reset runs and
            // open returns before the user sees the error.
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    JOptionPane.showMessageDialog(RMEditor.mainEditor(),
                            e,
                            "Error Reading File", JOptionPane.ERROR_MESSAGE);
                }
            } );
        }

        // Reset UI and return
        reset();
        // Returns this even when a read error was reported, since the failed document is already
        // installed.
        return this;
    }

}
