/*
 * Integrates reporting into the gateway and runs reports on demand or on schedule. setup registers
 * the Reports navigation and status entity and creates the status manager and the per-project
 * lifecycle factory; it must run before startup, which applies the license limit, registers every
 * built-in data source and starts the lifecycles. Each project lifecycle caches that project's
 * report resources, keeps their schedules in the status manager and a per-project
 * ReportScheduleRunner, and starts or stops one cron scheduler shared by all projects.
 * executeReport loads and deserializes a report resource, gathers its data through getReportData,
 * generates an RMDocument, watermarks it in trial mode and hands it to a caller-supplied
 * ReportProcessor. The execution context's status and notifyFinished call record each run's
 * outcome.
 */
package com.garvozo.reporting.gateway;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.reporting.common.NotLicensedException;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.SystemProps;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctionsPyWrapper;
import com.garvozo.reporting.gateway.actions.ReportingTagReferenceLocation;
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
import com.garvozo.reporting.gateway.rpc.ReportRpcImpl;
import com.garvozo.reporting.gateway.rpc.ReportScriptingFunctionsImpl;
import com.garvozo.reporting.gateway.scheduler.ReportScheduleRunner;
import com.garvozo.reporting.gateway.scripting.GatewayScriptingFunctions;
import com.garvozo.reporting.gateway.web.ReportOverviewContributor;
import com.garvozo.reporting.gateway.web.ReportRoutes;
import com.garvozo.reporting.gateway.web.api.v1.ApiRoutes;
import com.garvozo.rm.base.ReportMill;
import com.garvozo.rm.shape.RMDocument;

import it.sauronsoftware.cron4j.Scheduler;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.MDC;

/**
 * The gateway hook manages reporting project resources in the gateway.  It is
 * responsible for keeping them updated whenever a project is changed.  <p>
 *
 * In addition, it provides for scheduling reports and handles all report
 * execution.
 */
public class ReportingGatewayHook extends AbstractGatewayModuleHook {

    /**
     * Restricts the project lookup in executeReport to report resources, so the project returned
     * there exposes report paths only.
     */
    private static final ResourceFilter ONLY_REPORTS = new ResourceFilter(
        7,
        Collections.singletonList(ReportResource.RESOURCE_TYPE)
    );

    /**
     * Starts empty and is filled in startup; getReportData finds sources here by the id stored in
     * each DataSourceConfig, so an id that was never registered fails that source with an error
     * status.
     */
    private final GatewayDataSourceRegistry registry = new GatewayDataSourceRegistry();
    private final Map<String, ReportScheduleRunner> projectCache = new HashMap<>();
    private final LoggerEx log = LogUtil.getLogger("reporting");

    private GatewayContext context;
    private ReportStatusManager statusManager;
    /**
     * A single scheduler shared by every project's ReportScheduleRunner; the lifecycles start it
     * when schedules appear and stop it when the status manager reports none left.
     */
    private final Scheduler cronScheduler = new Scheduler() {
        // need to have a tag to identify tasks
        @Override
        public Object getGuid() { return "reporting"; }
    };
    private LicenseState license;
    private ReportingProjectLifecycleFactory lifecycleFactory;
    /**
     * Unbounded until notifyLicenseStateChanged replaces it with getLimitedReportCount;
     * getReportData compares the total report count against it.
     */
    private int maxReports = Integer.MAX_VALUE;
    private ReportingGwPerspectiveInit perspectiveComponentInitializer;

    /**
     * Looks the hook up through the gateway context by the reporting module id and casts it, so
     * the cast throws ClassCastException if that id maps to a hook of another type.
     */
    public static ReportingGatewayHook get(GatewayContext context) {
        return (ReportingGatewayHook) context.getModule("com.garvozo.reporting");
    }

