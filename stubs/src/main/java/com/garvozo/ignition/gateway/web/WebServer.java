// Stand-in for the host's web server (Jetty 12, ee10 servlets), listening on 127.0.0.1 only. It serves:
//   /data/<mountAlias>/<route>    the routes of a module's RouteGroup (see routeGroup)
//   /data/<mountAlias>/openapi    the OpenAPI document of those routes
//   /data/navigation              the web UI navigation categories as JSON
//   /data/status                  the status entity tree as JSON, values read at request time
//   /data/overview                the modules' status overview entries as JSON
//   /res/<mountAlias>/<path>      a module's mounted resources (see mountResources)
// plus servlets added with addServlet. Setting: web.permissions = the route permissions callers hold, a comma list
// of READ, WRITE (default both).
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee10.servlet.ErrorHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class WebServer {

    private final GatewayContext context;
    private final Set<PermissionType> permissions;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler handler = new ServletContextHandler();
    private final Map<String, RouteGroup> routeGroups = new ConcurrentHashMap<>();
    private final Map<String, AbstractGatewayModuleHook> resourceHooks = new ConcurrentHashMap<>();

    /**
     * @param port     the port to listen on; 0 picks a free one (see getPort)
     * @param settings the gateway settings (key web.permissions)
     */
    public WebServer(GatewayContext context, int port, Properties settings) {
        this.context = context;
        this.permissions = permissions(settings.getProperty("web.permissions"));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new DataServlet()), "/data/*");
        handler.addServlet(new ServletHolder(new ResourceServlet()), "/res/*");
        // error pages (with the message a handler gave sendError) for every method, DELETE included
        handler.setErrorHandler(new ErrorHandler() {
            @Override
            public boolean errorPageForMethod(String method) {
                return true;
            }
        });
        server.setHandler(handler);
    }

    /** The route group of a module, served under /data/<mountAlias>/. */
    public RouteGroup routeGroup(String mountAlias) {
        return routeGroups.computeIfAbsent(mountAlias, a -> new RouteGroup(context, "/data/" + a, permissions));
    }

    /**
     * Serves GET /res/<mountAlias>/<path>: the file <path> of the hook's mounted resource folder (on the hook's class
     * path), after hook.onMountedResourceRequest(path, response) has set its headers.
     */
    public void mountResources(String mountAlias, AbstractGatewayModuleHook hook) {
        resourceHooks.put(mountAlias, hook);
    }

    public void addServlet(String pathSpec, HttpServlet servlet) {
        handler.addServlet(new ServletHolder(servlet), pathSpec);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The port listened on (the chosen one when started with port 0). */
    public int getPort() {
        return connector.getLocalPort() > 0 ? connector.getLocalPort() : connector.getPort();
    }

    private static Set<PermissionType> permissions(String setting) {
        if (setting == null || setting.isBlank()) {
            return EnumSet.allOf(PermissionType.class);
        }
        Set<PermissionType> granted = EnumSet.noneOf(PermissionType.class);
        Arrays.stream(setting.split(",")).map(String::trim).filter(s -> !s.isEmpty())
            .forEach(s -> granted.add(PermissionType.valueOf(s.toUpperCase(Locale.ROOT))));
        return granted;
    }

    /** The part of `path` after its first segment ("/a/b/c" -> "/b/c"; "/a" -> "/"). */
    private static String rest(String path) {
        int slash = path.indexOf('/', 1);
        return slash < 0 ? "/" : path.substring(slash);
    }

    /** The first segment of `path` ("/a/b/c" -> "a"). */
    private static String first(String path) {
        int slash = path.indexOf('/', 1);
        return slash < 0 ? path.substring(1) : path.substring(1, slash);
    }

    private static void writeJson(HttpServletResponse res, Object json) throws IOException {
        res.setCharacterEncoding(StandardCharsets.UTF_8.name());
        res.setContentType(RouteGroup.TYPE_JSON);
        res.getWriter().write(json.toString());
    }

    private class DataServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            boolean get = "GET".equals(req.getMethod());
            if (get && path.equals("/navigation")) {
                JsonObject json = new JsonObject();
                json.add("services", new Gson().toJsonTree(
                    context.getWebResourceManager().getNavigationModel().getServices().getCategories()));
                writeJson(res, json);
                return;
            }
            if (get && path.equals("/overview")) {
                JsonArray entries = new JsonArray();
                resourceHooks.values().forEach(hook -> hook.getStatusOverviewContributor().ifPresent(contributor ->
                    contributor.getSystemsEntries(context).forEach(entry -> entries.add(new Gson().toJsonTree(entry)))));
                writeJson(res, entries);
                return;
            }
            if (get && path.equals("/status")) {
                writeJson(res, context.getEntityManager().getStatusEntity().toJson());
                return;
            }
            RouteGroup group = routeGroups.get(first(path));
            if (group == null) {
                res.sendError(404);
            } else if (get && rest(path).equals("/openapi")) {
                writeJson(res, group.openApiDocument());
            } else if (!group.handle(req, res, rest(path))) {
                res.sendError(404);
            }
        }
    }

    private class ResourceServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            AbstractGatewayModuleHook hook = resourceHooks.get(first(path));
            String resource = rest(path).substring(1);
            String folder = hook == null ? null : hook.getMountedResourceFolder().orElse(null);
            if (folder == null || resource.isEmpty() || resource.contains("..")) {
                res.sendError(404);
                return;
            }
            try (InputStream in = hook.getClass().getClassLoader().getResourceAsStream(folder + "/" + resource)) {
                if (in == null) {
                    res.sendError(404);
                    return;
                }
                hook.onMountedResourceRequest(resource, res);
                in.transferTo(res.getOutputStream());
            }
        }
    }
}
