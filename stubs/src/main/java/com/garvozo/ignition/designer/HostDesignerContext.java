// Stand-in host: the designer context of the stand-in designer. It knows the open project, the
// modules present (module id -> hook or module interface), the script manager, the designer
// window, and reads the gateway's settings for the database connections and recorded tags that
// the designer's choosers list.
package com.garvozo.ignition.designer;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.StatusBar;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionFunctionFactory;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.google.common.eventbus.EventBus;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

public class HostDesignerContext implements DesignerContext {

    private static volatile HostDesignerContext current;

    private final Properties settings;
    private final DesignableProject project;
    private final ScriptManager scriptManager;
    private final DatasourceManager datasources;
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final List<String> beanInfoSearchPaths = new CopyOnWriteArrayList<>();
    private final List<TabbedResourceWorkspace> workspaces = new CopyOnWriteArrayList<>();
    private final EventBus uiEventBus = new EventBus("designer-ui");
    private final StatusBar statusBar = new StatusBar();
    private DesignerFrame frame;
    private QueryBrowser queryBrowser;

    public HostDesignerContext(Properties settings, DesignableProject project, ScriptManager scriptManager) {
        this.settings = settings;
        this.project = project;
        this.scriptManager = scriptManager;
        this.datasources = new DatasourceManager(settings);
        current = this;
    }

    /** The context of the running designer (null before one starts). */
    public static HostDesignerContext current() {
        return current;
    }

    void setFrame(DesignerFrame frame) {
        this.frame = frame;
        workspaces.forEach(frame::addWorkspace);
    }

    /** Registers a present module: its hook, or for Vision and Perspective their designer interface. */
    public void putModule(String moduleId, Object module) {
        modules.put(moduleId, module);
    }

    public List<AbstractDesignerModuleHook> getHooks() {
        List<AbstractDesignerModuleHook> hooks = new ArrayList<>();
        modules.values().forEach(m -> {
            if (m instanceof AbstractDesignerModuleHook h) {
                hooks.add(h);
            }
        });
        return hooks;
    }

    public List<TabbedResourceWorkspace> getWorkspaces() {
        return List.copyOf(workspaces);
    }

    @Override
    public DesignableProject getProject() {
        return project;
    }

    @Override
    public XMLSerializer createSerializer() {
        XMLSerializer serializer = new XMLSerializer();
        getHooks().forEach(h -> h.configureSerializer(serializer));
        return serializer;
    }

    @Override
    public XMLDeserializer createDeserializer() {
        return new XMLDeserializer();
    }

    @Override
    public Object getModule(String moduleId) {
        return modules.get(moduleId);
    }

    @Override
    public void addBeanInfoSearchPath(String packageName) {
        if (!beanInfoSearchPaths.contains(packageName)) {
            beanInfoSearchPaths.add(packageName);
        }
    }

    @Override
    public List<String> getBeanInfoSearchPaths() {
        return List.copyOf(beanInfoSearchPaths);
    }

    @Override
    public void registerResourceWorkspace(TabbedResourceWorkspace workspace) {
        workspaces.add(workspace);
        workspace.initialize();
        if (frame != null) {
            frame.addWorkspace(workspace);
        }
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /** The stand-in host is never activated: every module runs in Trial. */
    @Override
    public LicenseState getLicenseState(String moduleId) {
        return LicenseState.trial();
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public synchronized QueryBrowser getQueryBrowserPanel() {
        if (queryBrowser == null) {
            queryBrowser = new QueryBrowser(frame);
        }
        return queryBrowser;
    }

    /** The functions of the stand-in host's expression language. */
    @Override
    public ExpressionFunctionFactory getExpressionFunctionFactory() {
        return new ExpressionFunctionFactory(List.of("now", "dateFormat", "addDays", "addHours", "addMinutes",
            "addMonths", "midnight", "toStr", "toInt", "toFloat", "if", "concat"));
    }

    @Override
    public EventBus getUIEventBus() {
        return uiEventBus;
    }

    @Override
    public JFrame getFrame() {
        return frame;
    }

    public DatasourceManager getDatasources() {
        return datasources;
    }

    /** The database connections of the settings (db.<name>.url), sorted. */
    public List<String> getDatasourceNames() {
        TreeSet<String> names = new TreeSet<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("db.") && key.endsWith(".url")) {
                names.add(key.substring(3, key.length() - 4));
            }
        }
        return new ArrayList<>(names);
    }

    /** The tags the gateway has history for ("[provider]path"); empty when none can be read. */
    public List<String> getTagPaths() {
        List<String> paths = new ArrayList<>();
        try (SRConnection connection = datasources.getConnection(settings.getProperty("taghistory.db", "").trim());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT DISTINCT tagpath FROM tag_history ORDER BY tagpath")) {
            while (rs.next()) {
                paths.add(rs.getString(1));
            }
        } catch (Exception e) {
            statusBar.setMessage("No tags: " + e.getMessage());
        }
        return paths;
    }
}
