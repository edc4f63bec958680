/*
 * Serves as the reporting module's gateway hook: it wires setup and startup, holds the data source
 * registry, and runs reports from start to finish. executeReport loads and deserializes the report
 * resource and gathers data through getReportData, which adds metadata, then parameter defaults,
 * then each configured data source. It then renders the template and hands the document to a
 * ReportProcessor, while an execution context from ReportStatusManager tracks status and
 * cancellation. A ReportingProjectLifecycle for each project keeps that project's
 * ReportScheduleRunner in projectCache, keeps scheduled-run status in step with resource changes,
 * starts or stops the shared cron scheduler, and recounts reports so the license limit can be
 * checked. The inner RPC class answers client calls by delegating to these methods and to
 * GatewayScriptingFunctions.
 */
package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.project.ProjectLifecycle;
import com.garvozo.ignition.gateway.project.ProjectLifecycleFactory;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.reporting.common.NotLicensedException;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctionsPyWrapper;
import com.garvozo.reporting.gateway.api.GatewayDataSourceRegistry;
import com.garvozo.reporting.gateway.api.ReportDataSource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.data.QueryReportDataSource;
import com.garvozo.reporting.gateway.data.ScriptReportDataSource;
import com.garvozo.reporting.gateway.data.StaticReportDataSource;
import com.garvozo.reporting.gateway.data.queries.AlarmJournalQuerySource;
import com.garvozo.reporting.gateway.data.queries.NamedQuerySource;
import com.garvozo.reporting.gateway.data.queries.PrepStmtQuerySource;
import com.garvozo.reporting.gateway.data.queries.SimpleSqlQuerySource;
import com.garvozo.reporting.gateway.data.queries.TagCalculationQuerySource;
import com.garvozo.reporting.gateway.data.queries.TagHistQuerySource;
import com.garvozo.reporting.gateway.perspective.ReportViewerModelDelegate;
import com.garvozo.reporting.gateway.scheduler.ReportScheduleRunner;
import com.garvozo.reporting.gateway.scheduler.ReportSchedulerTask;
import com.garvozo.reporting.gateway.scripting.GatewayScriptingFunctions;
import com.garvozo.reporting.gateway.web.ReportOverviewContributor;
import com.garvozo.reporting.gateway.web.ReportRoutes;
import com.garvozo.rm.base.ReportMill;
import com.garvozo.rm.shape.RMDocument;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.python.core.PyDictionary;
import org.slf4j.MDC;

public class ReportingGatewayHook extends AbstractGatewayModuleHook {

    /**
     * Filter used when executeReport loads a project, limited to the report resource type.
     */
    private static final ResourceFilter ONLY_REPORTS = new ResourceFilter(
        7,
        Collections.singletonList(ReportResource.RESOURCE_TYPE)
    );

    /**
     * One instance is returned for every client session and project by getRPCHandler, so it must
     * hold no per-caller state.
     */
    private final RPC rpc = new RPC();
    /**
     * Filled in startup; getReportData looks up each configured data source here by its id.
     */
    private final GatewayDataSourceRegistry registry = new GatewayDataSourceRegistry();
    /**
     * Maps project name to its schedule runner. Every access is synchronized on this map, because
     * lifecycle callbacks and getRunner can run on different threads.
     */
    private final Map<String, ReportScheduleRunner> projectCache = new HashMap<>();

    private GatewayContext context;
    private LoggerEx log = LogUtil.getLogger("reporting");

    private ReportStatusManager statusManager;

    /**
     * A single cron scheduler shared by every project's ReportScheduleRunner. The lifecycle
     * callbacks start it when scheduled reports exist and stop it when none remain.
     */
    private final Scheduler cronScheduler = new Scheduler() {
        public Object getGuid() {
            return "reporting";
        }
    };

    private LicenseState license;

    private ReportingProjectLifecycleFactory lifecycleFactory;

    private static final INamedTab REPORT_STATUS_PAGE;