    @Override
    public void setup(GatewayContext context) {
        // On the Edge platform the warning is logged and setup aborts by throwing, before context
        // or any other field is assigned.
        if (PlatformEdition.isEdge()) {
            String moduleName = "Reporting";
            String warningMessage = PlatformEdition.get()
                .getWarningMessageTemplate()
                .formatted(moduleName);

            log.warn(warningMessage);

            throw new IllegalStateException(warningMessage);
        }

        // Stored first because the status entity, the lifecycles and the deserializer all read
        // this context later.
        this.context = context;

        GatewayModule module = context.getModuleManager()
            .getModule("com.garvozo.reporting");

        if (module == null || module.getHook() != this) {
            // terminate if this hook is not the registered reporting module's hook
            System.exit(0);
        }

        // Register the Reports category in the services navigation
        SystemJsModule jsModule = new SystemJsModule(
            "com.garvozo.reporting",
            "/res/reporting/js/web-ui/reporting.js"
        );
        // Adds a Reports category under Services, mounted at /services/reports from the module's
        // JavaScript bundle and visible to users holding read permission.
        context.getWebResourceManager().getNavigationModel().getServices().addCategory(
            "reports",
            cat -> cat.label("Reports")
                .mount("/services/reports", "Reports", jsModule)
                .requiredPermission(PermissionType.READ)
                .position(30)
        );

        // Set the license on ReportMill.
        ReportMill.setLicense("REPORTMILL_LICENSE_KEY");

        // global bundle
        BundleUtil.get().addBundle("reporting", ReportingGatewayHook.class.getClassLoader(), "reporting");

        // The lifecycle factory watches this manager's projects; it is built here but only started
        // in startup.
        ProjectManager projectManager = context.getProjectManager();

        // We manage the runtime state of all Reporting resources in all their
        // projects; this factory helps.
        lifecycleFactory = new ReportingProjectLifecycleFactory(projectManager);

        // Created before any lifecycle starts, because every lifecycle callback records or clears
        // scheduled runs through this manager.
        statusManager = new ReportStatusManager(context);

        ReportingModule.registerCustomShapes();

        perspectiveComponentInitializer = new ReportingGwPerspectiveInit(context);

        // Adds a Reports child under the status entity whose two gauges and child list call the
        // lifecycle factory each time they are read, so they always reflect the current projects
        // without caching.
        context.getEntityManager()
            .getStatusEntity()
            .addChild(
                "Reports",
                entityBuilder -> entityBuilder
                    .description("Report execution status")
                    .iconUrl("/res/reporting/images/reports.png")
                    .navigation(
                        "Services",
                        nav -> nav
                            .includeInSectionOverview()
                            .navAction("view", "/app/services/reports")
                    )
                    .diagnostics(
                        b -> b
                            .metric(
                                "upcomingScheduledReports",
                                () -> MetricBuilder.newBuilder()
                                    .description("Upcoming Scheduled")
                                    .units("reports")
                                    .buildGauge(lifecycleFactory::getUpcomingScheduledReportCount)
                            )
                            .metric(
                                "currentlyExecutingReports",
                                () -> MetricBuilder.newBuilder()
                                    .description("Currently Executing")
                                    .units("reports")
                                    .buildGauge(lifecycleFactory::getCurrentlyExecutingReportCount)
                            )
                    )
                    .children(
                        lifecycleFactory::getReportCount,
                        lifecycleFactory::getReportEntities
                    )
            );
    }

    /**
     * Runs after setup, which has already created lifecycleFactory and statusManager.
     */
    @Override
    public void startup(LicenseState licenseState) {
        // Applying the license first sets maxReports before any lifecycle can start a scheduled
        // report.
        notifyLicenseStateChanged(licenseState);

        // Each source is registered under its own id; a report whose data config names an id
        // missing from this list gets an error status during getReportData.
        registry.register(new StaticReportDataSource());
        registry.register(new ScriptReportDataSource());
        registry.register(new QueryReportDataSource());
        registry.register(new PrepStmtQuerySource());
        registry.register(new NamedQuerySource());
        registry.register(new SimpleSqlQuerySource());
        registry.register(new TagHistQuerySource());
        registry.register(new AlarmJournalQuerySource());
        registry.register(new TagCalculationQuerySource());

        // Registering every data source before this call puts them in place by the time project
        // lifecycles start.
        lifecycleFactory.startup();

        // make SystemProps available at runtime
        SystemPropsRegistry.add(SystemProps.get());
    }

    /**
     * The shared cron scheduler is never stopped here; only the lifecycle callbacks stop it, when
     * the status manager reports no scheduled runs.
     */
    @Override
    public void shutdown() {
        perspectiveComponentInitializer.unregister();
        lifecycleFactory.shutdown();
    }

    public GatewayContext getContext() {
        return context;
    }

    public GatewayDataSourceRegistry getRegistry() {
        return registry;
    }

    /**
     * Always reports compatibility, whatever the license or edition.
     */
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Executes a report in the calling thread, producing a {@link RMDocument}
     * that is handed to
     * {@link ReportProcessor#processReport(RMDocument, ReportResource, ReportExecutionContext)}.
     *
     * @param projectName The name of the project in which the report is located.
     * @param reportPath  The path to the report.
     * @param parameters  Any report parameters to pass in.
     * @param onFinish    A function for processing the output document.
     * @return the value returned from the callback.
     */
    @Nullable
    public <T> T executeReport(
        String projectName,
        String reportPath,
        Map<String, Object> parameters,
        ReportProcessor<T> onFinish
    ) throws Exception {
        // Same as the five-argument form with no context setup callback, so the render context
        // keeps its defaults.
        return executeReport(projectName, reportPath, parameters, onFinish, null);
    }

    /**
     * Lets the base class serve the mounted file, then sets the CSS content type on any path
     * ending in .css.
     */
    @Override
    public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
        super.onMountedResourceRequest(resourcePath, response);
        if (resourcePath.endsWith(".css")) {
            response.setHeader("Content-Type", "text/css");
        }
    }

