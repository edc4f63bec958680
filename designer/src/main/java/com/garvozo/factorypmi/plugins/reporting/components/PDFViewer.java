/*
 * Loads a PDF file, renders every page to an image up front and shows them in a scrollable
 * PageView, with buttons for paging and zoom, a page list and a page counter. Setting filePath
 * calls load, which hands the document to PageView.setPdf (or shows an error message) and refills
 * the page list and footer; setting the fit or view mode calls applyModes, which maps the int
 * settings onto PageView's fit and layout. PageView derives its scale from the fit mode and the
 * scroll pane's visible size, and computes both its preferred size and its painting from that
 * scale.
 */
package com.garvozo.factorypmi.plugins.reporting.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Shows the pages of a PDF file, rendered with PDFBox, with a tool bar (page and zoom), a page list (the utility
 * pane) and a footer with the page number.
 */
public class PDFViewer extends AbstractVisionPanel {

    /**
     * Fit modes read by PageView.getScale: FIT_NONE uses the zoom, FIT_ACTUAL one pixel per point,
     * FIT_HEIGHT and FIT_WIDTH fit a page's height or a row's width into the view.
     */
    public static final int FIT_NONE = 1, FIT_ACTUAL = 2, FIT_HEIGHT = 3, FIT_WIDTH = 4;

    private final PageView pages = new PageView();
    private final JToolBar toolBar = new JToolBar();
    private final JList<String> pageList = new JList<>();
    private final JScrollPane utilityPane = new JScrollPane(pageList);
    private final JLabel footer = new JLabel(" ");

    private String filePath = "";
    private int pageFitMode = FIT_WIDTH;
    private int pageViewMode = 2;
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps = new TreeMap<>();

    public PDFViewer() {
        super(new BorderLayout());
        toolBar.setFloatable(false);
        toolBar.add(button("|<", () -> pages.setPage(0)));
        // Paging relies on setPage clamping: "<" on the first page, and any button with no pages,
        // stays at page 0.
        toolBar.add(button("<", () -> pages.setPage(pages.getPage() - 1)));
        toolBar.add(button(">", () -> pages.setPage(pages.getPage() + 1)));
        toolBar.add(button(">|", () -> pages.setPage(pages.getPageCount() - 1)));
        toolBar.addSeparator();
        // Zoom starts from the current scale, so zooming out of fit-to-width continues from the
        // fitted size, and setZoom then turns fitting off. From a scale of 1.0, "+" gives 1.25
        // then 1.5625, "-" gives 0.8.
        toolBar.add(button("-", () -> pages.setZoom(pages.getScale() / 1.25)));
        toolBar.add(button("+", () -> pages.setZoom(pages.getScale() * 1.25)));
        pageList.addListSelectionListener(e -> {
            // Adjusting events and the cleared selection (index -1) are ignored.
            if (!e.getValueIsAdjusting() && pageList.getSelectedIndex() >= 0) {
                pages.setPage(pageList.getSelectedIndex());
            }
        });
        // PageView fires "page" only when the index changes, so load also calls updateFooter for a
        // new page count.
        pages.addPropertyChangeListener("page", e -> updateFooter());
        utilityPane.setPreferredSize(new Dimension(90, 10));
        // The page list starts hidden; setUtilityPaneVisible shows it at 90 pixels wide.
        utilityPane.setVisible(false);

        add(toolBar, BorderLayout.NORTH);
        add(utilityPane, BorderLayout.WEST);
        add(new JScrollPane(pages), BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
        // Pushes the default view and fit modes (pages in a column, fit to width) into PageView,
        // whose own defaults differ.
        applyModes();
    }

    static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        // Clicking a button does not take keyboard focus.
        button.setFocusable(false);
        button.addActionListener(e -> action.run());
        return button;
    }

    private void updateFooter() {
        // A single space rather than empty text keeps the label's height when there is no
        // document; page index 2 of 10 shows "Page 3 of 10".
        footer.setText(pages.getPageCount() == 0 ? " " : "Page " + (pages.getPage() + 1) + " of " + pages.getPageCount());
    }

    private void load() {
        List<String> names = new ArrayList<>();
        try {
            // A null or blank path clears the view without an error.
            if (filePath == null || filePath.isBlank()) {
                pages.setPdf(null);
            } else {
                // The file is read and every page rendered on the calling thread before this
                // returns.
                pages.setPdf(Loader.loadPDF(new File(filePath)));
            }
            for (int i = 1; i <= pages.getPageCount(); i++) {
                names.add("Page " + i);
            }
            // A successful load clears an earlier error message.
            pages.setMessage(null);
        } catch (IOException e) {
            // On a read failure the page list is emptied and PageView shows the message in place
            // of pages.
            pages.setMessage("Cannot read " + filePath + ": " + e.getMessage());
        }
        pageList.setListData(names.toArray(new String[0]));
        updateFooter();
    }

