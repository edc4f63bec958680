/*
 * Shows a gateway-generated PDF report inside a Swing panel that sits in a designer window
 * workspace. Adding the panel to a displayed hierarchy, changing the report path, or changing the
 * parameters all lead to queueGeneration. That method merges requests made in one event cycle into
 * a single deferred generate call. generate collects the non-null parameter values and asks the
 * gateway over RPC for a PDF, and a SwingWorker loads the returned bytes into the page view. A run
 * counter drops results from runs that a newer one has replaced, and the toolbar buttons go
 * through the same clamping setters as outside callers.
 */
package com.garvozo.reporting.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.plugins.reporting.components.PDFViewer;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import org.apache.pdfbox.Loader;
import org.python.core.PyDictionary;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Shows a report of the project: the gateway runs the report at {@link #getReportPath()} (through RPC) with the
 * viewer's report parameters (its dynamic properties, made from the report's parameters) and the viewer shows the
 * PDF it returns, one page at a time, with page and zoom controls.
 */
public class ReportViewer extends AbstractVisionPanel {

    /**
     * Renders the loaded PDF and also displays status text such as "No report" or a load error.
     */
    private final PDFViewer.PageView pages = new PDFViewer.PageView();
    private final JToolBar controls = new JToolBar();
    private final JLabel pageLabel = new JLabel();

    private String reportPath = "";
    /**
     * 1-based page number; while pageCount is 0 no upper limit is applied to it.
     */
    private int currentPage = 1;
    private int pageCount;
    private double zoomFactor = 1;
    private boolean fitPanel = true;
    private boolean showControls = true;
    private String suggestedFilename = "report.pdf";
    private boolean reportLoading;
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps = new TreeMap<>();

    /**
     * generationQueued is true while a deferred run is pending, and generation numbers each run so
     * that stale results can be recognized.
     */
    private byte[] pdfBytes;
    private boolean generationQueued;
    private int generation;

    public ReportViewer() {
        super(new BorderLayout());
        controls.setFloatable(false);
        controls.add(button("|<", () -> setCurrentPage(1)));
        controls.add(button("<", () -> setCurrentPage(currentPage - 1)));
        controls.add(pageLabel);
        controls.add(button(">", () -> setCurrentPage(currentPage + 1)));
        // Before any report loads this asks for page 0, which setCurrentPage raises to 1.
        controls.add(button(">|", () -> setCurrentPage(pageCount)));
        controls.addSeparator();
        // Steps from the view's current scale, which may come from fit mode. For example, a scale
        // of 1.0 becomes 1.25 and then 1.5625, and setZoomFactor then leaves fit mode.
        controls.add(button("-", () -> setZoomFactor(pages.getScale() / 1.25)));
        controls.add(button("+", () -> setZoomFactor(pages.getScale() * 1.25)));
        pages.setFitMode(PDFViewer.FIT_HEIGHT);
        pages.setMessage("No report");
        add(controls, BorderLayout.NORTH);
        add(new JScrollPane(pages), BorderLayout.CENTER);
        updateControls();
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        button.addActionListener(e -> action.run());
        return button;
    }

