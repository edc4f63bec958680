/*
 * Holds the state of a single report run: its project, report path, sample and scheduled flags, a
 * status that notifies listeners when set, the data gathered for the report and the error messages
 * collected along the way. Callers obtain one through builder(...) and build(); the constructor
 * resolves the project's default datasource, wires an expression parse context onto the execution
 * data map, and wraps the gateway context so script lookups resolve against this run's project.
 * Expressions run through that wrapped context, and ReportLoggerEx both logs and copies each
 * warning or error into the execution data. notifyFinished hands the finished context to the
 * status manager when one was supplied.
 */
package com.garvozo.reporting.gateway.api;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayContextDecorator;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.ReportExecutionStatus;
import com.garvozo.reporting.gateway.ReportStatusManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The report execution context provides information about a report execution
 * task and its current status.
 */
@SuppressWarnings("nls")
public final class ReportExecutionContext {

    /**
     * Property name used when setExecutionStatus fires; listeners added with
     * addStatusChangeListener receive the old and new status values.
     */
    public static final String STATUS_CHANGE_PROP = "execution_status_prop";

    private final GatewayContext context;
    private final String projectName;
    /**
     * Stays null when the project lookup throws ProjectNotFoundException.
     */
    private final String defaultDatabase;
    private final String reportPath;
    private final boolean sample;
    private final ReportLoggerEx log;
    private final ReportStatusManager statusManager;
    private final ReportExecutionData reportExecData;
    private final ELParserHarness parser;
    private final ExpressionParseContext parseContext;
    private final UUID uuid;
    private ReportExecutionStatus executionStatus;
    private final Date executionStarted;
    private Date executionCompleted;
    private boolean isScheduled;
    private boolean isAuditable;
    /**
     * Created on the first addActionFailure call and null until then.
     */
    private List<String> actionFailures;
    private final PropertyChangeSupport statusChangeSupport;
    private final GatewayContextDecorator wrappedContext;

    /**
     * Both flags default to false, while projectName and reportPath stay null unless set, because
     * build() does not check them.
     */
    public static class ReportExecutionContextBuilder {

        private final GatewayContext context;
        private final ReportStatusManager statusManager;
        private String projectName;
        private String reportPath;
        private boolean isSample;
        private boolean isScheduled;

        public ReportExecutionContextBuilder(GatewayContext context, ReportStatusManager statusManager) {
            isSample = false;
            isScheduled = false;
            this.context = context;
            this.statusManager = statusManager;
        }

        public ReportExecutionContextBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public ReportExecutionContextBuilder reportPath(String reportPath) {
            this.reportPath = reportPath;
            return this;
        }

        public ReportExecutionContextBuilder isSample(boolean isSample) {
            this.isSample = isSample;
            return this;
        }

        public ReportExecutionContextBuilder isScheduled(boolean isScheduled) {
            this.isScheduled = isScheduled;
            return this;
        }

        /**
         * Each call produces a new context with its own UUID, start time and empty execution data.
         */
        public ReportExecutionContext build() {
            return new ReportExecutionContext(this);
        }

    }

    /**
     * Construct a report execution context from the given builder. A status manager
     * can be supplied through the builder to persist report execution status.
     *
     * @param builder the builder holding the gateway context, project name, report path,
     *                sample and scheduled flags, and status manager
     */
    private ReportExecutionContext(ReportExecutionContextBuilder builder) {
        executionStatus = ReportExecutionStatus.initializing;
        executionStarted = new Date();
        isAuditable = true;
        statusChangeSupport = new PropertyChangeSupport(this);
        parser = new ELParserHarness();

        this.context = builder.context;
        this.projectName = builder.projectName;
        this.reportPath = builder.reportPath;
        this.sample = builder.isSample;
        this.isScheduled = builder.isScheduled;
        this.statusManager = builder.statusManager;
        this.reportExecData = new ReportExecutionData();
        // The logger is created before the project lookup so that the not-found error below is
        // recorded in the execution data as well as logged.
        this.log = new ReportLoggerEx(projectName, reportPath, reportExecData);

        ProjectManager projMgr = this.context.getProjectManager();
        String db;
        try {
            db = projMgr.getProjectProps(projectName).getDefaultDatasourceName();
        } catch (ProjectNotFoundException e) {
            this.log.error("Project not found, unable to set default datasource", e);
            db = null;
        }
        this.defaultDatabase = db;
        // The parse context reads the execution data map, so expressions can refer to values that
        // data sources have gathered into it.
        this.parseContext = new ReportDataExpressionParseContext(this.context, this.reportExecData.getData(),
                projectName);
        this.uuid = UUID.randomUUID();
        // Every call other than getScriptManager goes to the builder's context; that one resolves
        // through this context on each call, so it follows the run's project name.
        wrappedContext = new GatewayContextDecorator(builder.context) {
            @Override
            public ScriptManager getScriptManager() {
                return ReportExecutionContext.this.getScriptManager();
            }
        };
    }

