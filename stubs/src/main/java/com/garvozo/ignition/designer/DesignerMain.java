// Stand-in host: starts the designer with the gateway in the same process. It starts the gateway
// from the settings file (GatewayMain.start), connects the client side to it, opens the project
// folder as the designer's project, makes the Vision and Perspective modules present, loads the
// designer hook by class name (module id com.garvozo.reporting), runs its startup with the host's
// licence state (a Trial that was never activated), hands it the designer's script manager and
// shows the designer window.
//
// Settings read here (the gateway's settings file, see GatewayMain; relative paths resolve
// against the settings file's folder):
//   projects.dir      folder with one sub-folder per project (default "projects")
//   designer.project  the project the designer opens (default: the first project folder)
//   designer.hook     class name of the designer hook
//                     (default com.garvozo.reporting.designer.ReportingDesignerHook)
package com.garvozo.ignition.designer;

import com.garvozo.factorypmi.designer.VisionDesigner;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.gateway.GatewayMain;
import com.garvozo.ignition.gateway.project.ProjectFolders;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DesignerMain {

    public static final String MODULE_ID = "com.garvozo.reporting";
    public static final String VISION_MODULE_ID = "com.garvozo.vision";
    public static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";
    private static final Logger LOG = LoggerFactory.getLogger(DesignerMain.class);

    private final GatewayMain gateway;
    private final HostDesignerContext context;
    private AbstractDesignerModuleHook hook;
    private DesignerFrame frame;
    private boolean exitOnClose;
    private boolean stopped;

    private DesignerMain(GatewayMain gateway, HostDesignerContext context) {
        this.gateway = gateway;
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        DesignerMain designer = start(Path.of(args.length > 0 ? args[0] : "gateway.properties"));
        designer.exitOnClose = true;
    }

    /** Starts the gateway and the designer from the settings file; {@link #stop()} ends both. */
    public static DesignerMain start(Path settingsFile) throws Exception {
        GatewayMain gateway = GatewayMain.start(settingsFile);
        try {
            Properties settings = new Properties();
            try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
            Path baseDir = settingsFile.toAbsolutePath().getParent();
            settings.putIfAbsent("settings.dir", baseDir.toString());
            GatewayConnection.install(gateway, settings);

            ProjectFolders folders = new ProjectFolders(baseDir.resolve(settings.getProperty("projects.dir", "projects")));
            List<String> names = folders.names();
            String projectName = settings.getProperty("designer.project", names.isEmpty() ? "" : names.get(0)).trim();
            if (projectName.isEmpty() || !Files.isDirectory(folders.projectDir(projectName))) {
                throw new IllegalStateException("No project folder \"" + projectName + "\" in " + folders.getProjectsDir());
            }
            DesignableProject project = new DesignableProject(projectName, folders.projectDir(projectName));
            HostDesignerContext context = new HostDesignerContext(settings, project, new ScriptManager());
            DesignerMain designer = new DesignerMain(gateway, context);
            String hookClass = settings.getProperty("designer.hook", "com.garvozo.reporting.designer.ReportingDesignerHook");
            onEdt(() -> designer.open(hookClass));
            LOG.info("Designer open on project {}", projectName);
            return designer;
        } catch (Exception e) {
            gateway.stop();
            throw e;
        }
    }

    private void open(String hookClass) throws Exception {
        VisionDesigner vision = new VisionDesigner(context);
        context.putModule(VISION_MODULE_ID, vision);
        context.putModule(PERSPECTIVE_MODULE_ID, new PerspectiveDesignerInterface());
        hook = (AbstractDesignerModuleHook) Class.forName(hookClass).getDeclaredConstructor().newInstance();
        context.putModule(MODULE_ID, hook);

        frame = new DesignerFrame(context, this::closeRequested);
        context.setFrame(frame);
        hook.startup(context, LicenseState.trial());
        hook.initializeScriptManager(context.getScriptManager());
        frame.addPanel("Vision Window", vision.getWorkspace());
        frame.rebuildBars();
        frame.setVisible(true);
    }

    private void closeRequested() {
        if (frame.confirmClose()) {
            stop();
            if (exitOnClose) {
                System.exit(0);
            }
        }
    }

    public GatewayMain getGateway() {
        return gateway;
    }

    public DesignerContext getContext() {
        return context;
    }

    public AbstractDesignerModuleHook getHook() {
        return hook;
    }

    public JFrame getFrame() {
        return frame;
    }

    /** Shuts the hook down, closes the window and stops the gateway; later calls do nothing. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            onEdt(() -> {
                if (hook != null) {
                    hook.shutdown();
                }
                context.getWorkspaces().forEach(TabbedResourceWorkspace::dispose);
                if (frame != null) {
                    frame.dispose();
                }
            });
        } catch (Exception e) {
            LOG.warn("Error while closing the designer", e);
        } finally {
            gateway.stop();
        }
    }

    private interface EdtTask {
        void run() throws Exception;
    }

    /** Runs the task on the event thread and waits; its exception is thrown here. */
    private static void onEdt(EdtTask task) throws Exception {
        Exception[] failure = new Exception[1];
        Runnable body = () -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            body.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(body);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