    private void updateControls() {
        // Displays "0 / 0" before a report loads, even though currentPage stays at 1.
        pageLabel.setText(" " + (pageCount == 0 ? 0 : currentPage) + " / " + pageCount + " ");
        controls.setVisible(showControls);
        pages.setForeground(getForeground());
        // In fit mode, zoomFactor is stored but not applied.
        if (fitPanel) {
            pages.setFitMode(PDFViewer.FIT_HEIGHT);
        } else {
            pages.setZoom(zoomFactor);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Parameters are read only once here, so a map that is already filled, with its values, is
        // kept.
        if (dynamicProps.isEmpty()) {
            loadParameters();
        }
        // isDisplayable is true after super.addNotify, so this queue request is accepted.
        queueGeneration();
    }

    /** The designer context of the Vision workspace this viewer is placed in, if any. */
    private Optional<DesignerContext> context() {
        // Returns null when the viewer is not nested in a WindowWorkspace, and the result is then
        // empty.
        WindowWorkspace workspace = (WindowWorkspace) SwingUtilities.getAncestorOfClass(WindowWorkspace.class, this);
        return Optional.ofNullable(workspace == null ? null : workspace.getDesignerContext());
    }

    /** Makes one dynamic property per report parameter (keeping values already set), then fires "reportParamsLoaded". */
    private void loadParameters() {
        Optional<DesignerContext> context = context();
        // Returns before the reportParamsLoaded event, so in this case no event fires.
        if (context.isEmpty() || reportPath == null || reportPath.isBlank()) {
            return;
        }
        try {
            // Resolves the path under the report resource type and deserializes its data. The
            // first ReportResource root object is used, and none gives an empty Optional.
            Optional<ReportResource> report = context.get().getProject()
                .getResource(ReportResource.RESOURCE_TYPE.subPath(reportPath))
                .flatMap(Resource::getData)
                .map(data -> {
                    try {
                        for (Object object : context.get().createDeserializer().deserialize(data.getBytes()).getRootObjects()) {
                            if (object instanceof ReportResource resource) {
                                return resource;
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        // Wraps the checked failure so it can leave the lambda; the catch below
                        // logs it.
                        throw new IllegalStateException(e);
                    }
                });
            TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
            for (ReportParameter parameter : report.map(r -> r.getDataConfig().getParameters()).orElse(java.util.List.of())) {
                // Carries over the earlier value by name. Parameters no longer in the report are
                // dropped, and new ones start as null.
                DynamicPropertyDescriptor old = dynamicProps.get(parameter.getName());
                props.put(parameter.getName(), new DynamicPropertyDescriptor(parameter.getName(), "Report parameter",
                    parameter.getType(), old == null ? null : old.getValue()));
            }
            // This also queues a new report run.
            setDynamicProps(props);
        } catch (RuntimeException e) {
            ReportingModule.getLogger("ReportViewer").warnf("Cannot read the parameters of report %s: %s", reportPath, e);
        }
        // Fires even after a read failure, once the warning has been logged.
        firePropertyChange("reportParamsLoaded", false, true);
    }

    /** Runs the report once the current changes are all made. */
    private void queueGeneration() {
        // While not displayable, nothing is queued; addNotify queues a run later.
        if (generationQueued || !isDisplayable()) {
            return;
        }
        generationQueued = true;
        // Defers the run to the end of the current event. For example, setReportPath reaches
        // setDynamicProps, which queues a run, and the queue request that follows returns early,
        // so only one run happens.
        SwingUtilities.invokeLater(() -> {
            // Cleared before generate, so changes made from here on can queue another run.
            generationQueued = false;
            generate();
        });
    }

    private void generate() {
        Optional<DesignerContext> context = context();
        // The path is checked first, so a blank path shows "No report" even outside a workspace.
        if (reportPath == null || reportPath.isBlank()) {
            pages.setMessage("No report");
            return;
        }
        if (context.isEmpty()) {
            pages.setMessage("No project to run " + reportPath + " in");
            return;
        }
        String project = context.get().getProject().getName();
        PyDictionary parameters = new PyDictionary();
        // Parameters whose value is null are left out of the dictionary sent to the gateway.
        dynamicProps.forEach((name, prop) -> {
            if (prop.getValue() != null) {
                parameters.put(name, prop.getValue());
            }
        });
        // Captures the path and run number so the worker uses the values from the start, even if
        // the fields change meanwhile.
        String path = reportPath;
        int run = ++generation;
        setReportLoading(true);
        pages.setMessage("Loading " + path + "...");
        new SwingWorker<byte[], Void>() {
            @Override
            protected byte[] doInBackground() throws Exception {
                // Runs on a worker thread; the gateway returns the report rendered as PDF bytes.
                ReportScriptingFunctions functions = GatewayConnection.getRpcInterface(
                    ReportScriptingFunctions.SERIALIZER, "com.garvozo.reporting", ReportScriptingFunctions.class);
                return functions.executeReport(path, "pdf", parameters, project);
            }

            @Override
            protected void done() {
                // A newer run has started, so this result is dropped and the loading flag stays as
                // the newer run set it.
                if (run != generation) {
                    return;
                }
                setReportLoading(false);
                try {
                    pdfBytes = get();
                    pages.setPdf(Loader.loadPDF(pdfBytes));
                    pages.setMessage(null);
                    int old = pageCount;
                    pageCount = pages.getPageCount();
                    firePropertyChange("pageCount", old, pageCount);
                    // Keeps the page if it is still in range. For example, page 7 of a new 3-page
                    // report becomes 3, and an empty report gives min(7, max(1, 0)) = 1.
                    setCurrentPage(Math.min(currentPage, Math.max(1, pageCount)));
                } catch (Exception e) {
                    // get() wraps worker failures in ExecutionException, so the message of the
                    // underlying cause is shown.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    pages.setMessage("Cannot run " + path + ": " + cause.getMessage());
                }
            }
        }.execute();
    }

    /** Sets several report parameters at once, then runs the report once. */
    public void bulkSetValues(Map<String, Object> values) {
        // Works on a copy so the old map stays unchanged for the change event; names not already
        // present are ignored.
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>(dynamicProps);
        values.forEach((name, value) -> {
            DynamicPropertyDescriptor prop = props.get(name);
            if (prop != null) {
                props.put(name, new DynamicPropertyDescriptor(name, prop.getDescription(), prop.getPropertyType(), value));
            }
        });
        setDynamicProps(props);
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        String old = this.reportPath;
        this.reportPath = reportPath;
        firePropertyChange("reportPath", old, reportPath);
        // Parameters are reloaded only when displayable; otherwise addNotify loads them if the map
        // is empty.
        if (isDisplayable()) {
            loadParameters();
        }
        queueGeneration();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        int old = this.currentPage;
        // Examples: with 5 pages, 9 becomes 5 and 0 becomes 1; with 0 pages, 9 stays 9.
        this.currentPage = Math.max(1, pageCount == 0 ? currentPage : Math.min(currentPage, pageCount));
        // The page view counts pages from 0.
        pages.setPage(this.currentPage - 1);
        firePropertyChange("currentPage", old, this.currentPage);
        updateControls();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        // The page count comes from the report; a value set from outside is ignored.
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(double zoomFactor) {
        double old = this.zoomFactor;
        // Clamps to the range 0.05 to 20, so 30 becomes 20.
        this.zoomFactor = Math.max(0.05, Math.min(zoomFactor, 20));
        firePropertyChange("zoomFactor", old, this.zoomFactor);
        // An explicit zoom turns off fit mode, which fires its own fitPanel change.
        if (fitPanel) {
            setFitPanel(false);
        }
        updateControls();
    }

    public boolean isFitPanel() {
        return fitPanel;
    }

    public void setFitPanel(boolean fitPanel) {
        boolean old = this.fitPanel;
        this.fitPanel = fitPanel;
        firePropertyChange("fitPanel", old, fitPanel);
        updateControls();
    }

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
        updateControls();
        // Hiding or showing the toolbar changes the layout, so it must be redone.
        revalidate();
    }

    public String getSuggestedFilename() {
        return suggestedFilename;
    }

    public void setSuggestedFilename(String suggestedFilename) {
        this.suggestedFilename = suggestedFilename;
    }

    public boolean isReportLoading() {
        return reportLoading;
    }

    public void setReportLoading(boolean reportLoading) {
        boolean old = this.reportLoading;
        this.reportLoading = reportLoading;
        firePropertyChange("reportLoading", old, reportLoading);
    }

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    /** The report parameters; setting them runs the report again. */
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> dynamicProps) {
        TreeMap<String, DynamicPropertyDescriptor> old = this.dynamicProps;
        // Null becomes an empty map, so the forEach and get calls elsewhere never see null.
        this.dynamicProps = dynamicProps == null ? new TreeMap<>() : dynamicProps;
        firePropertyChange("dynamicProps", old, this.dynamicProps);
        queueGeneration();
    }

    @Override
    public void setForeground(Color foreground) {
        super.setForeground(foreground);
        // pages can still be null if this runs during superclass construction, before field
        // initializers run.
        if (pages != null) {
            pages.setForeground(foreground);
        }
    }
}
