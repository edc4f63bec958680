/*
 * Shows a report's overview tab: an editable title, the last run date, the next scheduled run with
 * its action names, and a snapshot preview. The constructor builds the four parts, lays them out
 * in two columns with MigLayout, and registers a project resource listener that refreshes the
 * title. `dispose` removes that listener. Background SwingWorkers fetch the last run date over RPC
 * and predict the next cron match, and their `done` methods update the labels on the event thread.
 * `onActivate` refreshes the snapshot and the prediction each time the tab is shown, and
 * `commitChanges` writes the edited title into the report.
 */
package com.garvozo.reporting.designer.workspace.overview;

import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class OverviewPanel extends JPanel implements ReportingResourceEditor.ReportSubEditor {
    /**
     * Shared by the title label and its edit field, so switching between the two keeps the text
     * the same size.
     */
    private static final Font TITLE_EDITOR_FONT = new Font("Dialog", Font.PLAIN, 18);
    private static final LoggerEx LOG = ReportingModule.getLogger("Designer.OverviewPanel");

    static final Color FOREGROUND = TypeUtilities.toColor("#454545");
    /**
     * Fills the inner area of the snapshot component behind the preview image.
     */
    public static final Color LIGHT_GRAY = TypeUtilities.toColor("#E0E0E0");

    private final ReportingResourceWorkspace workspace;
    private final ResourcePath resourceId;
    private final ReportResource report;
    private final TitleEditor titleEditor;
    private final NextScheduledRunLabel nextRun;
    private final RunReportLabel lastRun;
    private final SnapshotComponent snapshot;
    /**
     * Kept in a field so that dispose can remove the same instance that the constructor
     * registered.
     */
    private final ResourceListener resourceListener;

    public OverviewPanel(ReportingResourceWorkspace workspace, ResourcePath resourceId, ReportResource report) {
        super(new MigLayout("ins 30px 40px"));
        this.workspace = workspace;
        this.resourceId = resourceId;
        this.report = report;

        // The subcomponents are created after workspace, resourceId and report are assigned,
        // because TitleEditor and NextScheduledRunLabel read those fields while they are being
        // constructed.
        titleEditor = new TitleEditor();
        snapshot = new SnapshotComponent();
        nextRun = new NextScheduledRunLabel();
        lastRun = new RunReportLabel();

        // Title spans both columns, last run and next run sit side by side, and the snapshot spans
        // both columns below its header; each "wrap 40px" adds a 40px gap after its row.
        add(titleEditor, "spanx 2, growx, wrap 40px");
        // "ay 0%" aligns both run labels to the top, so their headers line up even when one label
        // is taller.
        add(lastRun, "ay 0%, wmin 175px, gapafter 40px");
        add(nextRun, "ay 0%, wmin 175px, wrap 40px");
        add(newHeaderLabel("reporting.Overview.Snapshot"), "wrap");
        add(snapshot, "spanx 2, growx");

        resourceListener = new ResourceListener() {
            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                // Any modification in the project refreshes the title, not only changes to this
                // report; updateTitle posts its work to the event queue, so it can be called from
                // any thread.
                titleEditor.updateTitle();
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {

            }
        };
        workspace.getContext().getProject().addResourceListener(resourceListener);
    }

    @Override
    public void commitChanges(ReportResource report) {
        // The report argument is not used; the title goes into the report held by this panel.
        titleEditor.commit();
    }

    @Override
    public void onActivate() {
        // Snapshot and next run are recomputed on every activation, while the last run date is
        // fetched only once at construction and afterwards pushed in through updateLastRun.
        snapshot.updateSnapshot();
        nextRun.updateNextScheduled();
    }

    @Override
    public void onDeactivate() {

    }

    public void updateLastRun(Date lastRunDate) {
        lastRun.updateLastRun(lastRunDate);
    }

    private class RunReportLabel extends JPanel {
        final JLabel lastRunLabel;

        public RunReportLabel() {
            super(new MigLayout("ins 0"));
            lastRunLabel = new JLabel();

            JLabel headerLabel = newHeaderLabel("reporting.Overview.LastRun");
            add(headerLabel, "wrap");
            add(lastRunLabel);
            // The last run date is fetched once, when this label is constructed.
            getAndUpdateLastRun();
        }

        private void getAndUpdateLastRun() {
            ResourceCollection project = workspace.getContext().getProject();
            String projectName = project.getName();
            // The resource path is resolved on the calling thread before the worker starts, so the
            // background thread only makes the RPC.
            String reportPath = ResourceUtil.subPath(project.getResource(resourceId).orElse(null));
            SwingWorker<Date, Void> worker = new SwingWorker<>() {

                @Override
                protected Date doInBackground() {
                    ReportRpc rpc = workspace.getRpc();
                    return rpc.getLastRun(projectName, reportPath);
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows an RPC failure as ExecutionException, which shows the
                        // "not available" text; an interrupt leaves the label as it is.
                        updateLastRun(get());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        LOG.warn("Unable to look up the last run date.", e);
                        updateLastRun(null);
                    }
                }
            };
            // execute() makes the RPC in the background, and done() updates the label on the
            // event thread once the last run date is known.
            worker.execute();
        }

        public void updateLastRun(Date lastRunDate) {
            // A null date means no run is known or the lookup failed; the label is greyed out
            // rather than left empty.
            if (lastRunDate == null) {
                lastRunLabel.setText(BundleUtil.i18n("reporting.Overview.NotAvailable"));
                lastRunLabel.setEnabled(false);
                return;
            }
            // Uses the default locale's date-time format.
            lastRunLabel.setText(DateFormat.getDateTimeInstance().format(lastRunDate));
            lastRunLabel.setEnabled(true);
        }
    }

    /**
     * Simple facade.
     */
    private JLabel newHeaderLabel(String key) {
        HeaderLabel headerLabel = HeaderLabel.forKey(key);
        headerLabel.setForeground(FOREGROUND);
        return headerLabel;
    }

    /**
     * Shows the title portion, and when clicked converts to a textfield for editing.
     */
    private class TitleEditor extends JPanel {
        /**
         * This initializer runs after super(...) in the TitleEditor constructor, and the outer
         * report and workspace fields are already set by then.
         */
        private final JLabel label = new AntialiasLabel(getDerivedTitle());
        private final JTextField field;

        TitleEditor() {
            super(new FillingLayout());

            label.setForeground(FOREGROUND);
            label.setFont(TITLE_EDITOR_FONT);
            label.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            label.setToolTipText(BundleUtil.i18n("reporting.Overview.TitleTooltip"));
            label.setBorder(new EmptyBorder(1, 1, 1, 1));

            field = new JTextField();
            field.setFont(TITLE_EDITOR_FONT);
            field.setBorder(new LineBorder(Color.GRAY));

            // Both components are added to the FillingLayout, but only one is visible at a time;
            // the label is the resting state.
            add(label);
            add(field);

            field.setVisible(false);
            field.setText(getDerivedTitle());

            // One listener handles both Enter (action event) and focus loss, and each of them ends
            // the edit through commit().
            UpdateFinishedListener fieldListener = new UpdateFinishedListener();
            field.addFocusListener(fieldListener);
            field.addActionListener(fieldListener);
            SelectAllOnFocusListener.install(field);

            label.addMouseListener(new CommonMouseAdapter() {
                @Override
                protected void onPress(MouseEvent event, Point point, int modifiers) {
                    // The title is re-read on each click, so the field starts with the current
                    // title and not with text from an earlier edit.
                    field.setText(getDerivedTitle());
                    label.setVisible(false);
                    field.setVisible(true);
                    // Focus is requested on a later event cycle, after the field has become
                    // visible; a component that is still hidden cannot take focus.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            field.requestFocus();
                        }
                    });
                }
            });
        }

        /**
         * Updates the title in both the label and field, presumably because the resource collection has changed.
         * Only called from a modified resource listener.
         */
        private void updateTitle() {
            EventQueue.invokeLater(() -> {
                String title = getDerivedTitle();
                label.setText(title);
                // While the field is showing, its text is left alone so that an edit in progress
                // is not overwritten.
                if (!field.isVisible()) {
                    field.setText(title);
                }
            });
        }

        public void commit() {
            // The title is set at once, so a save that commits now writes it; the view switch is
            // deferred to the event thread. Enter followed by focus loss calls commit twice, and
            // both runs write the same field text.
            report.setTitle(field.getText());
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The label shows the derived title, so clearing the field makes it fall back
                    // to the resource path.
                    label.setText(getDerivedTitle());
                    label.setVisible(true);
                    field.setVisible(false);
                }
            });
        }

        private class UpdateFinishedListener extends FocusAdapter implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                commit();
            }

            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        }

        private String getDerivedTitle() {
            // A null, empty or whitespace-only title falls back to the resource's sub path; for
            // example, a title of "   " shows the path instead.
            return StringUtils.defaultIfBlank(report.getTitle(), ResourceUtil.subPath(workspace.getContext()
                    .getProject().getResource(resourceId).orElse(null)));
        }
    }

    private class NextScheduledRunLabel extends JPanel {
        private final JLabel nextDate;
        private final JLabel nextActions;
        private final JLabel nothing;

        /**
         * Tracks the running prediction so that a second activation does not start an overlapping
         * worker.
         */
        private PredictorWorker predictorWorker = null;

        public NextScheduledRunLabel() {
            super(new MigLayout("ins 0, hidemode 3"));
            nextDate = new JLabel();
            nextActions = new JLabel();

            nothing = new JLabel(BundleUtil.i18n("reporting.Overview.NothingScheduled"));
            nothing.setEnabled(false);
            nothing.setVisible(false);

            JLabel headerLabel = newHeaderLabel("reporting.Overview.NextRun");
            add(headerLabel, "wrap");
            add(nextDate);
            add(nothing);
            add(nextActions, "newline");
            updateNextScheduled();
        }

        private void updateNextScheduled() {
            List<ReportSchedule> schedules = report.getSchedules();

            LicenseDetails license = workspace.getContext().getLicenseState("com.garvozo.reporting").getModuleLicense();

            // Bail out if license is embedded!
            if (license != null && "embedded".equals(license.getLicenseDetail("edition"))) {
                // For an embedded edition, only the message text is shown; the visibility of
                // nothing and nextActions is left unchanged.
                nextDate.setText(BundleUtil.i18n("reporting.Overview.EmbeddedLicense"));
                nextDate.setVisible(true);
            } else if (schedules == null || schedules.isEmpty()) {
                hideNextDate();
            } else if (predictorWorker == null || predictorWorker.isDone()) {
                predictorWorker = new PredictorWorker(schedules);
                predictorWorker.execute();
            }
        }

        private class PredictorWorker extends SwingWorker<PredictorResult, Void> {
            /**
             * Holds the report's own list, which is iterated on the background thread.
             */
            private final List<ReportSchedule> schedules;

            public PredictorWorker(List<ReportSchedule> schedules) {
                this.schedules = schedules;
            }

            @Override
            protected PredictorResult doInBackground() {
                Date nextDate = null;
                ReportSchedule matchingSchedule = null;

                for (ReportSchedule schedule : schedules) {
                    // Only enabled schedules that have at least one action are considered.
                    if (schedule.isEnabled() && !schedule.getReportActionConfigs().isEmpty()) {
                        try {
                            // Predictor computes the next time after now that matches the cron
                            // pattern.
                            Date d = new Predictor(schedule.getCron()).nextMatchingDate();
                            // The earliest date wins, e.g. 10:00 against 09:00 picks 09:00; on
                            // equal dates after() is false, so the earlier schedule in the list is
                            // kept.
                            if (nextDate == null || nextDate.after(d)) {
                                nextDate = d;
                                matchingSchedule = schedule;
                            }
                        } catch (InvalidPatternException ipe) {
                            // Schedules with an invalid cron pattern are skipped
                        }
                    }
                }
                if (nextDate != null) {
                    return new PredictorResult(nextDate, matchingSchedule);
                }
                // Null when no schedule qualifies or every qualifying pattern is invalid, which
                // done() shows as "nothing scheduled".
                return null;
            }

            @Override
            protected void done() {
                PredictorResult result;
                try {
                    result = get();
                    if (result != null) {
                        showNextDate(result.date(), result.matchingSchedule());
                    } else {
                        hideNextDate();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    hideNextDate();
                } catch (ExecutionException e) {
                    // A failed prediction is shown the same way as having nothing scheduled.
                    hideNextDate();
                }
            }
        }

        private void showNextDate(Date date, ReportSchedule schedule) {
            // The names of the winning schedule's actions are joined, e.g. "Email, Save File".
            List<String> names = new ArrayList<>(schedule.getReportActionConfigs().size());
            for (AbstractReportActionConfig config : schedule.getReportActionConfigs()) {
                names.add(config.getName());
            }

            nextActions.setText(StringUtils.join(names, ", "));
            nextDate.setText(SimpleDateFormat.getDateTimeInstance().format(date));

            nextActions.setVisible(true);
            nextDate.setVisible(true);
            nothing.setVisible(false);
        }

        private void hideNextDate() {
            // With "hidemode 3" on this panel's layout, hidden labels take no space, so "nothing"
            // takes the place of the date and action rows.
            nothing.setVisible(true);
            nextDate.setVisible(false);
            nextActions.setVisible(false);
        }

        private record PredictorResult(Date date, ReportSchedule matchingSchedule) {

        }
    }

    private class SnapshotComponent extends JComponent {
        /**
         * Set by the snapshot updater callback and read in paintComponent; null until a snapshot
         * arrives.
         */
        BufferedImage image;

        public SnapshotComponent() {
            setBackground(Color.WHITE);
            setOpaque(true);
            setBorder(new LineBorder(Color.GRAY));
            setPreferredSize(new Dimension(250, 300));
        }

        private void updateSnapshot() {
            new ReportingResourceWorkspace.SnapshotUpdater(report.getSnapshot(), snapshotImage -> {
                image = snapshotImage;
                // The repaint is queued on the event thread, which then paints the new image.
                EventQueue.invokeLater(this::repaint);
            }).execute();
        }

        /**
         * Reused on each paint; calculateInnerArea fills this rectangle in place instead of
         * allocating a new one.
         */
        private Rectangle area = new Rectangle();

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            // The inner area excludes the line border, so the grey fill stays inside it.
            area = SwingUtilities.calculateInnerArea(this, area);
            g.setColor(LIGHT_GRAY);
            g.fill(area);

            if (image != null) {
                // An offset of 1 keeps an image wider or taller than the area just inside the 1px
                // border; otherwise the image is centred, e.g. area width 248 and image width 200
                // give offX = (248 - 200) / 2 = 24.
                int offX = 1, offY = 1;
                if (image.getWidth() < area.width) {
                    offX = (area.width - image.getWidth()) / 2;
                }
                if (image.getHeight() < area.height) {
                    offY = (area.height - image.getHeight()) / 2;
                }

                g.setColor(Color.WHITE);
                // A white backing is painted under the image, so its transparent pixels show white
                // rather than the grey fill.
                g.fillRect(offX, offY, image.getWidth(), image.getHeight());
                g.drawImage(image, offX, offY, this);
            }
        }
    }

    @Override
    public void dispose() {
        // Removes the listener added in the constructor; until then the project keeps a reference
        // to this panel through it.
        workspace.getContext().getProject().removeResourceListener(resourceListener);
    }
}
