/*
 * Designer-side hook for the reporting module. A static block sets flags, preferences and
 * background font loading in the com.garvozo.rm library. startup then licenses both report
 * libraries, registers localization bundles and bean-info paths, runs Vision and Perspective setup
 * only when those modules are installed, and creates the report resource workspace. Data-source
 * factories and shape classes enter the registries only on the first startup of a hook instance,
 * and the scripting module is added only on the first initializeScriptManager call. Saving,
 * locating and the new-report menu action all go to the workspace, so those calls need startup to
 * have run first.
 */
package com.garvozo.reporting.designer;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.serialization.SerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.location.Locatable;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.location.LocationRenderingInfo;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctionsPyWrapper;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.data.queries.AlarmJournalQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.NamedQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.PrepStmtQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.SimpleSqlQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.TagCalculationQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.TagHistorianQueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.sources.QueryDataSourceConfigPanel;
import com.garvozo.reporting.designer.workspace.data.sources.ScriptDataConfigPanel;
import com.garvozo.reporting.designer.workspace.data.sources.StaticDataConfigPanel;
import com.garvozo.reporting.scripting.ClientScriptingFunctions;
import com.garvozo.rm.Shell;
import com.garvozo.rm.base.RMPrefsUtils;
import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.shape.RMCrossTab;
import com.garvozo.rm.shape.RMCrossTabFrame;
import com.garvozo.rm.shape.RMImageShape;
import com.garvozo.rm.shape.RMLabels;
import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMOvalShape;
import com.garvozo.rm.shape.RMPencilShape;
import com.garvozo.rm.shape.RMPolygonShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMStarShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.shape.rm2dshapes.RMBarcode;
import com.garvozo.rm.shape.rm2dshapes.RMCategoryChart;
import com.garvozo.rm.shape.rm2dshapes.RMPieChart;
import com.garvozo.rm.shape.rm2dshapes.RMRadarChart;
import com.garvozo.rm.shape.rm2dshapes.RMTimeseriesChart;
import com.garvozo.rm.shape.rm2dshapes.RMXYChart;
import com.garvozo.rm.text.RMFontUtils;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;
import com.reportmill.base.ReportMill;
import com.reportmill.editor.RMAppleOnly;
import com.reportmill.panels.AttributesPanel;
import com.ribs.RUFonts;
import com.ribs.RibsUtils;
import com.ribs.plus.RJColorPanel;