    /**
     * Executes a report in the calling thread, producing a {@link RMDocument}
     * that is handed to
     * {@link ReportProcessor#processReport(RMDocument, ReportResource, ReportExecutionContext)}.
     *
     * @param projectName  The name of the project in which the report is located.
     * @param reportPath   The path to the report.
     * @param parameters   Any report parameters to pass in.
     * @param onFinish     A function for processing the output document.
     * @param contextSetup An additional callback function that will be ran in
     *                     the calling thread and before the document is
     *                     generated.  Used to set changes to the
     *                     {@link ReportRenderContext}.
     * @return the value returned from {@code onFinish}
     */
    @Nullable
    public <T> T executeReport(
        String projectName,
        String reportPath,
        Map<String, Object> parameters,
        ReportProcessor<T> onFinish,
        Consumer<ReportRenderContext> contextSetup
    ) throws Exception {
        // The returned handle is undone in the outer finally, so the thread-level setting applies
        // only while this report runs.
        TPC.TPCUnset tpc = TPC.setSystem("Reporting");

        try {
            // These diagnostic context keys tag every log line written during the run and are
            // removed in the outer finally so they do not leak into later work on the thread.
            MDC.put("project-name", projectName);
            MDC.put("report-path", reportPath);

            // find the project
            ResourceCollection project = context
                .getProjectManager()
                .find(projectName, ONLY_REPORTS)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                .validateOrThrow();

            // A project that exists but is disabled is rejected before any execution context is
            // created, so nothing is recorded as running.
            if (!project.isEnabled()) {
                throw new IllegalArgumentException("Reports can not be run in disabled project: " + projectName);
            }

            // Throws IllegalArgumentException if the path is missing, is a folder, has no bytes or
            // does not deserialize.
            ReportResource reportResource = getReportResource(project, reportPath);

            ReportExecutionContext reportExecutionContext = getStatusManager().getReportExecutionContext(
                projectName, reportPath, false
            );

            // An exception before the report reaches onFinish ends the execution as an error, so the
            // run is not left listed as current.
            RMDocument report;
            // Every early return inside this block calls notifyFinished itself; the catch below
            // does the same for exceptions, so no path leaves the run listed as current.
            try {
                PageTemplate template = reportResource.getTemplate();
                ReportExecutionData reportData = getReportData(
                    projectName, reportPath, reportResource.getDataConfig(), parameters, false, reportExecutionContext
                );

                // if null returned and we weren't canceled, we have an error
                if (reportData == null && !reportExecutionContext.isCanceled()) {
                    // A null result from getReportData that is not a cancellation, for example
                    // from a data source, is turned into an error here.
                    reportExecutionContext.setExecutionStatus(ReportExecutionStatus.error);
                }

                // Also catches errors that getReportData set without returning null: a data source
                // that throws sets error but still returns data, so the report stops here and
                // returns null instead of rendering partial data.
                if (reportExecutionContext.isCanceled() || reportExecutionContext.isError()) {
                    reportExecutionContext.notifyFinished();
                    return null;
                }

                // Status moves from fetching_data to generating_report only after the data step
                // succeeded.
                reportExecutionContext.setExecutionStatus(ReportExecutionStatus.generating_report);

                // The caller's setup runs before the context is installed, so its changes are
                // already in place when generateReport reads the context.
                ReportRenderContext renderContext = new ReportRenderContext(reportExecutionContext.getScriptManager());
                if (contextSetup != null) {
                    contextSetup.accept(renderContext);
                }
                ReportRenderContext.set(renderContext);

                // Every path with null data has returned by now: null data means either
                // cancellation or the error status set above.
                assert reportData != null;
                // Generation uses the data map that wrapDatasets has already processed, so
                // templates see ReportAccessibleDataset wrappers instead of raw Dataset values.
                report = template.getTemplate().generateReport(reportData.getData());
                watermarkIfTrial(report);

                // A cancel that arrives during generation discards the document instead of passing
                // it to onFinish.
                if (reportExecutionContext.isCanceled()) {
                    reportExecutionContext.notifyFinished();
                    return null;
                }
            } catch (Exception e) {
                // Marks and finishes the run before rethrowing, so the caller still receives the
                // original exception.
                reportExecutionContext.setExecutionStatus(ReportExecutionStatus.error);
                reportExecutionContext.notifyFinished();
                throw e;
            }

            try {
                // Whatever onFinish returns is the method's result; the finally calls
                // notifyFinished exactly once whether processing succeeds or throws.
                return onFinish.processReport(report, reportResource, reportExecutionContext);
            } catch (Exception e) {
                reportExecutionContext.setExecutionStatus(ReportExecutionStatus.error);
                throw e;
            } finally {
                reportExecutionContext.notifyFinished();
            }
        } finally {
            // Runs on every path, including the early returns and rethrows of the inner blocks.
            tpc.unset();
            MDC.remove("project-name");
            MDC.remove("report-path");
        }
    }