    /** View modes: 1 one page, 2 pages in a column, 3/5 two pages, 4/6 two pages a row in a column (5, 6: first page on the right). */
    private void applyModes() {
        boolean twoPages = pageViewMode >= 3;
        // Mode 6 gives setLayoutMode(2, true, true) and mode 3 gives (2, false, false); values
        // above 6 act like 3 and values below 2 like 1.
        pages.setLayoutMode(twoPages ? 2 : 1, pageViewMode == 2 || pageViewMode == 4 || pageViewMode == 6,
                            pageViewMode == 5 || pageViewMode == 6);
        pages.setFitMode(pageFitMode);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        String old = this.filePath;
        this.filePath = filePath;
        // The change is fired before loading, so listeners see the new path even if reading it
        // fails.
        firePropertyChange("filePath", old, filePath);
        load();
    }

    public int getPageFitMode() {
        return pageFitMode;
    }

    public void setPageFitMode(int pageFitMode) {
        this.pageFitMode = pageFitMode;
        applyModes();
    }

    public int getPageViewMode() {
        return pageViewMode;
    }

    public void setPageViewMode(int pageViewMode) {
        this.pageViewMode = pageViewMode;
        applyModes();
    }

    public boolean isToolBarVisible() {
        return toolBar.isVisible();
    }

    public void setToolBarVisible(boolean visible) {
        toolBar.setVisible(visible);
        // revalidate lays the BorderLayout out again so the center view takes or gives up the
        // space of the shown or hidden part.
        revalidate();
    }

    public boolean isUtilityPaneVisible() {
        return utilityPane.isVisible();
    }

    public void setUtilityPaneVisible(boolean visible) {
        utilityPane.setVisible(visible);
        revalidate();
    }

    public boolean isFooterVisible() {
        return footer.isVisible();
    }