    /**
     * Looked up on each call rather than cached.
     */
    public ScriptManager getScriptManager() {
        return context.getProjectManager().getProjectScriptManager(projectName);
    }

    public static ReportExecutionContextBuilder builder(GatewayContext context, ReportStatusManager statusManager) {
        return new ReportExecutionContextBuilder(context, statusManager);
    }

    public QualifiedValue executeExpression(String expression) throws Exception {
        return executeExpression(expression, parseContext);
    }

    /**
     * Connects to the wrapped context so scripts called from the expression use this project's
     * script manager. Connect happens outside the try, so a connect failure skips shutdown and
     * disconnect; the nested finally runs disconnect even if shutdown throws.
     */
    public QualifiedValue executeExpression(String expression, ExpressionParseContext parseContext) throws Exception {
        Expression expr = parser.parse(expression, parseContext);
        expr.connect(getContext(), null);
        try {
            expr.startup();
            return expr.execute();
        } finally {
            try {
                expr.shutdown();
            } finally {
                expr.disconnect();
            }
        }
    }

    public GatewayContext getContext() {
        return wrappedContext;
    }

    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    public String getReportPath() {
        return reportPath;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ReportExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * PropertyChangeSupport does not notify when the old and new values are equal and non-null, so
     * setting the same status twice fires once.
     */
    public void setExecutionStatus(ReportExecutionStatus executionStatus) {
        ReportExecutionStatus oldStatus = this.executionStatus;
        this.executionStatus = executionStatus;
        statusChangeSupport.firePropertyChange(STATUS_CHANGE_PROP, oldStatus, this.executionStatus);
    }

    public Date getExecutionStarted() {
        return executionStarted;
    }

    public Date getExecutionCompleted() {
        return executionCompleted;
    }

    public void setExecutionCompleted(Date executionCompleted) {
        this.executionCompleted = executionCompleted;
    }

    public boolean isSample() {
        return sample;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    public void setIsAuditable(boolean isAuditable) {
        this.isAuditable = isAuditable;
    }

    public boolean isAuditable() {
        return isAuditable;
    }

    public ReportExecutionData getExecutionData() {
        return reportExecData;
    }

    public ReportLoggerEx getLog() {
        return log;
    }

    /**
     * Does nothing without a status manager. Otherwise a canceling or canceled run becomes
     * canceled and any other status becomes finished; the field is assigned directly, so no status
     * change event fires for this transition.
     */
    public void notifyFinished() {
        if (statusManager != null) {
            if (isCanceled()) {
                this.executionStatus = ReportExecutionStatus.canceled;
            } else {
                this.executionStatus = ReportExecutionStatus.finished;
            }
            statusManager.finish(this);
        }
    }

    /**
     * True only for the finished status, which notifyFinished sets.
     */
    public boolean isFinishing() {
        return ReportExecutionStatus.finished == executionStatus;
    }

    /**
     * Counts both the in-progress canceling status and the final canceled status as canceled.
     */
    public boolean isCanceled() {
        return ReportExecutionStatus.canceling == executionStatus || ReportExecutionStatus.canceled == executionStatus;
    }

    public boolean isError() {
        return ReportExecutionStatus.error == executionStatus;
    }

    public void addStatusChangeListener(PropertyChangeListener listener) {
        statusChangeSupport.addPropertyChangeListener(listener);
    }

    public void removeStatusChangeListener(PropertyChangeListener listener) {
        statusChangeSupport.removePropertyChangeListener(listener);
    }

    public void addActionFailure(String failure) {
        if (actionFailures == null) {
            actionFailures = new ArrayList<>(1);
        }
        actionFailures.add(failure);
    }

    /**
     * Returns the stored list itself once failures exist, so changes by the caller reach this
     * context; before that, a new empty list is returned and not kept.
     */
    public List<String> getActionFailures() {
        return actionFailures == null ? new ArrayList<>(0) : actionFailures;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * A new id object is built from the project name and report path on each call.
     */
    public ProjectResourceId getResourceId() {
        return new ProjectResourceId(projectName, ReportResource.RESOURCE_TYPE, reportPath);
    }

    /**
     * Logs to the reporting.Data logger, passing an anonymous object with public projectName and
     * reportPath fields as the second constructor argument. Each error and warn override below
     * calls the parent method first and then appends a formatted line to the execution data's
     * error list.
     */
    public static class ReportLoggerEx extends LoggerEx {

        public ReportLoggerEx(String projName, String report, ReportExecutionData red) {
            super(Logger.getLogger(DATA_LOGGER), new Object() {
                public String projectName = projName;
                public String reportPath = report;
            });
            this.reportExecData = red;
        }

        @Override
        public void errorf(String message, Object[] args, Throwable t) {
            super.errorf(message, args, t);
            addExecutionError(createErrorString(message, Level.ERROR, t, args));
        }

        @Override
        public void errorf(String message, Object... args) {
            super.errorf(message, args);
            addExecutionError(createErrorString(message, Level.ERROR, null, args));
        }

        @Override
        public void error(String message, Throwable t) {
            super.error(message, t);
            addExecutionError(createErrorString(message, Level.ERROR, t));
        }

        @Override
        public void error(String message) {
            super.error(message);
            addExecutionError(createErrorString(message, Level.ERROR, null));
        }

        @Override
        public void warn(String message) {
            // Delegates to the two-argument form with a null throwable, so only one error entry is
            // added.
            warn(message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            super.warn(message, t);
            addExecutionError(createErrorString(message, Level.WARN, t));
        }

        @Override
        public void warnf(String message, Object... args) {
            super.warnf(message, args);
            addExecutionError(createErrorString(message, Level.WARN, null, args));
        }

        @Override
        public void warnf(String message, Object[] args, Throwable t) {
            super.warnf(message, args, t);
            addExecutionError(createErrorString(message, Level.WARN, t, args));
        }

        @SuppressWarnings("resource")
        protected String createErrorString(String message, Level level, Throwable t, Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append(level + ": ");
            if (args.length > 0) {
                // The Formatter writes straight into sb, so formatted text lands in the same
                // builder as the level prefix.
                try (Formatter formatter = new Formatter(sb)) {
                    if (args[args.length - 1] instanceof Throwable) {
                        if (args.length >= 2) {
                            formatter.format(message, Arrays.copyOfRange(args, 0, args.length - 1));
                        } else {
                            sb.append(message);
                        }
                        t = (Throwable)args[args.length - 1];
                    } else {
                        formatter.format(message, args);
                    }
                } catch (Exception e) {
                    // A bad format string or mismatched arguments is logged at debug level and
                    // does not stop the error line from being returned.
                    log.debug("Error in formatting error", e);
                }
            } else {
                sb.append(message);
            }
            if (t != null) {
                if (args.length >= 2) {
                    sb.append("-- ");
                }
                // Falls back to toString, which names the exception class, when the throwable has
                // no message.
                if (t.getMessage() == null) {
                    sb.append(t.toString());
                } else {
                    sb.append(t.getMessage());
                }
            }
            return sb.toString();
        }

        private void addExecutionError(String errorMsg) {
            this.reportExecData.addError(errorMsg);
        }

        /**
         * Set once by the constructor; every recorded warning and error goes into this object's
         * error list.
         */
        ReportExecutionData reportExecData;
        public static final String DATA_LOGGER = "reporting.Data"; //$NON-NLS-1$
    }
}