import java.awt.EventQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class ReportingDesignerHook extends AbstractDesignerModuleHook implements Locatable {
    private static final String BUNDLE_NAME = "reporting";

    /**
     * Nothing in this class adds entries; configureSerializer passes whatever entries are present
     * at that time to the serializer.
     */
    Map<Class<?>, SerializationDelegate<?>> serializationDelegates = new HashMap<>();

    private final DesignerDataSourceRegistry dataSourceRegistry = new DesignerDataSourceRegistry();
    private final DesignerShapeRegistry shapeRegistry = new DesignerShapeRegistry();
    private final LoggerEx log = ReportingModule.getLogger("Designer");

    private MenuBarMerge menu;
    private DesignerContext context;
    private ReportingResourceWorkspace workspace;
    private ReportingVisionInit reportingVisionInit;
    /**
     * Set false by the first startup, so a repeated startup on the same instance does not register
     * the data sources and shapes twice.
     */
    private boolean initialStartup = true;
    /**
     * Keeps system.report from being added more than once; only the first manager passed to
     * initializeScriptManager receives it.
     */
    private boolean scriptModuleInitialized = false;

    /**
     * RPC proxy for the reporting module's gateway calls, built when the hook is constructed and
     * handed to the workspace on each startup.
     */
    private final ReportRpc rpc = GatewayConnection.getRpcInterface(ReportRpc.SERIALIZER, "com.garvozo.reporting", ReportRpc.class);

    static {
        // Runs once when the class loads, ahead of any startup call, so these com.garvozo.rm flags
        // and the preferences class are already set when startup first uses the library.
        RMUtils.isApp = true;
        RMUtils.isEmbedded = true;
        RMPrefsUtils.setPrefsClass(Shell.class);
        RMFontUtils.startFontLoadingInBackground();
    }

    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        // Licenses the com.garvozo.rm library before the custom shapes are registered or any other
        // startup step runs.
        setupRM14();


        ReportingModule.registerCustomShapes();

        log.info("Starting up Reporting Module. Mode: " + activationState.getLicenseMode());

        // The client bundle is added under the key "reporting" before the Vision and Perspective
        // initializers run; a second file is added under the same key after them.
        BundleUtil.get().addBundle("reporting", ReportingDesignerHook.class.getClassLoader(), "reporting_client");


        // The activation state goes to the separate com.reportmill library, while setupRM14
        // licensed the com.garvozo.rm one.
        ReportMill.setLicenseState(activationState);

        this.context = context;
        context.addBeanInfoSearchPath("com.garvozo.factorypmi.plugins.reporting.beaninfo");
        context.addBeanInfoSearchPath("com.garvozo.reporting.designer.beaninfo");

        // ReportingVisionInit is created only when Vision is installed, which is why shutdown
        // checks it for null.
        if (context.getModule("com.garvozo.vision") != null) {
            reportingVisionInit = new ReportingVisionInit(context, this);
            reportingVisionInit.run();
        }

        if (context.getModule("com.garvozo.perspective") != null) {
            ReportingPerspectiveDesignerInit.init(this.context);
        }

        BundleUtil.get().addBundle("reporting", ReportingDesignerHook.class.getClassLoader(), "reporting");

        // A new workspace is created and registered on every startup, unlike the registries below,
        // which are filled once.
        workspace = new ReportingResourceWorkspace(context, rpc);
        context.registerResourceWorkspace(workspace);

        if (initialStartup) {
            initialStartup = false;

            dataSourceRegistry.register(QueryDataSourceConfigPanel.FACTORY);
            dataSourceRegistry.register(NamedQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(PrepStmtQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(SimpleSqlQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(TagHistorianQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(TagCalculationQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(AlarmJournalQueryConfigPanel.FACTORY);
            dataSourceRegistry.register(StaticDataConfigPanel.FACTORY);
            dataSourceRegistry.register(ScriptDataConfigPanel.FACTORY);

            shapeRegistry.register(RMTextShape.class);
            shapeRegistry.register(RMLineShape.class);
            shapeRegistry.register(RMRectShape.class);
            shapeRegistry.register(RMOvalShape.class);
            shapeRegistry.register(RMStarShape.class);
            shapeRegistry.register(RMPolygonShape.class);
            shapeRegistry.register(RMPencilShape.class);
            shapeRegistry.register(RMTable.class);
            shapeRegistry.register(RMCrossTabFrame.class);
            shapeRegistry.register(RMCrossTab.class);
            shapeRegistry.register(RMLabels.class);
            shapeRegistry.register(RMImageShape.class);
            shapeRegistry.register(RMBarcode.class);
            shapeRegistry.register(RMCategoryChart.class);
            shapeRegistry.register(RMPieChart.class);
            shapeRegistry.register(RMRadarChart.class);
            shapeRegistry.register(RMTimeseriesChart.class);
            shapeRegistry.register(RMXYChart.class);
        }

        initRMEditor();

        // The new-report action goes at position 20100 in the "new" submenu of the "file" menu,
        // and it always creates the report in the workspace root folder, whatever is selected.
        JMenuMerge fileNew = new JMenuMerge("new");
        fileNew.add(20100, new ReportingResourceWorkspace.NewReportResourceAction(workspace, null) {
            @Override
            protected ResourceFolderNode getFolder() {
                return (ResourceFolderNode) workspace.getRootNode();
            }
        });

        JMenuMerge file = new JMenuMerge("file");
        file.add(0, fileNew);

        menu = new MenuBarMerge("com.garvozo.reporting");
        menu.add(Integer.MIN_VALUE, file);

        // Installs the shared render context on the event dispatch thread after startup returns;
        // its script manager is read from the designer context on each call rather than captured
        // once.
        EventQueue.invokeLater(() -> ReportRenderContext.set(new ReportRenderContext(null) {
            @Override
            public ScriptManager getScriptManager() {
                return context.getScriptManager();
            }
        }));
    }

    @Override
    public void shutdown() {
        if (reportingVisionInit != null) {
            reportingVisionInit.cleanup();
        }
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        if (!scriptModuleInitialized) {
            scriptModuleInitialized = true;
            manager.addScriptModule(
                    "system.report",
                    new ReportScriptingFunctionsPyWrapper(new ClientScriptingFunctions(context)),
                    new PropertiesFileDocProvider()
            );
        }
    }

    protected void setupRM14() {
        com.garvozo.rm.base.ReportMill.setLicense("LICENSE-KEY-PLACEHOLDER");
    }

    public DesignerDataSourceRegistry getDataSourceRegistry() {
        return dataSourceRegistry;
    }

    public DesignerShapeRegistry getShapeRegistry() {
        return shapeRegistry;
    }

    @Override
    public String getResourceCategoryKey(ResourcePath resource) {
        // Only report resources get a category key, the bundle key reporting.nouns; every other
        // type returns null.
        if (ReportResource.RESOURCE_TYPE.equals(resource.getResourceType())) {
            return "reporting.nouns";
        }

        return null;
    }

    @Override
    public void configureSerializer(XMLSerializer serializer) {
        for (Map.Entry<Class<?>, SerializationDelegate<?>> entry : serializationDelegates.entrySet()) {
            serializer.addSerializationDelegate(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Configures the com.reportmill editor classes: preferences class, app and single-window
     * flags, the color panel class, Mac-only setup and background font loading for the ribs UI
     * library.
     */
    private static void initRMEditor() {
        // These settings apply to the com.reportmill editor classes, which are separate from the
        // com.garvozo.rm classes set in the static block.
        RibsUtils.setPrefsClass(com.reportmill.Shell.class);

        com.reportmill.base.RMUtils.isApp = true;
        com.reportmill.base.RMUtils.isOneWin = true;

        // This system property applies to the whole JVM, so it raises the XML entity expansion
        // limit for every parser in the designer process, not only for report parsing.
        System.setProperty("entityExpansionLimit", "128000");

        if (com.reportmill.base.RMUtils.isMac) {
            RMAppleOnly.macInit();
        }

        RJColorPanel.setSharedClass(AttributesPanel.RMColorPanel.class);

        RUFonts.startFontLoadingInBackground();
    }

    @Override
    public void notifyProjectSaveStart(SaveContext save) {
        // Commits the workspace's pending changes before the project is saved; the workspace is
        // only assigned in startup.
        workspace.commitAll();
    }

    @Nonnull
    @Override
    public List<DockableFrame> getFrames() {
        return Collections.emptyList();
    }

    @Override
    public MenuBarMerge getModuleMenu() {
        return menu;
    }

    @Nonnull
    @Override
    public List<CommandBar> getModuleToolbars() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public Icon getModuleIcon() {
        return NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "reports-icon.png");
    }

    @Override
    public Icon getResourceIcon(ResourcePath resourcePath) {
        // Report-type folders get the plural reports icon and individual report resources the
        // single report icon; other resource types return null.
        if (resourcePath.getResourceType().equals(ReportResource.RESOURCE_TYPE)) {
            if (resourcePath.isResourceTypeFolder()) {
                return NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "reports-icon.png");
            } else {
                return NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "report-icon.png");
            }
        }

        return null;
    }

    @Override
    public String getResourceDisplayName(ResourcePath resourcePath) {
        // The resource type is not checked: any resource-type folder path gets the localized
        // reports noun, and non-folder paths get null.
        if (resourcePath.isResourceTypeFolder()) {
            return BundleUtil.i18n("reporting.nouns");
        } else {
            return null;
        }
    }

    @Override
    public void updateLocationRenderer(@Nonnull LocationRenderingInfo builder, @Nonnull Location location) {
        // The location's "key" entry names a parameter or data source and is shown under a "Data"
        // path element.
        String parameterOrDataSourceString = location.get("key");
        builder.addNamedPathElement("Data", parameterOrDataSourceString);
    }

    @Override
    public void locate(Location location) {
        // Navigation is handled by the workspace, which exists only after startup.
        workspace.locate(location);
    }

    /**
     * Looks the hook up by the same module id used for the menu and the RPC interface; the cast
     * throws ClassCastException if a different class is registered under that id.
     */
    public static ReportingDesignerHook get(DesignerContext context) {
        return (ReportingDesignerHook) context.getModule("com.garvozo.reporting");
    }
}