    /**
     * Resolves the report type path in the project, skipping folders and resources whose data is
     * absent or has no bytes; a missing resource and a null deserialization result raise the same
     * IllegalArgumentException.
     */
    private ReportResource getReportResource(ResourceCollection project, String reportPath) throws Exception {
        ImmutableBytes data = project.getResource(new ResourcePath(ReportResource.RESOURCE_TYPE, reportPath))
            .filter(it -> !it.isFolder())
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .orElse(null);

        if (data != null) {
            // A fresh deserializer comes from the gateway context on each call; the bytes are
            // deserialized and cast to ReportResource.
            XMLDeserializer deserializer = context.createDeserializer();
            ReportResource reportResource =
                (ReportResource) XMLDeserializer.deserialize(deserializer, data.getBytes(), log.getLoggerSLF4J());

            if (reportResource == null) {
                throw new IllegalArgumentException(String.format("Report path %s can not be found.", reportPath));
            }
            return reportResource;
        } else {
            throw new IllegalArgumentException(String.format("Report path %s can not be found.", reportPath));
        }
    }

    // add watermark to every page when running in trial mode
    private void watermarkIfTrial(RMDocument report) {
        // Reads trial mode through the static lookup of the registered hook and watermarks each
        // page index from 0 to the page count minus one.
        if (get(context).isTrialMode()) {
            for (int page = 0; page < report.getPages().size(); page++) {
                ReportMill.addWatermark(report.getPage(page));
            }
        }
    }

    /**
     * Delegates with null extraConfigs, so data sources receive no additional configuration.
     */
    public ReportExecutionData getReportData(
        String projectName,
        String reportPath,
        ReportDataConfiguration dataConfig,
        @Nullable Map<String, Object> parameters,
        boolean sampleData,
        ReportExecutionContext execContext
    ) throws Exception {
        return getReportData(projectName, reportPath, dataConfig, parameters, null, sampleData, execContext);
    }

