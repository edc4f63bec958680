// Stand-in host: starts a gateway with one module. It reads the settings file, builds the
// gateway context over the project folders, loads the module hook by class name, runs its
// setup/startup with the host's licence state (a Trial that was never activated), serves its
// routes and mounted resources over HTTP on 127.0.0.1 and runs each project's startup script.
//
// Settings read here (java.util.Properties; relative paths resolve against the settings file's
// folder, which is handed on to every service as the key settings.dir):
//   projects.dir   folder with one sub-folder per project (default "projects")
//   http.port      HTTP port on 127.0.0.1; 0 picks a free port (default 0)
//   module.hook    class name of the gateway hook (default com.garvozo.reporting.gateway.ReportingGatewayHook)
//   system.name    the gateway's name (default "Gateway")
//   print.output.dir, print.printers   copied into the system properties the print stand-in (RMViewer) reads
//   perspective.events.file   copied into the system property where Perspective sessions record their events
//   perspective.sessions      comma list of <project>/<view path>: Perspective sessions opened once the gateway runs
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.db.NamedQueryManager;
import com.garvozo.ignition.gateway.mail.EmailProfileManager;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.RedundancyManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.project.ProjectFolders;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.ignition.gateway.web.WebServer;
import com.garvozo.perspective.gateway.api.FetchableServlet;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.Session;
import com.google.common.eventbus.EventBus;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayMain {

    public static final String MODULE_ID = "com.garvozo.reporting";
    private static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";
    private static final Logger LOG = LoggerFactory.getLogger(GatewayMain.class);

    private final HostContext context;
    private final AbstractGatewayModuleHook hook;
    private final GatewayModule module;
    private final WebServer webServer;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private GatewayMain(HostContext context, AbstractGatewayModuleHook hook, GatewayModule module, WebServer webServer) {
        this.context = context;
        this.hook = hook;
        this.module = module;
        this.webServer = webServer;
    }

    public static void main(String[] args) throws Exception {
        GatewayMain gateway = start(Path.of(args.length > 0 ? args[0] : "gateway.properties"));
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop, "gateway-stop"));
        gateway.stopped.await();
    }

    /** Starts a gateway from the settings file; {@link #stop()} ends it. */
    public static GatewayMain start(Path settingsFile) throws Exception {
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            LogManager.getRootLogger().setLevel(Level.INFO);
        }
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        Path baseDir = settingsFile.toAbsolutePath().getParent();
        settings.putIfAbsent("settings.dir", baseDir.toString());
        if (settings.getProperty("print.output.dir") != null) {
            System.setProperty("print.output.dir",
                Path.of(settings.getProperty("settings.dir")).resolve(settings.getProperty("print.output.dir").trim()).toString());
        }
        if (settings.getProperty("print.printers") != null) {
            System.setProperty("print.printers", settings.getProperty("print.printers"));
        }
        if (settings.getProperty(Session.EVENTS_FILE_PROPERTY) != null) {
            System.setProperty(Session.EVENTS_FILE_PROPERTY,
                baseDir.resolve(settings.getProperty(Session.EVENTS_FILE_PROPERTY).trim()).toString());
        }

        HostContext context = new HostContext(settings, baseDir.resolve(settings.getProperty("projects.dir", "projects")));

        String hookClass = settings.getProperty("module.hook", "com.garvozo.reporting.gateway.ReportingGatewayHook");
        AbstractGatewayModuleHook hook = (AbstractGatewayModuleHook) Class.forName(hookClass)
            .getDeclaredConstructor().newInstance();
        GatewayModule module = context.moduleManager.register(MODULE_ID, hook);
        // the Perspective module of the stand-in host is part of the host itself (no hook)
        context.moduleManager.register(PERSPECTIVE_MODULE_ID, null).setState(ModuleState.RUNNING);

        hook.setup(context);
        hook.startup(LicenseState.trial());
        module.setState(ModuleState.RUNNING);

        int port = Integer.parseInt(settings.getProperty("http.port", "0").trim());
        WebServer webServer = new WebServer(context, port, settings);
        String alias = hook.getMountPathAlias().orElse("reporting");
        hook.mountRouteHandlers(webServer.routeGroup(alias));
        webServer.mountResources(alias, hook);
        webServer.addServlet("/perspective/fetch/*", new FetchableServlet(PerspectiveContext.get(context).getFetchableCache()));

        hook.initializeScriptManager(context.scriptManager);
        context.projectManager.addScriptManagerInitializer(hook::initializeScriptManager);
        context.projectManager.getNames().forEach(context.projectManager::getProjectScriptManager);

        webServer.start();
        LOG.info("Gateway listening on http://127.0.0.1:{}/", webServer.getPort());

        runStartupScripts(context);
        for (String view : settings.getProperty("perspective.sessions", "").split(",")) {
            if (view.contains("/")) {
                Session.open(context, view.substring(0, view.indexOf('/')).trim(), view.substring(view.indexOf('/') + 1).trim());
            }
        }
        return new GatewayMain(context, hook, module, webServer);
    }

    /** Runs each project's scripts/startup.py through the project's script manager. */
    private static void runStartupScripts(HostContext context) {
        ProjectManager projects = context.projectManager;
        for (String project : projects.getNames()) {
            Path script = projects.getProjectFolders().projectDir(project).resolve("scripts").resolve("startup.py");
            if (Files.isRegularFile(script)) {
                try {
                    projects.getProjectScriptManager(project)
                        .runScript(Files.readString(script, StandardCharsets.UTF_8), script.toString());
                } catch (Exception e) {
                    LOG.warn("Startup script of project {} failed", project, e);
                }
            }
        }
    }

    public GatewayContext getContext() {
        return context;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }

    public WebServer getWebServer() {
        return webServer;
    }

    /** Shuts the module down and stops serving; later calls do nothing. */
    public synchronized void stop() {
        if (stopped.getCount() == 0) {
            return;
        }
        try {
            hook.shutdown();
            module.setState(ModuleState.STOPPED);
            webServer.stop();
        } catch (Exception e) {
            LOG.warn("Error while stopping the gateway", e);
        } finally {
            stopped.countDown();
        }
    }

    /** The gateway context of the stand-in host. */
    private static final class HostContext implements GatewayContext {
        private final ModuleManager moduleManager = new ModuleManager();
        private final EventBus eventBus = new EventBus("gateway");
        private final RedundancyManager redundancyManager = new RedundancyManager();
        private final ScriptManager scriptManager = new ScriptManager();
        private final WebResourceManager webResourceManager = new WebResourceManager();
        private final EntityManager entityManager = new EntityManager();
        private final GatewaySessionManager sessionManager = new GatewaySessionManager();
        private final SystemPropertiesManager systemPropertiesManager;
        private final ProjectManager projectManager;
        private final DatasourceManager datasourceManager;
        private final NamedQueryManager namedQueryManager;
        private final AlarmManager alarmManager;
        private final UserSourceManager userSourceManager;
        private final EmailProfileManager emailProfileManager;
        private final AuditManager auditManager;

        HostContext(Properties settings, Path projectsDir) {
            ProjectFolders folders = new ProjectFolders(projectsDir);
            systemPropertiesManager = new SystemPropertiesManager(settings.getProperty("system.name", "Gateway"));
            projectManager = new ProjectManager(folders, new TagHistoryManager(settings));
            datasourceManager = new DatasourceManager(settings);
            namedQueryManager = new NamedQueryManager(settings, folders);
            alarmManager = new AlarmManager(settings);
            userSourceManager = new UserSourceManager(settings);
            emailProfileManager = new EmailProfileManager(settings);
            auditManager = new AuditManager(settings);
        }

        @Override
        public AbstractGatewayModuleHook getModule(String moduleId) {
            GatewayModule module = moduleManager.getModule(moduleId);
            return module == null ? null : module.getHook();
        }

        @Override
        public ModuleManager getModuleManager() {
            return moduleManager;
        }

        @Override
        public ProjectManager getProjectManager() {
            return projectManager;
        }

        @Override
        public XMLDeserializer createDeserializer() {
            return new XMLDeserializer();
        }

        @Override
        public XMLSerializer createSerializer() {
            return new XMLSerializer();
        }

        @Override
        public SystemPropertiesManager getSystemPropertiesManager() {
            return systemPropertiesManager;
        }

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public ScriptManager getScriptManager() {
            return scriptManager;
        }

        @Override
        public RedundancyManager getRedundancyManager() {
            return redundancyManager;
        }

        @Override
        public DatasourceManager getDatasourceManager() {
            return datasourceManager;
        }

        @Override
        public NamedQueryManager getNamedQueryManager() {
            return namedQueryManager;
        }

        @Override
        public AlarmManager getAlarmManager() {
            return alarmManager;
        }

        @Override
        public UserSourceManager getUserSourceManager() {
            return userSourceManager;
        }

        @Override
        public EmailProfileManager getEmailProfileManager() {
            return emailProfileManager;
        }

        @Override
        public AuditManager getAuditManager() {
            return auditManager;
        }

        @Override
        public GatewaySessionManager getGatewaySessionManager() {
            return sessionManager;
        }

        @Override
        public WebResourceManager getWebResourceManager() {
            return webResourceManager;
        }

        @Override
        public EntityManager getEntityManager() {
            return entityManager;
        }
    }
}
