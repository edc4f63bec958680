/*
 * Fills a report template from the component's dynamic properties and paints every generated page,
 * one under the other, inside a scroll pane. Setting the template, directly or from Base64 archive
 * text, or setting the dynamic properties calls regenerate. Regenerate builds report from template
 * and a fresh DataSetDataSource over dynamicProps, and sets reportLoading to true and then false
 * around the fill so that listeners get both changes. The inner Pages component reads report and
 * zoomFactor on every size and paint request, so a zoom change only lays out and repaints again.
 * The printing, file name and retain-page values are plain stored properties.
 */
package com.garvozo.factorypmi.plugins.reporting.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.plugins.reporting.components.report.DataSetDataSource;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.reportmill.base.RMArchiver;
import com.reportmill.base.RMDocument;
import com.reportmill.shape.RMPage;
import com.ribs.RXArchiver;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * The legacy report component: a report template of the legacy engine, filled from the component's dynamic
 * properties (datasets repeat table rows) and shown page under page.
 */
public class ReportPanel extends AbstractVisionPanel {

    /**
     * Gray margin, in screen pixels, around and between pages; it does not scale with the zoom.
     */
    private static final int GAP = 10;

    private final Pages pages = new Pages();

    /**
     * A blank template of this size, so that the regenerate call in the constructor has something
     * to fill.
     */
    private RMDocument template = new RMDocument(612, 792);
    /**
     * The filled result that Pages paints; it is null whenever template is null.
     */
    private RMDocument report;
    /**
     * The setters swap a null map for an empty one, so regenerate and getDatasource can rely on a
     * map being here.
     */
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps = new TreeMap<>();
    private double zoomFactor = 1;
    private String suggestedFilename = "report.pdf";
    private int printingMode;
    private int printingDPI = 150;
    private int propertiesLoading;
    private boolean reportLoading;
    private boolean retainPageOnReload;

    public ReportPanel() {
        super(new BorderLayout());
        add(new JScrollPane(pages), BorderLayout.CENTER);
        regenerate();
    }

    /** Fills the template from the dynamic properties and shows the result. */
    private void regenerate() {
        setReportLoading(true);
        // A new data source is built for each fill, so the values are read from the current
        // dynamic properties.
        report = template == null ? null : template.generateReport(getDatasource());
        setReportLoading(false);
        // Page count and size may change, and the scroll pane learns the new preferred size only
        // through revalidate.
        pages.revalidate();
        pages.repaint();
    }

    /** The template's pages, filled, one under the other at the zoom factor. */
    private class Pages extends JComponent {
        @Override
        public Dimension getPreferredSize() {
            if (report == null) {
                return new Dimension(0, 0);
            }
            // The document's width and height are used for every page. Example at zoom 1 with 612
            // by 792 and 3 pages: width 612+20=632, height (792+10)*3+10=2416.
            return new Dimension((int) (report.getWidth() * zoomFactor) + 2 * GAP,
                                 (int) ((report.getHeight() * zoomFactor + GAP) * report.getPageCount()) + GAP);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (report == null) {
                return;
            }
            // Works on a copy so that the translate and scale calls below do not change the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            // The translate comes before the scale, so the top and left margins stay GAP pixels at
            // any zoom.
            g2.translate(GAP, GAP);
            g2.scale(zoomFactor, zoomFactor);
            for (int i = 0; i < report.getPageCount(); i++) {
                RMPage page = report.getPage(i);
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, (int) report.getWidth(), (int) report.getHeight());
                page.paint(g2);
                // The step is in scaled units, so the gap is divided by the zoom to stay GAP
                // pixels on screen. At zoom 2 the step is 792+5 units, which is 1584+10 pixels.
                g2.translate(0, report.getHeight() + GAP / zoomFactor);
            }
            g2.dispose();
        }
    }

    /** The data the template is filled from. */
    public DataSetDataSource getDatasource() {
        // The source keeps the map it is given, so each call reads the dynamicProps map held at
        // that moment.
        return new DataSetDataSource(dynamicProps);
    }

    public RMDocument getTemplate() {
        return template;
    }

    public void setTemplate(RMDocument template) {
        RMDocument old = this.template;
        this.template = template;
        firePropertyChange("template", old, template);
        regenerate();
    }

    /** The template as Base64 of its archive XML, the form the window stores it in. */
    public String getTemplateB64() {
        // Returns null when there is no template; setTemplateB64 maps null back to a null
        // template.
        return template == null ? null : Base64.getEncoder().encodeToString(template.toXML(new RXArchiver()).getBytes());
    }

    public void setTemplateB64(String templateB64) {
        // The archive must hold an RMDocument, or the cast throws. A null template leaves report
        // null, so only the gray background is painted.
        setTemplate(templateB64 == null ? null
            : (RMDocument) new RMArchiver().readObject(Base64.getDecoder().decode(templateB64.getBytes(StandardCharsets.US_ASCII))));
    }

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> dynamicProps) {
        TreeMap<String, DynamicPropertyDescriptor> old = this.dynamicProps;
        this.dynamicProps = dynamicProps == null ? new TreeMap<>() : dynamicProps;
        // Listeners get the stored map, which is an empty one when null was passed.
        firePropertyChange("dynamicProps", old, this.dynamicProps);
        regenerate();
    }

    /** Replaces the dynamic properties (the report's data). */
    public void setDatasets(Map<String, DynamicPropertyDescriptor> datasets) {
        // Copies the entries into a TreeMap, so later changes to the caller's map do not reach the
        // report, and the properties are kept in name order.
        setDynamicProps(datasets == null ? null : new TreeMap<>(datasets));
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(double zoomFactor) {
        double old = this.zoomFactor;
        this.zoomFactor = zoomFactor;
        // A zoom change keeps the filled report and only changes its size and painting.
        firePropertyChange("zoomFactor", old, zoomFactor);
        pages.revalidate();
        pages.repaint();
    }

    public String getSuggestedFilename() {
        return suggestedFilename;
    }

    public void setSuggestedFilename(String suggestedFilename) {
        // Stored only: no event is fired and nothing is repainted or filled again.
        this.suggestedFilename = suggestedFilename;
    }

    /** 0: vector, 1: raster at {@link #getPrintingDPI()}. */
    public int getPrintingMode() {
        return printingMode;
    }

    public void setPrintingMode(int printingMode) {
        this.printingMode = printingMode;
    }

    public int getPrintingDPI() {
        return printingDPI;
    }

    public void setPrintingDPI(int printingDPI) {
        this.printingDPI = printingDPI;
    }

    public int getPropertiesLoading() {
        return propertiesLoading;
    }

    public void setPropertiesLoading(int propertiesLoading) {
        int old = this.propertiesLoading;
        this.propertiesLoading = propertiesLoading;
        // Only stores the value and notifies listeners; the report is not filled again.
        firePropertyChange("propertiesLoading", old, propertiesLoading);
    }

    public boolean isReportLoading() {
        return reportLoading;
    }

    public void setReportLoading(boolean reportLoading) {
        boolean old = this.reportLoading;
        this.reportLoading = reportLoading;
        firePropertyChange("reportLoading", old, reportLoading);
    }

    public boolean isRetainPageOnReload() {
        return retainPageOnReload;
    }

    public void setRetainPageOnReload(boolean retainPageOnReload) {
        this.retainPageOnReload = retainPageOnReload;
    }
}