    /**
     * Gets the data for the specified {@link ReportDataConfiguration}. This method is expected to
     * be called during the execution of a report. However, the data returned by this method can
     * be used by any module that needs this data (i.e. viewing in the Report Preview).
     *
     * @param projectName   The project name for the report execution.
     * @param reportPath    The report path for the report execution.
     * @param dataConfig    The data configuration for the report.
     * @param parameters    The map of parameters for the report, typically provided by
     *                      the caller of {@link ReportingGatewayHook#executeReport(String, String, Map, ReportProcessor)}.
     * @param extraConfigs  Additional configuration passed to each data source.
     * @param sampleData    True if sample data should be used for supported data sources.
     * @param execContext   The report execution context.
     * @return The ReportExecutionData object containing the report data from all data sources,
     * keyed off of the variable name assigned to the data source configuration.
     */
    public ReportExecutionData getReportData(
        String projectName,
        String reportPath,
        ReportDataConfiguration dataConfig,
        @Nullable Map<String, Object> parameters,
        @Nullable Map<String, Object> extraConfigs,
        boolean sampleData,
        ReportExecutionContext execContext
    ) throws Exception {

        // The execution context's logger is used throughout so messages belong to this report run.
        LoggerEx logger = execContext.getLog();

        logger.debugf("Getting report data for %s in project %s", reportPath, projectName);
        // Returning null while canceled is how callers tell cancellation apart from error:
        // executeReport only treats null as an error when the context is not canceled.
        if (execContext.isCanceled()) {
            return null;
        }

        // The count covers every report in every started project. Example: maxReports 1 with two
        // reports anywhere sets error and throws NotLicensedException, which executeReport's catch
        // records and rethrows; sample-data requests skip this check.
        int numberOfReports = lifecycleFactory.getReportCount();
        if (!sampleData && numberOfReports > maxReports) {
            execContext.setExecutionStatus(ReportExecutionStatus.error);
            String message = String.format(
                "Too many reports defined (%d) for current license level (%d).",
                numberOfReports,
                maxReports
            );
            throw new NotLicensedException(message);
        }

        // get data
        execContext.setExecutionStatus(ReportExecutionStatus.fetching_data);

        // Get the report execution data container.
        ReportExecutionData reportData = execContext.getExecutionData();

        // Add report metadata to the report execution data.
        Map<String, Object> metaMap = new HashMap<>();
        // The metadata map is stored before it is filled; later puts into metaMap still show up
        // because the same map instance is stored.
        reportData.put("Report", metaMap);
        if (parameters != null) {
            // Caller parameters are copied before defaults are evaluated, so the loop below can
            // skip any name the caller supplied.
            reportData.putAll(parameters);
        }

        // StringUtils.split drops empty tokens, so both "Sales/Daily" and "Sales/Daily/" give Name
        // "Daily"; an empty path gives an empty array, and indexing it throws.
        String[] splitPath = StringUtils.split(reportPath, "/");
        metaMap.put("Path", reportPath);
        metaMap.put("Name", splitPath[splitPath.length - 1]);
        metaMap.put("Timestamp", new Date());
        metaMap.put("Gateway", context.getSystemPropertiesManager().getSystemName());

        // Only non-blank parameter names the caller did not supply get a default; the name is
        // always stored, with null when the expression is blank, returns a value whose quality is
        // not good, or throws.
        if (dataConfig != null && dataConfig.getParameters() != null) {
            for (ReportParameter parameter : dataConfig.getParameters()) {
                String name = parameter.getName();

                if (StringUtils.isNotBlank(name) && (parameters == null || !parameters.containsKey(name))) {
                    String expressionSource = parameter.getDefaultValue();
                    Object paramValue = null;

                    if (StringUtils.isBlank(expressionSource)) {
                        logger.warnf("Parameter \"%s\" missing default value expression.", name);
                    } else {
                        try {
                            // Installs a system security context tagged with this report
                            // parameter's location, so tag references made while evaluating the
                            // expression are attributed to it; the finally removes it so the next
                            // expression or unrelated work on the thread does not inherit it.
                            SecurityContext.THREAD_LOCAL.set(
                                SecurityContext.systemContext().addTagReferencePath(
                                    new ReportingTagReferenceLocation(projectName, reportPath, "parameter", name)
                                )
                            );
                            QualifiedValue value = execContext.executeExpression(expressionSource);

                            // Only a good-quality result is kept; otherwise paramValue stays null
                            // and a warning is logged.
                            if (value.getQuality().isGood()) {
                                paramValue = value.getValue();
                            } else {
                                logger.warnf("Default value expression for parameter \"%s\" returned poor quality: %s",
                                    name, value);
                            }
                        } catch (Exception e) {
                            logger.warnf("Error parsing default value expression for parameter \"%s\"", name, e);
                        } finally {
                            SecurityContext.THREAD_LOCAL.remove();
                        }
                    }
                    reportData.put(name, paramValue);
                }
            }
        }

        // Sources run in configuration order, each adding its data to the shared execution data;
        // entries with a blank id are skipped without any status change.
        if (dataConfig != null && dataConfig.getDatasources() != null) {
            // execute data source configs and load up the report data
            for (DataSourceConfig cfg : dataConfig.getDatasources()) {
                String id = cfg.getDataSourceId();
                if (StringUtils.isNotBlank(id)) {
                    Optional<ReportDataSource> datasource = registry.findDataSource(id);

                    if (datasource.isPresent()) {
                        try {
                            // Cancellation is checked before each source, so a cancel stops the
                            // loop before the next source and returns null, discarding data
                            // already gathered.
                            if (!execContext.isCanceled()) {
                                datasource.get().gatherData(execContext, cfg.getConfigObject(), extraConfigs);
                            } else {
                                logger.infof("Report %s was cancelled during data retrieval.", execContext.getReportPath());
                                return null;
                            }
                        } catch (Exception e) {
                            // A failing source marks the run as error, but the loop continues so
                            // later sources still run; executeReport then stops on the error
                            // status.
                            execContext.setExecutionStatus(ReportExecutionStatus.error);
                            logger.errorf("Error gathering data for report", e);
                            // don't bomb out, just keep going
                        }
                    } else {
                        // An id with no registered source sets error and the loop continues with
                        // the next configuration.
                        execContext.setExecutionStatus(ReportExecutionStatus.error);
                        logger.errorf(
                            "Unable to find datasource with id=\"%s\".  " +
                                "Verify third party datasource is added to registry in gateway hook startup.",
                            id
                        );
                    }
                }
            }
        }

        // Runs over the whole data map after every source and parameter is in, so all Dataset
        // values reach the template wrapped.
        wrapDatasets(reportData.getData());

        return reportData;
    }