    /**
     * Total report resources across all projects, recomputed by updateNumberOfReports after each
     * lifecycle event and compared against maxReports in getReportData.
     */
    private int numberOfReports;

    /**
     * Stays unlimited until notifyLicenseStateChanged sets it from the license.
     */
    private int maxReports = Integer.MAX_VALUE;


    /**
     * Looks the hook up through the module registry, so callers always get the instance the
     * gateway registered.
     */
    public static ReportingGatewayHook get(GatewayContext context) {
        return (ReportingGatewayHook) context.getModule("com.garvozo.reporting");
    }

    /**
     * Resolves the context through the Wicket Application bound to the current thread, so it works
     * only where Wicket has attached one.
     */
    public static ReportingGatewayHook get() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        return (ReportingGatewayHook) context.getModule("com.garvozo.reporting");
    }


    @Override
    public void setup(GatewayContext gatewayContext) {
        // Kept before the module check so the rest of setup and later callbacks can use the
        // context.
        context = gatewayContext;

        GatewayModule module = gatewayContext.getModuleManager().getModule("com.garvozo.reporting");
        // If the module manager does not hold this exact instance as the reporting hook, the JVM
        // exits with status 0 and setup never continues.
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        ReportMill.setLicense("REPORTMILL-LICENSE-KEY");
        BundleUtil.get().addBundle("reporting", ReportingGatewayHook.class.getClassLoader(), "reporting");

        // Only constructed here; project lifecycles do not begin until startup calls
        // lifecycleFactory.startup().
        lifecycleFactory = new ReportingProjectLifecycleFactory(gatewayContext.getProjectManager());

        statusManager = new ReportStatusManager(gatewayContext);

        ReportingModule.registerCustomShapes();

        // The initializer is unregistered in shutdown, so setup must run before shutdown.
        perspectiveComponentInitializer = new ReportingGwPerspectiveInit(context);
    }

    @Override
    public void startup(LicenseState licenseState) {
        // Runs first so maxReports reflects the license before any project lifecycle starts or any
        // report is counted.
        notifyLicenseStateChanged(licenseState);

        // Core data source types register first, then the query sources; getReportData later finds
        // each one by its id.
        registry.register(new StaticReportDataSource());
        registry.register(new ScriptReportDataSource());
        registry.register(new QueryReportDataSource());

        registry.register(new PrepStmtQuerySource());
        registry.register(new NamedQuerySource());
        registry.register(new SimpleSqlQuerySource());
        registry.register(new TagHistQuerySource());
        registry.register(new AlarmJournalQuerySource());
        registry.register(new TagCalculationQuerySource());

        // Project lifecycles start only after the registry is filled and the license limit is set.
        lifecycleFactory.startup();
    }

    @Override
    public void shutdown() {
        // Stops the Perspective integration before project lifecycles shut down, which lets each
        // lifecycle's onShutdown descheduling run.
        perspectiveComponentInitializer.unregister();
        lifecycleFactory.shutdown();
    }

    public GatewayContext getContext() {
        return context;
    }

    public GatewayDataSourceRegistry getRegistry() {
        return registry;
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        // The same RPC object serves every session; the project name arrives as an argument on
        // each call.
        return rpc;
    }
    
    @Nullable
    public <T> T executeReport(String projectName, String reportPath, Map<String, Object> overrideParams, ReportProcessor<T> reportProcessor) throws Exception {
        return executeReport(projectName, reportPath, overrideParams, reportProcessor, null);
    }

    @Override
    public void onMountedResourceRequest(String requestPath, HttpServletResponse response) {
        // The base handler serves the file first; the header is overwritten afterwards so
        // stylesheets are always sent as text/css.
        super.onMountedResourceRequest(requestPath, response);

        // sets header for all css requests
        if (requestPath.endsWith(".css")) {
            response.setHeader("Content-Type", "text/css");
        }
    }

    @Nullable
    public <T> T executeReport(String projectName, String reportPath, Map<String, Object> overrideParams, ReportProcessor<T> reportProcessor, Consumer<ReportRenderContext> contextSetup) throws Exception {
        
        // Marks the thread as a system "Reporting" task. The outer finally undoes this along with
        // the MDC keys so later work on the thread is not tagged.
        TPC.TPCUnset tpc = TPC.setSystem("Reporting");

        try {
            MDC.put("project-name", projectName);
            MDC.put("report-path", reportPath);

            ProjectManager manager = context.getProjectManager();

            // Only an existing, valid runtime project is used; a missing project raises
            // ProjectNotFoundException.
            Project project = ((RuntimeProject) manager.getProject(projectName, ONLY_REPORTS)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName)))
                    .validateOrThrow();

            if (!project.isEnabled()) { throw new IllegalArgumentException("Reports can not be run in disabled project: " + projectName); }

            ReportResource reportResource = getReportResource(project, reportPath);

            ReportExecutionContext reportExecutionContext = getStatusManager().getReportExecutionContext(projectName, reportPath, false);

            PageTemplate template = reportResource.getTemplate();
            // Defaults are taken from the resource's data configuration, and overrideParams
            // replace parameters of the same name; forSample is false so the license count is
            // enforced.
            ReportExecutionData reportData = getReportData(projectName, reportPath, reportResource.getDataConfig(), overrideParams, false, reportExecutionContext);

            // A null result without cancellation comes from the license check or a run that was
            // cancelled and then reset, and is recorded as an error so the check below ends the
            // run.
            if (reportData == null && !reportExecutionContext.isCanceled()) {
                reportExecutionContext.setExecutionStatus(ReportExecutionStatus.error);
            }

            // Error status can also come from getReportData itself when a data source failed or
            // was missing, even though data was returned, so such runs stop before rendering.
            if (reportExecutionContext.isCanceled() || reportExecutionContext.isError()) {
                reportExecutionContext.notifyFinished();
                return null;
            }

            reportExecutionContext.setExecutionStatus(ReportExecutionStatus.generating_report);

            // The render context uses the execution context's script manager; the caller's
            // contextSetup may adjust it before it is installed with ReportRenderContext.set ahead
            // of generation.
            ReportRenderContext renderContext = new ReportRenderContext(reportExecutionContext.getScriptManager());
            if(contextSetup != null) {
                contextSetup.accept(renderContext);
            }
            ReportRenderContext.set(renderContext);

            assert reportData != null;
            RMDocument report = template.getTemplate().generateReport(reportData.getData());

            watermarkIfTrial(report);

            // Cancellation is checked again after rendering because generateReport can take long
            // enough for a cancel to arrive.
            if (reportExecutionContext.isCanceled()) {
                reportExecutionContext.notifyFinished();

                return null;
            } else {
                try {
                    return reportProcessor.processReport(report, reportResource, reportExecutionContext);
                } catch (Exception e) {
                    reportExecutionContext.setExecutionStatus(ReportExecutionStatus.error);

                    throw e;
                } finally {
                    reportExecutionContext.notifyFinished();
                }
            }
        } finally {
            tpc.unset();
            MDC.remove("project-name");
            MDC.remove("report-path");
        }
    }

    /**
     * Finds the report resource by path in the loaded project and deserializes its XML data with a
     * fresh deserializer. An unknown path raises IllegalArgumentException.
     */
    private ReportResource getReportResource(Project project, String reportPath) throws Exception {

        Optional<ProjectResource> resource = project.getResource(new ResourcePath(ReportResource.RESOURCE_TYPE, reportPath));

        if (resource.isPresent()) {
            XMLDeserializer deserializer = context.createDeserializer();

            return (ReportResource) XMLDeserializer.deserialize(deserializer, resource.get().getData(), log.getLoggerSLF4J());
        } else {
            throw new IllegalArgumentException(String.format("Report path %s can not be found.", reportPath));
        }
    }

    /**
     * Adds a watermark to every page of the generated document when the registered hook reports
     * trial mode.
     */
    private void watermarkIfTrial(RMDocument report) {
        if (ReportingGatewayHook.get(context).isTrialMode()) {
            for (int page = 0; page < report.getPages().size(); page++) {
                ReportMill.addWatermark(report.getPage(page));
            }
        }
    }

    /**
     * Overload that passes no extra data-source configuration (newConfig is null).
     */
    public ReportExecutionData getReportData(String projectName, String reportPath,
                                                    @Nullable ReportDataConfiguration configuration,
                                                    Map<String, Object> overrideParams,
                                                    boolean forSample, ReportExecutionContext execContext) throws Exception {
        return getReportData(projectName, reportPath, configuration, overrideParams, null, forSample, execContext);
    }

    /**
     * Builds the data map for one run inside the context's ReportExecutionData. Order matters: the
     * "Report" metadata map goes in first, then overrideParams, then defaults for parameters not
     * overridden, and then each data source adds its output. Returns null only when the run is
     * cancelled. Data source failures set error status but still return the partial data.
     */
    public ReportExecutionData getReportData(String projectName, String reportPath,
                                                    @Nullable ReportDataConfiguration configuration,
                                                    Map<String, Object> overrideParams, Map<String, Object> newConfig,
                                                    boolean forSample, ReportExecutionContext execContext) throws Exception {

        LoggerEx logger = execContext.getLog();
        logger.debugf("Getting report data for %s in project %s", reportPath, projectName);

        if (execContext.isCanceled()) {
            return null;
        }

        // Sample runs skip the limit. The check is strict, so with maxReports 3 a count of 3
        // passes and a count of 4 throws NotLicensedException.
        if (!forSample && numberOfReports > maxReports) {
            execContext.setExecutionStatus(ReportExecutionStatus.error);

            String message = String.format("Too many reports defined (%d) for current license level (%d).", numberOfReports, maxReports);

            throw new NotLicensedException(message);
        }

        execContext.setExecutionStatus(ReportExecutionStatus.fetching_data);

        ReportExecutionData reportData = execContext.getExecutionData();

        Map<String, Object> metaMap = new HashMap<>();
        reportData.put("Report", metaMap);

        if (overrideParams != null) { reportData.putAll(overrideParams); }

        // StringUtils.split drops empty tokens, so "Sales/Monthly/" and "Sales/Monthly" both give
        // Name "Monthly".
        String[] splitPath = StringUtils.split(reportPath, "/");
        metaMap.put("Path", reportPath);
        metaMap.put("Name", splitPath[splitPath.length - 1]);

        metaMap.put("Timestamp", new Date());

        // Gateway is added only when system properties are available.
        if (context.getSystemProperties() != null) {
            metaMap.put("Gateway", context.getSystemProperties().getString(SystemPropertiesRecord.SystemName));
        }

        if (configuration != null && configuration.getParameters() != null) {
            for (ReportParameter param : configuration.getParameters()) {
                String name = param.getName();
                // Parameters with a blank name, and those the caller supplied in overrideParams,
                // are skipped, so overrides always win over default expressions.
                if (StringUtils.isNotBlank(name) && (overrideParams == null || !overrideParams.containsKey(name))) {
                    String expressionSource = param.getDefaultValue();
                    // Stays null unless the expression runs and its quality is good. A blank
                    // expression, bad quality or an exception each still put the name with a null
                    // value.
                    Object paramValue = null;

                    if (StringUtils.isBlank(expressionSource)) {
                        logger.warnf("Parameter \"%s\" missing default value expression.", name);
                    } else {
                        try {
                            QualifiedValue v = execContext.executeExpression(expressionSource);

                            if (v.getQuality().isGood()) {
                                paramValue = v.getValue();
                            } else {
                                logger.warnf("Default value expression for parameter \"%s\" returned poor quality: %s", name, v);
                            }
                        } catch (Exception e) {
                            logger.warnf("Error parsing default value expression for parameter \"%s\"", name, e);
                        }
                    }

                    reportData.put(name, paramValue);
                }
            }
        }

        // Data sources run in configured order, and entries with a blank id are ignored.
        if (configuration != null && configuration.getDatasources() != null) {
            for (DataSourceConfig cfg : configuration.getDatasources()) {
                String id = cfg.getDataSourceId();

                if (StringUtils.isNotBlank(id)) {
                    Optional<ReportDataSource> datasource = registry.findDataSource(id);

                    if (datasource.isPresent()) {
                        try {
                            // Cancellation is checked before each source, so a cancel stops before
                            // the next source and the method returns null.
                            if(!execContext.isCanceled()){
                                datasource.get().gatherData(execContext, cfg.getConfigObject(), newConfig);
                            } else {
                                // the report was cancelled while data was being gathered
                                logger.infof("Report %s was cancelled during data retrieval.", execContext.getReportPath());
                                return null;
                            }
                        } catch (Exception e) {
                            // A failing source sets error status but the loop goes on with the
                            // remaining sources; executeReport later sees the error and does not
                            // render.
                            execContext.setExecutionStatus(ReportExecutionStatus.error);
                            logger.errorf("Error gathering data for report", e);
                        }
                    } else {
                        execContext.setExecutionStatus(ReportExecutionStatus.error);
                        logger.errorf("Unable to find datasource with id=\"%s\".  Verify third party datasource is added to registry in gateway hook startup.", id);
                    }
                }

            }
        }

        // Runs after all sources have added their data, so every Dataset they put in is converted.
        wrapDatasets(reportData.getData());

        return reportData;
    }

    /**
     * Walks the map and nested maps recursively, replacing each Dataset value in place with a
     * ReportAccessibleDataset. Changing values through Map.Entry.setValue during iteration is
     * allowed because no keys are added or removed.
     */
    private void wrapDatasets(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();

            if (v instanceof Dataset) {
                ((Map.Entry) e).setValue(new ReportAccessibleDataset((Dataset) v));
            }

            if (v instanceof Map) {
                wrapDatasets((Map<?, ?>) v);
            }
        }
    }

    /**
     * Exposes the gateway report functions under the "system.report" script module, with hints
     * from a properties-file doc provider.
     */
    public void initializeScriptManager(ScriptManager manager) {
        manager.addScriptModule("system.report", new ReportScriptingFunctionsPyWrapper(new GatewayScriptingFunctions(context)), new PropertiesFileDocProvider());
    }

    public ReportStatusManager getStatusManager() {
        return statusManager;
    }

    /**
     * Returns null when the project has no lifecycle running; the lifecycle callbacks call it only
     * after onStartup has stored a runner.
     */
    @Nullable
    private ReportScheduleRunner getRunner(String projectName) {
        synchronized (projectCache) {
            return projectCache.get(projectName);
        }
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new ReportRoutes(context, routes).mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("reporting");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * Created once with the hook and returned for every status overview request.
     */
    private final OverviewContributor overviewContributor = new ReportOverviewContributor();
    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.of(overviewContributor);
    }


    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.singletonList(REPORT_STATUS_PAGE);
    }

    static {
        // The status tab's panel loads the reportstatus React bundle; the search terms let
        // status-page search find it.
        REPORT_STATUS_PAGE = new AbstractNamedTab("reports", "sys", "reporting.Status.ReportReactStatus.Title") {
            @Override
            public WebMarkupContainer getPanel(String id) {
                return new BasicReactPanel(id, "/res/reporting/js/reportstatus.js", "reportstatus");
            }

            @Override
            public Iterable<String> getSearchTerms() {
                return Arrays.asList("scheduled reports", "scheduled executions");
            }
        };
    }

    /**
     * Client-facing RPC and scripting entry points. Data and execution calls run as system
     * "Reporting" tasks, while the status queries read ReportStatusManager and scripting calls
     * delegate to a new GatewayScriptingFunctions each time.
     */
    public class RPC implements ReportRpc, ReportScriptingFunctions {

        /**
         * Gets a context for this one request, with forSample passed through so sample runs skip
         * the license limit. The finally always notifies the context as finished, even when
         * getReportData throws or returns null.
         */
        public ReportExecutionData getReportData(String projectName, String reportPath, ReportDataConfiguration configuration, Map<String, Object> overrideParams, Map<String, Object> newConfig, boolean forSample) throws Exception {
            TPC.TPCUnset tpc = TPC.setSystem("Reporting");

            ReportExecutionContext execContext = statusManager.getReportExecutionContext(projectName, reportPath, forSample);

            try {
                ReportExecutionData reportExecutionData = ReportingGatewayHook.this.getReportData(projectName, reportPath, configuration, overrideParams, newConfig, forSample, execContext);
                // Auditability is copied only when data was produced; a cancelled run returns null
                // and leaves it unchanged.
                if (reportExecutionData != null) {
                    execContext.setIsAuditable(reportExecutionData.isAuditable());
                }

                return reportExecutionData;
            } finally {
                execContext.notifyFinished();
                tpc.unset();
            }
        }

        /**
         * Runs a report immediately for a single distribution action. The resource and schedule
         * arrive as serialized XML bytes, each read with its own new deserializer, and
         * ReportSchedulerTask.runImmediate gives the returned list. MDC tags use callerPath as the
         * report path.
         */
        public List<String> execute(String projectName, byte[] reportResource, byte[] schedule, AbstractReportActionConfig action, String reportName, String callerPath) throws Exception {
            TPC.TPCUnset tpc = TPC.setSystem("Reporting");
            try {
                MDC.put("project-name", projectName);
                MDC.put("report-path", callerPath);

                XMLDeserializer deserializer = context.createDeserializer();
                ReportResource resource = (ReportResource) XMLDeserializer.deserialize(deserializer, reportResource, log.getLogger());

                deserializer = context.createDeserializer();
                ReportSchedule reportSchedule = (ReportSchedule) XMLDeserializer.deserialize(deserializer, schedule, log.getLogger());

                ReportSchedulerTask task = new ReportSchedulerTask(context, projectName, resource, reportSchedule, reportName, callerPath);

                log.tracef("About to execute report '%s' in project '%s'", reportName, projectName);
                return task.runImmediate(action);
            } finally {
                tpc.unset();
                MDC.remove("report-path");
                MDC.remove("project-name");
            }
        }

        public Date getLastRun(String projectName, String resourcePath) {
            return statusManager.getLastExecution(projectName, resourcePath);
        }

        public Date getLastScheduledRun(String projectName, String resourcePath) {
            return statusManager.getLastScheduledExecution(projectName, resourcePath);
        }

        public long getLastExecutionDuration(String projectName, String resourcePath) {
            return statusManager.getLastExecutionDuration(projectName, resourcePath);
        }

        public byte[] executeReport(String reportPath, String format, PyDictionary parameters, String projectName) throws Exception {
            GatewayScriptingFunctions scriptingFunctions = new GatewayScriptingFunctions(context);
            return scriptingFunctions.executeReport(reportPath, format, parameters, projectName);
        }

        public void executeAndDistribute(String reportPath, PyDictionary parameters, String projectName,
                String distributorName, PyDictionary settings) throws Exception {
            GatewayScriptingFunctions scriptingFunctions = new GatewayScriptingFunctions(context);
            scriptingFunctions.executeAndDistribute(reportPath, parameters, projectName, distributorName, settings);

        }

        /**
         * Defaults includePath to true.
         */
        public Dataset getReportNamesAsDataset(String projectName) throws Exception {
            return getReportNamesAsDataset(projectName, true);
        }

        public Dataset getReportNamesAsDataset(String projectName, boolean includePath) throws Exception {
            GatewayScriptingFunctions scriptingFunctions = new GatewayScriptingFunctions(context);
            return scriptingFunctions.getReportNamesAsDataset(projectName, includePath);
        }

        public List<String> getReportNamesAsList(String projectName) throws Exception {
            GatewayScriptingFunctions scriptingFunctions = new GatewayScriptingFunctions(context);
            return scriptingFunctions.getReportNamesAsList(projectName);
        }
    }

    /**
     * Also called from startup; recomputes maxReports each time the license changes.
     */
    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        license = licenseState;
        maxReports = getLimitedReportCount();
    }

    /**
     * With no license or no module license, the result is "", which getLimitedReportCount treats
     * as unlimited. Any "reports" detail forces "limited". Otherwise the "edition" detail is used,
     * and it falls back to "standard" when absent.
     */
    public String getLicenseEdition() {
        if (license == null || license.getModuleLicense() == null) {
            return "";
        }

        String edition = license.getModuleLicense().getLicenseDetail("edition");
        String reportCount = license.getModuleLicense().getLicenseDetail("reports");

        if (reportCount != null) {
            return "limited"; // if we've specified a number of reports, always return limited
        }

        return StringUtils.defaultString(edition, "standard");
    }

    /**
     * Unlimited unless the edition is "limited". In that case the "reports" detail gives the
     * limit: "5" gives 5, while a missing or non-numeric value such as "abc" keeps the default of
     * 1.
     */
    public int getLimitedReportCount() {
        int maxLimitedReports = Integer.MAX_VALUE;

        if ("limited".equals(getLicenseEdition())) {
            maxLimitedReports = 1;

            if (license != null && license.getModuleLicense() != null) {
                String str = license.getModuleLicense().getLicenseDetail("reports");
                if (str != null) {
                    maxLimitedReports = NumberUtils.toInt(str, maxLimitedReports);
                }
            }
        }

        return maxLimitedReports;
    }

    public LicenseState getLicenseState() { return license; }

    public boolean isTrialMode() {
        return license.getLicenseMode() == LicenseMode.Trial;
    }

    /**
     * False when there is no license. Expired means trial mode and the license reporting expiry.
     */
    public boolean isTrialExpired() {
        return (license != null) && (license.getLicenseMode() == LicenseMode.Trial) && license.isTrialExpired();
    }

    /*
     * ProjectLifecycle Classes
     */
    private class ReportingProjectLifecycleFactory extends ProjectLifecycleFactory<ReportingProjectLifecycle> {

        ReportingProjectLifecycleFactory(ProjectManager manager) {
            super(manager);
        }

        @Override
        public ReportingProjectLifecycle createProjectLifecycle(RuntimeProject project) {
            return new ReportingProjectLifecycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            // Lifecycle events are delivered only for report resources.
            return new ResourceFilter(1, Collections.singletonList(ReportResource.RESOURCE_TYPE));
        }
    }

    private class ReportingProjectLifecycle extends ProjectLifecycle {
        ReportingProjectLifecycle(RuntimeProject project) {
            super(project);
        }

        /**
         * Creates and starts this project's runner under the cache lock so getRunner never sees a
         * runner that has not been started. It then records scheduled runs for each report,
         * recounts reports and starts the shared cron scheduler if it is not already running.
         */
        @Override
        protected void onStartup(List<ProjectResource> resources) {
            String projectName = getProject().getName();
            log.tracef("Starting up reporting lifecycle for project %s", projectName);
            ReportScheduleRunner scheduleRunner = new ReportScheduleRunner(context, projectName, cronScheduler);
            log.debugf("Loading schedules for project %s", projectName);

            synchronized (projectCache) {
                scheduleRunner.startup();
                projectCache.put(projectName, scheduleRunner);
            }
            for(ProjectResource projectResource : resources) {
                statusManager.setScheduledRuns(projectResource);
            }
            updateNumberOfReports();

            if (!cronScheduler.isStarted()) {
                cronScheduler.start();
            }
        }

        /**
         * Stops the runner and clears its runs before the emptiness check, so the cron scheduler
         * stops once no project has scheduled reports left.
         */
        @Override
        protected void onShutdown(List<ProjectResourceId> list) {
            log.tracef("Shutting down reporting lifecycle for project %s", getProject().getName());
            stopProject(getProject().getName());
            updateNumberOfReports();
            if (getStatusManager().isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
        }

        /**
         * Each new resource gets its scheduled runs recorded and is passed to the project's
         * runner; the cron scheduler starts if any schedules now exist.
         */
        @Override
        protected void onResourcesCreated(List<ProjectResource> list) {
            log.tracef("%d resources created for project %s", list.size(), getProject().getName());
            ReportScheduleRunner runner = getRunner(getProject().getName());
            for (ProjectResource projRes : list) {
                getStatusManager().setScheduledRuns(projRes);
                runner.update(projRes);
            }
            updateNumberOfReports();
            if (!getStatusManager().isScheduledReportsEmpty() && !cronScheduler.isStarted()) {
                cronScheduler.start();
            }
        }

        /**
         * Old scheduled runs are removed before being set again so schedules dropped in the edit
         * do not linger. Cron is then started or stopped to match whether any schedules remain. A
         * ReportUpdatedEvent is posted on the gateway event bus for each modified resource.
         */
        @Override
        protected void onResourcesModified(List<ProjectResource> list) {
            log.tracef("%d resources modified for project %s", list.size(), getProject().getName());
            ReportScheduleRunner runner = getRunner(getProject().getName());
            for (ProjectResource projRes : list) {
                getStatusManager().removeScheduledRuns(projRes.getResourceId());
                getStatusManager().setScheduledRuns(projRes);
                runner.update(projRes);
            }
            updateNumberOfReports();
            if (!getStatusManager().isScheduledReportsEmpty() && !cronScheduler.isStarted()) {
                cronScheduler.start();
            } else if (getStatusManager().isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
            list.forEach(projRes -> context.getEventBus().post(new ReportViewerModelDelegate.ReportUpdatedEvent(projRes.getResourceId())));
        }

        /**
         * Clears status and deschedules each deleted resource, then stops cron if nothing
         * scheduled remains anywhere.
         */
        @Override
        protected void onResourcesDeleted(List<ProjectResourceId> list) {
            log.tracef("%d resources deleted for project %s", list.size(), getProject().getName());
            ReportScheduleRunner runner = getRunner(getProject().getName());
            for (ProjectResourceId resId : list) {
                getStatusManager().removeScheduledRuns(resId);
                runner.deschedule(resId);
            }
            updateNumberOfReports();
            if (getStatusManager().isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
        }

        /**
         * Removing the runner and shutting it down under the lock keeps other threads from
         * fetching a runner that is being shut down.
         */
        private void stopProject(String projectName) {
            getStatusManager().removeScheduledRuns(projectName);

            synchronized (projectCache) {
                ReportScheduleRunner runner = projectCache.remove(projectName);
                runner.shutdown();
            }
        }

        /**
         * Recounts report resources across all projects, not just this one. Projects that fail to
         * load or validate are skipped silently, so they add nothing to the count.
         */
        private void updateNumberOfReports() {
            if (context != null) {
                int count = 0;
                ProjectManager projectManager = context.getProjectManager();
                List<String> projectNames = projectManager.getProjectNames();
                for (String projectName : projectNames) {
                    try {
                        RuntimeProject proj = ((RuntimeProject) projectManager
                                .getProject(projectName, 7)
                                .orElseThrow(() -> new ProjectNotFoundException(projectName)))
                                .validateOrThrow();

                        if(proj != null) {
                            List<ProjectResource> reports = proj.getResourcesOfType(ReportResource.RESOURCE_TYPE);
                            count += reports.size();
                        }
                    } catch (Exception e){}
                }
                numberOfReports = count;
            }
        }
    }

    /**
     * Assigned in setup and unregistered in shutdown.
     */
    private ReportingGwPerspectiveInit perspectiveComponentInitializer;
}