    public void setFooterVisible(boolean visible) {
        footer.setVisible(visible);
        revalidate();
    }

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> dynamicProps) {
        TreeMap<String, DynamicPropertyDescriptor> old = this.dynamicProps;
        // null becomes an empty map; a given map is stored as is.
        this.dynamicProps = dynamicProps == null ? new TreeMap<>() : dynamicProps;
        firePropertyChange("dynamicProps", old, this.dynamicProps);
    }

    /**
     * The pages of a PDF document, drawn one or two a row, either the current page (or pair) or all pages in a
     * column, zoomed or fitted to the scroll pane's view. Fires "page" when the current page changes.
     */
    public static class PageView extends JComponent {

        /**
         * Pages are rendered at twice PDFRenderer's base scale of 72 DPI, so they stay sharp when
         * drawn up to about twice their point size; pageWidth and pageHeight divide by this to get
         * back points.
         */
        private static final float RENDER_SCALE = 2f;
        private static final int GAP = 10;

        /**
         * One image per page, all rendered in setPdf; the first image's size is used as the size
         * of every page.
         */
        private final List<BufferedImage> images = new ArrayList<>();
        private int page;
        private double zoom = 1;
        private int fitMode = FIT_NONE;
        private int columns = 1;
        private boolean continuous;
        private boolean firstOnRight;
        private String message;

        public PageView() {
            setBackground(Color.GRAY);
            setForeground(Color.WHITE);
            setOpaque(true);
        }

        /** Renders the document's pages and closes it; null clears the view. */
        public void setPdf(PDDocument document) throws IOException {
            images.clear();
            if (document != null) {
                try (document) {
                    PDFRenderer renderer = new PDFRenderer(document);
                    for (int i = 0; i < document.getNumberOfPages(); i++) {
                        images.add(renderer.renderImage(i, RENDER_SCALE));
                    }
                }
            }
            // The current page is kept when the new document still has it, else moved to its last
            // page: page 7 with a 5-page document becomes 4.
            setPage(Math.min(page, Math.max(0, images.size() - 1)));
            changed();
        }

        /** A text shown instead of the pages (an error or "Loading"); null shows the pages. */
        public void setMessage(String message) {
            this.message = message;
            changed();
        }

        public int getPageCount() {
            return images.size();
        }

        /** The current page, from 0. */
        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            int old = this.page;
            // Clamped to the rendered pages; with none, min(page, -1) is raised to 0.
            this.page = Math.max(0, Math.min(page, images.size() - 1));
            firePropertyChange("page", old, this.page);
            if (continuous) {
                // In continuous mode the view scrolls so the page's row starts at its top: a
                // rectangle as tall as the visible area is fully visible only when its top meets
                // the view's top, as far as the scroll range allows.
                int y = rowTop(row(this.page));
                scrollRectToVisible(new java.awt.Rectangle(0, y, 1, getVisibleRect().height));
            }
            changed();
        }

        public double getZoom() {
            return zoom;
        }

        public void setZoom(double zoom) {
            // Zoom stays between 0.05 and 20, and setting it turns fitting off so getScale returns
            // it.
            this.zoom = Math.max(0.05, Math.min(zoom, 20));
            this.fitMode = FIT_NONE;
            changed();
        }

        public void setFitMode(int fitMode) {
            this.fitMode = fitMode;
            changed();
        }

        public void setLayoutMode(int columns, boolean continuous, boolean firstOnRight) {
            this.columns = columns;
            this.continuous = continuous;
            this.firstOnRight = firstOnRight;
            changed();
        }

        private void changed() {
            revalidate();
            repaint();
        }

        /** Page width and height in points. */
        private double pageWidth() {
            // With no pages a fixed default size is used, so getScale and getPreferredSize still
            // have a page size to work from.
            return images.isEmpty() ? 612 : images.get(0).getWidth() / RENDER_SCALE;
        }

        private double pageHeight() {
            return images.isEmpty() ? 792 : images.get(0).getHeight() / RENDER_SCALE;
        }

        /** The scale from points to pixels, after fitting. */
        public double getScale() {
            // Inside a scroll pane the page is fitted to the viewport's visible size, otherwise to
            // the component's own size.
            Dimension view = getParent() instanceof JViewport viewport ? viewport.getExtentSize() : getSize();
            return switch (fitMode) {
                case FIT_ACTUAL -> 1;
                // Before the view has a size, fitting falls back to zoom. A view 812 pixels high
                // with 792-point pages gives (812 - 20) / 792 = 1.0.
                case FIT_HEIGHT -> view.height <= 0 ? zoom : (view.height - 2.0 * GAP) / pageHeight();
                // Width fitting leaves GAP at both sides and between columns: a 1254-pixel view,
                // two columns and 612-point pages give (1254 - 30) / 1224 = 1.0. getPreferredSize
                // uses the same terms, so the preferred width then about equals the view width.
                case FIT_WIDTH -> view.width <= 0 ? zoom : (view.width - (columns + 1.0) * GAP) / (columns * pageWidth());
                default -> zoom;
            };
        }

        private int row(int pageIndex) {
            // With two columns and the first page on the right, indices shift by one so page 0
            // sits alone in row 0 and pages 1 and 2 share row 1; without the shift, page 3 in two
            // columns is row 1.
            return (pageIndex + (columns == 2 && firstOnRight ? 1 : 0)) / columns;
        }

        private int rowCount() {
            // 5 pages in two columns with the first on the right: row(4) = 5 / 2 = 2, so 3 rows.
            return images.isEmpty() ? 0 : row(images.size() - 1) + 1;
        }

        private int rowTop(int row) {
            // Each row takes one scaled page height plus GAP; outside continuous mode only one row
            // is shown, so every row's top is GAP.
            return GAP + (continuous ? row : 0) * (int) (pageHeight() * getScale() + GAP);
        }

        @Override
        public Dimension getPreferredSize() {
            double scale = getScale();
            // Outside continuous mode only the current row is laid out, so the height fits a
            // single row.
            int rows = continuous ? rowCount() : 1;
            return new Dimension((int) (columns * pageWidth() * scale + (columns + 1) * GAP),
                                 (int) (rows * (pageHeight() * scale + GAP) + GAP));
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            // With no pages and no message only the background is drawn, with an empty string.
            if (message != null || images.isEmpty()) {
                g.setColor(getForeground());
                g.drawString(message == null ? "" : message, GAP, GAP + g.getFontMetrics().getAscent());
                return;
            }
            // A copy of the Graphics takes the interpolation hint and is disposed, so the hint
            // does not carry over to other painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double scale = getScale();
            int w = (int) (pageWidth() * scale);
            int h = (int) (pageHeight() * scale);
            // Rows are centered but kept at least GAP from the left edge: width 1000 with two
            // pages of 400 gives (1000 - 800 - 10) / 2 = 95.
            int left = Math.max(GAP, (getWidth() - columns * w - (columns - 1) * GAP) / 2);
            for (int i = 0; i < images.size(); i++) {
                // Outside continuous mode only pages in the current page's row are drawn, so with
                // two columns the current page and its partner show together.
                if (!continuous && row(i) != row(page)) {
                    continue;
                }
                // The same one-place shift as in row puts page 0 in the right column when
                // firstOnRight is set.
                int column = (i + (columns == 2 && firstOnRight ? 1 : 0)) % columns;
                int x = left + column * (w + GAP);
                int y = continuous ? rowTop(row(i)) : GAP;
                g2.drawImage(images.get(i), x, y, w, h, null);
            }
            g2.dispose();
        }
    }
}
