/*
 * Builds one report editor tab that shows an editable title, the last run date, the next scheduled
 * run and a snapshot preview. The constructor builds the child panels and registers a project
 * resource listener that refreshes the title whenever project resources are modified. onActivate
 * refreshes the snapshot and the next-run prediction, commitChanges pushes the edited title into
 * the report, and updateLastRun lets the owner push a new last-run date. dispose removes the
 * listener, so it must be called when the panel is discarded or the project keeps calling back
 * into it. The next run is predicted on a SwingWorker background thread, and the result is applied
 * on the event thread in done().
 */
package com.garvozo.reporting.designer.workspace.overview;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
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
     * The title label and the text field share this font so that switching between them does not
     * change the title's height.
     */
    private static final Font TITLE_EDITOR_FONT = new Font("Dialog", Font.PLAIN, 18);

    static final Color FOREGROUND = TypeUtilities.toColor("#454545");

    /**
     * Background fill painted around the snapshot image where the image does not cover the inner
     * area.
     */
    public static final Color LIGHT_GRAY = TypeUtilities.toColor("#E0E0E0");

    private final ReportingResourceWorkspace workspace;
    /**
     * Used to look up the project resource whose sub-path serves as the fallback title and as the
     * report path for the last-run RPC.
     */
    private final ResourcePath resourceId;
    /**
     * The resource being edited; title commits are written into this object, not into the one
     * passed to commitChanges.
     */
    private final ReportResource report;

    private final TitleEditor titleEditor;
    private final NextScheduledRunLabel nextRun;
    private final RunReportLabel lastRun;
    private final SnapshotComponent snapshot;
    /**
     * Kept in a field so that dispose can remove the same instance that the constructor
     * registered.
     */
    private final ProjectResourceListener resourceListener;

    public OverviewPanel(ReportingResourceWorkspace workspace, ResourcePath resourceId, ReportResource report) {
        super(new MigLayout("ins 30px 40px"));

        this.workspace = workspace;
        this.resourceId = resourceId;
        this.report = report;

        titleEditor = new TitleEditor();

        snapshot = new SnapshotComponent();
        nextRun = new NextScheduledRunLabel();
        lastRun = new RunReportLabel();

        add(titleEditor, "spanx 2, growx, wrap 40px");

        // Last run and next run sit side by side, top-aligned, each at least 175px wide, above the
        // snapshot section.
        add(lastRun, "ay 0%, wmin 175px, gapafter 40px");
        add(nextRun, "ay 0%, wmin 175px, wrap 40px");

        add(newHeaderLabel("reporting.Overview.Snapshot"), "wrap");
        add(snapshot, "spanx 2, growx");

        // Only modifications are handled, and they are not filtered by resource, so any modified
        // resource in the project triggers a title refresh.
        resourceListener = new ProjectResourceListener() {
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            }

            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                titleEditor.updateTitle();
            }

            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {

            }
        };
        workspace.getContext().getProject().addProjectResourceListener(resourceListener);
    }

    @Override
    public void commitChanges(ReportResource report) {
        // The report argument is ignored; commit queues the title write with invokeLater, so it is
        // not applied synchronously within this call.
        titleEditor.commit();
    }

    @Override
    public void onActivate() {
        // Both views are recomputed every time the tab becomes active; the last-run label is
        // refreshed only through updateLastRun.
        snapshot.updateSnapshot();
        nextRun.updateNextScheduled();
    }

    @Override
    public void onDeactivate() {
        // NOOP
    }

    @Override
    public void dispose() {
        workspace.getContext().getProject().removeProjectResourceListener(resourceListener);
    }

    /**
     * Called by the owner when a new run date is known; it overwrites and re-enables the label
     * even if it was showing the not-available placeholder.
     */
    public void updateLastRun(Date lastRunDate) {
        lastRun.updateLastRun(lastRunDate);
    }

    /**
     * Fetches the last scheduled run once, through a gateway RPC made during construction.
     */
    private class RunReportLabel extends JPanel {

        JLabel lastRunLabel;

        public RunReportLabel() {
            super(new MigLayout("ins 0"));

            JLabel headerLabel = newHeaderLabel("reporting.Overview.LastRun");
            add(headerLabel, "wrap");

            Project project = workspace.getContext().getProject();

            String projectName = project.getName();
            // If the resource is absent, null is passed to subPath.
            String reportPath = ResourceUtil
                    .subPath(project.getResource(resourceId)
                            .orElse(null));

            ReportRpc rpc = ModuleRPCFactory.create("com.garvozo.reporting", ReportRpc.class);
            Date lastRun = rpc.getLastScheduledRun(projectName, reportPath);

            if (lastRun != null) {
                // Uses the default locale's date-time format, the same format as the next-run
                // label.
                lastRunLabel = new JLabel(SimpleDateFormat.getDateTimeInstance().format(lastRun));
            } else {
                lastRunLabel = new JLabel(BundleUtil.i18n("reporting.Overview.NotAvailable"));
                // A disabled label renders greyed out, marking the placeholder; updateLastRun
                // re-enables it.
                lastRunLabel.setEnabled(false);
            }
            add(lastRunLabel);
        }

        public void updateLastRun(Date lastRunDate) {
            // Expects a non-null date: unlike the constructor, this path has no not-available
            // fallback.
            lastRunLabel.setText(SimpleDateFormat.getDateTimeInstance().format(lastRunDate));
            lastRunLabel.setEnabled(true);
        }
    }

    private JLabel newHeaderLabel(String key) {
        HeaderLabel headerLabel = HeaderLabel.forKey(key);
        headerLabel.setForeground(FOREGROUND);
        return headerLabel;
    }

    /**
     * Stacks a label and a text field in one FillingLayout with only one visible at a time:
     * pressing the label swaps in the field, and Enter or focus loss commits and swaps back.
     */
    private class TitleEditor extends JPanel {
        private final JLabel label;
        private final JTextField field;


        TitleEditor() {
            super(new FillingLayout());

            label = new AntialiasLabel(getDerivedTitle());
            label.setForeground(FOREGROUND);
            label.setFont(TITLE_EDITOR_FONT);
            label.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            label.setToolTipText(BundleUtil.i18n("reporting.Overview.TitleTooltip"));
            // A one-pixel empty border matches the field's one-pixel line border, so the text
            // stays in place when the two swap.
            label.setBorder(new EmptyBorder(1, 1, 1, 1));

            field = new JTextField();
            field.setFont(TITLE_EDITOR_FONT);
            field.setBorder(new LineBorder(Color.GRAY));

            add(label);
            add(field);
            field.setVisible(false);
            // Hidden at first, but its text is kept in step with the title so that a commit before
            // any edit writes back the current title.
            field.setText(getDerivedTitle());

            UpdateFinishedListener fieldListener = new UpdateFinishedListener();
            field.addFocusListener(fieldListener);
            field.addActionListener(fieldListener);

            SelectAllOnFocusListener.install(field);

            label.addMouseListener(new CommonMouseAdapter() {
                @Override
                protected void onPress(MouseEvent event, Point point, int modifiers) {
                    // Reloads the current title so that the field starts from the latest value
                    // rather than from text left by an earlier edit.
                    field.setText(getDerivedTitle());
                    label.setVisible(false);
                    field.setVisible(true);
                    // Focus is requested after the visibility change has been processed, so the
                    // field is showing when it asks for focus.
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
         * Runs on the event thread; the field is only overwritten while hidden, so a title change
         * elsewhere does not clobber text the user is typing.
         */
        private void updateTitle() {
            EventQueue.invokeLater(() -> {
                String title = getDerivedTitle();
                label.setText(title);
                if (!field.isVisible()) {
                    field.setText(title);
                }
            });
        }


        /**
         * Enter followed by the focus loss that comes with hiding the field can commit twice; the
         * second commit writes the same text again. A blank entry is stored as is, and the label
         * then shows the resource sub-path, for example "" becomes "Reports/Daily".
         */
        public void commit() {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    report.setTitle(field.getText());
                    label.setText(getDerivedTitle());
                    label.setVisible(true);
                    field.setVisible(false);
                }
            });
        }

        /**
         * One listener handles both completion gestures so that Enter and clicking away behave
         * identically.
         */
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

        /**
         * defaultIfBlank treats null, "" and whitespace-only titles alike, so each of them falls
         * back to the resource sub-path.
         */
        private String getDerivedTitle() {
            return StringUtils.defaultIfBlank(report.getTitle(),
                    ResourceUtil.subPath(workspace.getContext().getProject().getResource(resourceId).orElse(null)));
        }
    }

    private class NextScheduledRunLabel extends JPanel {

        private final JLabel nextDate;
        private final JLabel nextActions;
        private final JLabel nothing;

        private PredictorWorker predictorWorker = null;

        public NextScheduledRunLabel() {
            // hidemode 3 makes hidden labels take no space, so either the date and actions or the
            // nothing-scheduled text occupies the cell.
            super(new MigLayout("ins 0, hidemode 3"));

            this.nextDate = new JLabel();
            this.nextActions = new JLabel();
            this.nothing = new JLabel(BundleUtil.i18n("reporting.Overview.NothingScheduled"));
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

            // The embedded edition shows a license message in place of a prediction, and the
            // schedules are not evaluated.
            if (license != null && "embedded".equals(license.getLicenseDetail("edition"))) {
                this.nextDate.setText(BundleUtil.i18n("reporting.Overview.EmbeddedLicense"));
                nextDate.setVisible(true);
            } else if (schedules == null || schedules.isEmpty()) {
                hideNextDate();
            } else if (predictorWorker == null || predictorWorker.isDone()) {
                predictorWorker = new PredictorWorker(schedules);
                predictorWorker.execute();
            }
        }

        private record PredictorResult(Date date, ReportSchedule matchingSchedule) {
        }

        private class PredictorWorker extends SwingWorker<PredictorResult, Void> {
            private final List<ReportSchedule> schedules;

            public PredictorWorker(List<ReportSchedule> schedules) {
                this.schedules = schedules;
            }

            /**
             * Chooses the earliest next match among enabled schedules that have at least one
             * action, for example 09:00 over 10:00. Because after is strict, a tie keeps the
             * earlier schedule in the list. Predictor computes the next match from the current
             * time.
             */
            @Override
            protected PredictorResult doInBackground() {
                Date nextDate = null;
                ReportSchedule matchingSchedule = null;
                for (ReportSchedule schedule : schedules) {
                    if (!schedule.isEnabled() || schedule.getReportActionConfigs().isEmpty()) {
                        continue;
                    }
                    try {
                        Date d = new Predictor(schedule.getCron()).nextMatchingDate();
                        if (nextDate == null || nextDate.after(d)) {
                            nextDate = d;
                            matchingSchedule = schedule;
                        }
                    } catch (InvalidPatternException ignore) {
                        // Schedules with an invalid cron pattern are skipped
                    }
                }

                // Null signals that no schedule qualified, either because none is enabled with
                // actions or because every cron pattern was invalid.
                if (nextDate != null) {
                    return new PredictorResult(nextDate, matchingSchedule);
                } else {
                    return null;
                }
            }

            /**
             * done runs on the event thread, so the labels can be updated here directly.
             */
            @Override
            protected void done() {
                try {
                    PredictorResult result = get();
                    if (result == null) {
                        hideNextDate();
                        return;
                    }
                    showNextDate(result.date(), result.matchingSchedule());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared, then falls back to the
                    // nothing-scheduled view.
                    Thread.currentThread().interrupt();
                    hideNextDate();
                } catch (ExecutionException e) {
                    hideNextDate();
                }
            }
        }

        private void showNextDate(Date date, ReportSchedule schedule) {
            // Lists the winning schedule's action names, for example "Email, Save File".
            List<String> names = new ArrayList<>(schedule.getReportActionConfigs().size());
            for (AbstractReportActionConfig config : schedule.getReportActionConfigs()) {
                names.add(config.getName());
            }

            this.nextActions.setText(StringUtils.join(names, ", "));
            this.nextDate.setText(SimpleDateFormat.getDateTimeInstance().format(date));
            this.nextActions.setVisible(true);
            this.nextDate.setVisible(true);
            this.nothing.setVisible(false);
        }

        private void hideNextDate() {
            this.nothing.setVisible(true);
            this.nextDate.setVisible(false);
            this.nextActions.setVisible(false);
        }
    }

    private class SnapshotComponent extends JComponent {

        /**
         * Written by the snapshot updater callback and read in paintComponent.
         */
        BufferedImage image;

        public SnapshotComponent() {
            super();
            setBackground(Color.WHITE);

            setOpaque(true);
            setBorder(new LineBorder(Color.GRAY));
            setPreferredSize(new Dimension(250, 300));
        }

        private void updateSnapshot() {
            // The callback may arrive off the event thread, so only the image field is set there
            // and the repaint is queued on the event thread.
            ReportingResourceWorkspace.SnapshotUpdater updater = new ReportingResourceWorkspace.SnapshotUpdater(report.getSnapshot(), image -> {
                this.image = image;
                EventQueue.invokeLater(this::repaint);
            });

            updater.execute();
        }

        private Rectangle area = new Rectangle();

        /**
         * Fills the inner area light grey, then draws the image centred in each dimension where it
         * is smaller; otherwise it is anchored at 1. For example, an area 248 wide with an image
         * 200 wide gives offX = 24.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            Graphics2D g = (Graphics2D) graphics;
            area = SwingUtilities.calculateInnerArea(this, area);

            g.setColor(LIGHT_GRAY);
            g.fill(area);

            if (image != null) {
                int offX = 1;
                int offY = 1;

                if (image.getWidth() < area.width) {
                    offX = (area.width - image.getWidth()) / 2;
                }

                if (image.getHeight() < area.height) {
                    offY = (area.height - image.getHeight()) / 2;
                }

                // A white backing under the image makes transparent pixels show white instead of
                // the grey fill.
                g.setColor(Color.WHITE);
                g.fillRect(offX, offY, image.getWidth(), image.getHeight());
                g.drawImage(image, offX, offY, this);
            }
        }
    }
}