    /**
     * Replaces each Dataset value in place with a ReportAccessibleDataset and recurses into values
     * that are maps, using the original value. Example: {"q": ds, "nested": {"r": ds2}} ends with
     * both ds and ds2 wrapped.
     */
    private void wrapDatasets(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Dataset) {
                // noinspection unchecked -- can't help it, everything comes in a raw Entry<>
                ((Map.Entry<Object, Object>) entry).setValue(new ReportAccessibleDataset((Dataset) value));
            }
            if (value instanceof Map) {
                wrapDatasets((Map<?, ?>) value);
            }
        }
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Exposes the gateway scripting functions to scripts under system.report through the
        // Python wrapper, with documentation from a properties file.
        manager.addScriptModule(
            "system.report",
            new ReportScriptingFunctionsPyWrapper(new GatewayScriptingFunctions(context)),
            new PropertiesFileDocProvider()
        );
    }

    public ReportStatusManager getStatusManager() {
        return statusManager;
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Mounts the versioned API routes and the report web routes on the same route group.
        new ApiRoutes(routes).mount();
        new ReportRoutes(context, routes).mountRoutes();
    }

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.of(new ReportOverviewContributor());
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("reporting");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        // maxReports is derived from the license each time it changes, so a license that raises or
        // lowers the report limit affects the next getReportData call.
        license = licenseState;
        maxReports = getLimitedReportCount();
    }

    public String getLicenseEdition() {
        // A missing license or module license yields an empty string. The presence of a "reports"
        // detail forces "limited" regardless of the edition detail; otherwise the edition detail
        // is returned, or "standard" when it is absent. Example: edition "standard" with reports
        // "5" gives "limited".
        if (license != null && license.getModuleLicense() != null) {
            String edition = license.getModuleLicense().getLicenseDetail("edition");
            String reportCount = license.getModuleLicense().getLicenseDetail("reports");

            if (reportCount != null) {
                return "limited";
            }
            return StringUtils.defaultString(edition, "standard");
        }
        return "";
    }

    public int getLimitedReportCount() {
        int count = Integer.MAX_VALUE;
        // Editions other than "limited" have no limit. Example: "reports" = "5" gives 5, and a
        // non-numeric "abc" falls back to 1 through NumberUtils.toInt.
        if ("limited".equals(getLicenseEdition())) {
            // the limited edition allows 1 report by default; the "reports"
            // license detail overrides that limit when it is a valid number.
            count = 1;

            if (license != null && license.getModuleLicense() != null) {
                String str = license.getModuleLicense().getLicenseDetail("reports");
                if (str != null) {
                    count = NumberUtils.toInt(str, count);
                }
            }
        }
        return count;
    }

    public boolean isTrialMode() {
        // Both Trial and Invalid license modes count as trial; license must already be set through
        // notifyLicenseStateChanged, which startup does first.
        return license.getLicenseMode() == LicenseMode.Trial || license.getLicenseMode() == LicenseMode.Invalid;
    }

    /**
     * A {@link ResourceCollectionLifecycleFactory} implementation that provides
     * stateful lifecycle management for {@link ReportingProjectLifecycle}.
     */
    private class ReportingProjectLifecycleFactory extends ResourceCollectionLifecycleFactory<ReportingProjectLifecycle> {
        /**
         * The base factory receives the project manager that supplies the projects it watches.
         */
        ReportingProjectLifecycleFactory(ProjectManager manager) {
            super(manager);
        }

        @Override
        public ReportingProjectLifecycle createLifecycle(RuntimeResourceCollection project) {
            // Each project gets its own lifecycle with its own report cache and schedule runner,
            // all sharing the hook's cron scheduler and status manager.
            return new ReportingProjectLifecycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            // we only care about report resources
            return new ResourceFilter(
                1,
                Collections.singletonList(ReportResource.RESOURCE_TYPE)
            );
        }

        /**
         * Totals report resources across all current lifecycles; this is the count compared
         * against maxReports.
         */
        int getReportCount() {
            return getLifecycles().stream()
                .mapToInt(ReportingProjectLifecycle::getReportCount)
                .sum();
        }

        /**
         * Sums per-project counts of reports whose next scheduled run exists and is enabled.
         */
        long getUpcomingScheduledReportCount() {
            return getLifecycles().stream()
                .mapToLong(ReportingProjectLifecycle::getUpcomingScheduledCount)
                .sum();
        }

        /**
         * Sums the contexts each project's status manager lists as currently running.
         */
        long getCurrentlyExecutingReportCount() {
            return getLifecycles().stream()
                .mapToLong(ReportingProjectLifecycle::getCurrentlyExecutingReportCount)
                .sum();
        }

        /**
         * Flattens each project's report entities into one stream for the status entity's
         * children.
         */
        Stream<Entity> getReportEntities() {
            return getLifecycles().stream()
                .flatMap(ReportingProjectLifecycle::getEntities);
        }
    }

    /**
     * Tracks the report resources of a project and reacts when:
     * <ul>
     * <li>The project is started or shut down</li>
     * <li>Report resources in the project are created, modified or deleted</li>
     * </ul>
     */
    private class ReportingProjectLifecycle extends ResourceCollectionLifecycle {
        // We need to keep track of all of the resources we care about within the
        // project, so we don't have to look up them up every time.
        private final Map<ResourcePath, Resource> reports = new HashMap<>();

        /**
         * Created in onStartup and set to null in onShutdown; the create, modify and delete
         * callbacks throw NoSuchElementException if they run while it is null.
         */
        private ReportScheduleRunner scheduleRunner;

        ReportingProjectLifecycle(RuntimeResourceCollection project) {
            super(project);
        }

        /**
         * Size of the resource cache, which contains only report resources because of the
         * factory's filter.
         */
        int getReportCount() {
            return reports.size();
        }

        /**
         * Maps each cached path to its next scheduled run in the status manager and counts those
         * that exist and are enabled.
         */
        synchronized long getUpcomingScheduledCount() {
            String projectName = getResourceCollection().getName();

            return reports.keySet()
                .stream()
                .map(path -> path.getPath().toString())
                .map(path -> statusManager.getNextScheduledRun(projectName, path))
                .filter(schedule -> schedule != null && schedule.isEnabled())
                .count();
        }

        synchronized long getCurrentlyExecutingReportCount() {
            return statusManager.getCurrentReportContextsForProject(getResourceCollection().getName())
                .size();
        }

        synchronized Stream<Entity> getEntities() {
            String projectName = getResourceCollection().getName();

            // Indexes running contexts by report path; when the same report runs more than once at
            // a time, the merge function keeps the first context.
            Map<String, ReportExecutionContext> running = statusManager.getCurrentReportContextsForProject(projectName)
                .stream()
                .collect(
                    Collectors.toMap(
                        ReportExecutionContext::getReportPath, c -> c, (c1, c2) -> c1
                    )
                );

            return reports.entrySet()
                .stream()
                .map(
                    entry -> {
                        String path = entry.getKey().getPath().toString();
                        // The entity id combines project name and report path, so identically
                        // named reports in different projects get distinct ids.
                        QualifiedPath qualifiedPath = QualifiedPath.of("project", projectName, "path", path);

                        EntityBuilder builder = new EntityBuilder(qualifiedPath.toString())
                            .description(
                                d -> d
                                    .description(entry.getValue().getDocumentation())
                                    .addDetail("project", projectName)
                                    .addDetail("path", path)
                            );

                        // The same builder is given running-state metrics and optional last-run
                        // metrics before being attached to the entity.
                        EntityBuilder.DiagnosticComponentBuilder diagnosticBuilder = new EntityBuilder.DiagnosticComponentBuilder(
                            null,
                            null
                        );

                        ReportExecutionContext runningContext = running.get(path);

                        // Runtime is computed on each read from the context's start time. Example:
                        // a run started 4000 ms ago reads 4000; the health check reports the
                        // context's current status.
                        if (runningContext != null) {
                            diagnosticBuilder.metric("running", () -> (Gauge<Boolean>) () -> true)
                                .metric(
                                    "runtime",
                                    () -> (Gauge<Long>) () -> System.currentTimeMillis() - runningContext.getExecutionStarted().getTime()
                                )
                                .healthcheck(
                                    "executionStatus",
                                    () -> runningContext.getExecutionStatus().asResult()
                                );
                        } else {
                            diagnosticBuilder.metric("running", () -> (Gauge<Boolean>) () -> false);
                        }

                        // Last execution metrics are added only when the status manager has
                        // recorded a previous run for this path.
                        Optional.ofNullable(statusManager.getLastExecution(projectName, path))
                            .ifPresent(
                                lastExecution -> diagnosticBuilder.metric(
                                        "lastExecution",
                                        () -> (Gauge<Long>) lastExecution::getTime
                                    )
                                    .metric(
                                        "lastExecutionDuration",
                                        () -> (Gauge<?>) () -> statusManager.getLastExecutionDuration(projectName, path)
                                    )
                            );

                        builder.diagnostics(diagnosticBuilder.build());

                        return builder.build();
                    }
                );
        }

        @Override
        protected synchronized void onStartup(List<Resource> resources) {
            String projectName = getResourceCollection().getName();
            log.tracef("Starting up reporting lifecycle for project %s", projectName);

            // A new runner is bound to this project and the shared cron scheduler each time the
            // project starts.
            scheduleRunner = new ReportScheduleRunner(context, projectName, cronScheduler);

            // schedule any resources
            log.debugf("Loading schedules for project %s", projectName);
            // The runner schedules first; the status manager and cache are then filled for the
            // same resources.
            scheduleRunner.startup(resources);

            for (Resource resource : resources) {
                statusManager.setScheduledRuns(resource);
                reports.put(resource.getResourcePath(), resource);
            }
            // make sure the cron scheduler is running
            if (!cronScheduler.isStarted()) {
                cronScheduler.start();
            }
        }

        @Override
        protected synchronized void onShutdown(List<ResourceId> resourceIds) {
            String projectName = getResourceCollection().getName();
            log.tracef("Shutting down reporting lifecycle for project %s", projectName);

            // Clears this project's schedule records before the runner stops, so the emptiness
            // check below reflects the remaining projects.
            getStatusManager().removeScheduledRuns(projectName);

            // stop schedules so they won't be submitted
            Optional.ofNullable(scheduleRunner).ifPresent(ReportScheduleRunner::shutdown);
            scheduleRunner = null;

            // clean up report cache
            reports.clear();

            // turn off the cron scheduler if we have no more valid schedules
            if (getStatusManager().isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
        }

        @Override
        protected synchronized void onResourcesCreated(List<Resource> resources) {
            log.tracef(
                "%d resources created for project %s",
                resources.size(),
                getResourceCollection().getName()
            );

            // Fails with NoSuchElementException if resources are created before onStartup or after
            // onShutdown.
            ReportScheduleRunner runner = Optional.ofNullable(scheduleRunner)
                .orElseThrow();

            for (Resource resource : resources) {
                statusManager.setScheduledRuns(resource);
                // update/schedule it
                runner.update(resource);
                // add to cache
                reports.put(resource.getResourcePath(), resource);
            }

            // make sure scheduler is turned on
            if (!statusManager.isScheduledReportsEmpty() && !cronScheduler.isStarted()) {
                cronScheduler.start();
            }
        }

        @Override
        protected synchronized void onResourcesModified(List<Resource> resources) {
            log.tracef(
                "%d resources modified for project %s",
                resources.size(),
                getResourceCollection().getName()
            );

            ReportScheduleRunner runner = Optional.ofNullable(scheduleRunner)
                .orElseThrow();

            for (Resource resource : resources) {
                // The old schedule records are removed before the new ones are set, so a changed
                // or removed schedule does not keep stale entries.
                statusManager.removeScheduledRuns(resource.getResourceId());
                statusManager.setScheduledRuns(resource);
                // update/schedule it
                runner.update(resource);
                // replace in cache
                reports.put(resource.getResourcePath(), resource);
            }

            // make sure scheduler is turned on
            if (!statusManager.isScheduledReportsEmpty() && !cronScheduler.isStarted()) {
                cronScheduler.start();
            }
            // or if it should go off
            else if (statusManager.isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }

            // After schedules and cache are updated, one ReportUpdatedEvent per modified resource
            // is posted on the gateway event bus.
            resources.forEach(
                resource -> context.getEventBus()
                    .post(
                        new ReportViewerModelDelegate.ReportUpdatedEvent(
                            resource.getResourceId()
                        )
                    )
            );
        }

        @Override
        protected synchronized void onResourcesDeleted(List<ResourceId> resourceIds) {
            log.tracef(
                "%d resources deleted for project %s",
                resourceIds.size(),
                getResourceCollection().getName()
            );

            ReportScheduleRunner runner = Optional.ofNullable(scheduleRunner)
                .orElseThrow();

            for (ResourceId resourceId : resourceIds) {
                // Each deleted report loses its schedule records, its runner schedule and its
                // cache entry.
                statusManager.removeScheduledRuns(resourceId);
                // deschedule it
                runner.deschedule(resourceId);
                // remove from the cache
                reports.remove(resourceId.getResourcePath());
            }

            // turn off the cron scheduler if we have no more valid schedules
            if (statusManager.isScheduledReportsEmpty() && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
        }
    }

    /**
     * Retrieves the LoggerEx for the GatewayHook allowing others to leverage script modules, etc without
     * having to use a System.err.
     *
     * @return The LoggerEx for the GatewayHook.
     */
    public LoggerEx getLogger() {
        // Returns the shared "reporting" logger, not the per-run logger that getReportData uses.
        return log;
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        // Serves two RPC interfaces through the default proto serializer, each implemented by an
        // object bound to this hook and encoded with its own interface serializer.
        return Optional.of(
            GatewayRpcImplementation.newBuilder(ProtoRpcSerializer.DEFAULT_INSTANCE)
                .addInterface(new ReportRpcImpl(this), ReportRpc.SERIALIZER)
                .addInterface(new ReportScriptingFunctionsImpl(this), ReportScriptingFunctions.SERIALIZER)
                .build()
        );
    }
}
