// Stand-in for the host's route group: a module's HTTP routes, served by the WebServer under /data/<mountAlias>/.
// A route needing a permission the caller lacks (setting `web.permissions`) answers 403. Item-list routes page and
// search on the host side: query parameters `offset`, `limit` and `search` (case-insensitive, over the route's
// searchFields), answer {"items":[...],"total":n} with `total` counting the matches before paging.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.OpenApiOperation;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteGroup {

    public static final String TYPE_JSON = "application/json";

    private static final Logger log = LoggerFactory.getLogger(RouteGroup.class);

    /** Answers one request; the return value is rendered (null: nothing is written). */
    @FunctionalInterface
    public interface RouteHandler {
        Object handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    /** Answers the full item list of a route; the group pages and searches it. */
    @FunctionalInterface
    public interface ItemListHandler {
        List<?> handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    private final GatewayContext context;
    private final String mountPath;
    private final Set<PermissionType> granted;
    private final List<RouteBuilder> routes = new CopyOnWriteArrayList<>();
    private final JsonArray openApiTags = new JsonArray();

    /**
     * @param mountPath the URL prefix of the group, e.g. "/data/reporting"
     * @param granted   the permissions callers hold
     */
    public RouteGroup(GatewayContext context, String mountPath, Set<PermissionType> granted) {
        this.context = context;
        this.mountPath = mountPath;
        this.granted = granted;
    }

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    /** Names an OpenAPI group holding the operations tagged `tag`. */
    public void addOpenApiGroup(String name, String tag) {
        JsonObject t = new JsonObject();
        t.addProperty("name", tag);
        t.addProperty("x-group", name);
        openApiTags.add(t);
    }

    /** The group's OpenAPI document (served at GET /data/<alias>/openapi). */
    public JsonObject openApiDocument() {
        JsonObject paths = new JsonObject();
        for (RouteBuilder r : routes) {
            String key = mountPath + r.path.replaceAll(":([^/]+)", "{$1}");
            JsonObject item = paths.has(key) ? paths.get(key).getAsJsonObject() : new JsonObject();
            item.add(r.method.name().toLowerCase(Locale.ROOT), r.openApi.toJson());
            paths.add(key, item);
        }
        JsonObject info = new JsonObject();
        info.addProperty("title", mountPath);
        info.addProperty("version", "1");
        JsonObject doc = new JsonObject();
        doc.addProperty("openapi", "3.0.3");
        doc.add("info", info);
        doc.add("tags", openApiTags);
        doc.add("paths", paths);
        return doc;
    }

    /**
     * Serves a request whose path (below the group's mount path) is `path`.
     *
     * @return false if no route of the group has that path
     */
    public boolean handle(HttpServletRequest req, HttpServletResponse res, String path) throws IOException {
        boolean pathFound = false;
        for (RouteBuilder route : routes) {
            Map<String, String> params = route.match(path);
            if (params == null) {
                continue;
            }
            pathFound = true;
            if (route.method.name().equals(req.getMethod())) {
                serve(route, params, req, res);
                return true;
            }
        }
        if (pathFound) {
            res.sendError(405);
        }
        return pathFound;
    }

    private void serve(RouteBuilder route, Map<String, String> params, HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        PermissionType needed = route.permission != null ? route.permission
            : route.access != null ? route.access.getPermission() : null;
        if (needed != null && !granted.contains(needed)) {
            res.sendError(403, "Permission " + needed + " required");
            return;
        }
        if (route.nocache) {
            res.setHeader("Cache-Control", "no-cache, no-store");
        }
        RequestContext request = new RequestContext(context, req, params);
        Object result;
        try {
            result = route.itemListHandler != null ? itemList(route, request, res) : route.handler.handle(request, res);
        } catch (NumberFormatException e) {
            res.sendError(400, "Bad number: " + e.getMessage());
            return;
        } catch (Exception e) {
            log.warn("Route {} failed", route.path, e);
            if (!res.isCommitted()) {
                res.sendError(500, String.valueOf(e.getMessage()));
            }
            return;
        }
        if (result == null || res.isCommitted()) {
            return;
        }
        boolean json = result instanceof JsonElement || result instanceof JSONObject || result instanceof JSONArray;
        String body = route.renderer != null ? route.renderer.apply(result) : result.toString();
        res.setCharacterEncoding(StandardCharsets.UTF_8.name());
        res.setContentType(route.type != null ? route.type : json || route.renderer != null ? TYPE_JSON : "text/plain");
        res.getWriter().write(body);
    }

    private JsonObject itemList(RouteBuilder route, RequestContext request, HttpServletResponse res) throws Exception {
        List<?> items = route.itemListHandler.handle(request, res);
        if (items == null) {
            return null;
        }
        Gson gson = route.itemSerializer != null ? route.itemSerializer : new Gson();
        String search = request.getRequest().getParameter("search");
        List<JsonElement> matches = new ArrayList<>();
        for (Object item : items) {
            JsonElement element = gson.toJsonTree(item);
            if (search == null || search.isBlank() || route.matches(element, search.toLowerCase(Locale.ROOT))) {
                matches.add(element);
            }
        }
        int offset = intParameter(request, "offset", 0);
        int limit = intParameter(request, "limit", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        matches.stream().skip(Math.max(offset, 0)).limit(Math.max(limit, 0)).forEach(page::add);
        JsonObject answer = new JsonObject();
        answer.add("items", page);
        answer.addProperty("total", matches.size());
        return answer;
    }

    private static int intParameter(RequestContext request, String name, int otherwise) {
        String value = request.getRequest().getParameter(name);
        return value == null || value.isBlank() ? otherwise : Integer.parseInt(value.trim());
    }

    /** Builds one route; mount() adds it to the group. */
    public class RouteBuilder {
        private final String path;
        private RouteHandler handler;
        private ItemListHandler itemListHandler;
        private JsonObject itemSchema;
        private Gson itemSerializer;
        private String[] searchFields = new String[0];
        private String type;
        private PermissionType permission;
        private WicketAccessControl access;
        private HttpMethod method = HttpMethod.GET;
        private final OpenApiOperation openApi = new OpenApiOperation();
        private Function<Object, String> renderer;
        private boolean nocache;

        RouteBuilder(String path) {
            this.path = path.startsWith("/") ? path : "/" + path;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public RouteBuilder itemListHandler(ItemListHandler itemListHandler) {
            this.itemListHandler = itemListHandler;
            return this;
        }

        public RouteBuilder itemSchema(JsonObject itemSchema) {
            this.itemSchema = itemSchema;
            return this;
        }

        public RouteBuilder itemSerializer(Gson itemSerializer) {
            this.itemSerializer = itemSerializer;
            return this;
        }

        public RouteBuilder searchFields(String... searchFields) {
            this.searchFields = searchFields;
            return this;
        }

        public RouteBuilder type(String type) {
            this.type = type;
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) {
            this.permission = permission;
            return this;
        }

        public RouteBuilder restrict(WicketAccessControl access) {
            this.access = access;
            return this;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteBuilder openApi(Consumer<OpenApiOperation> describe) {
            describe.accept(openApi);
            return this;
        }

        public RouteBuilder renderer(Function<Object, String> renderer) {
            this.renderer = renderer;
            return this;
        }

        public RouteBuilder nocache() {
            this.nocache = true;
            return this;
        }

        public void mount() {
            if (handler == null && itemListHandler == null) {
                throw new IllegalStateException("Route " + path + " has no handler");
            }
            if (itemListHandler != null && !openApi.hasResponse(200)) {
                JsonObject list = SchemaUtil.builder().type(JsonType.OBJECT)
                    .property("items", JsonType.ARRAY, null)
                    .property("total", JsonType.INTEGER, "Number of matching items")
                    .build();
                if (itemSchema != null) {
                    list.get("properties").getAsJsonObject().get("items").getAsJsonObject().add("items", itemSchema);
                }
                openApi.response(200, "Item list", TYPE_JSON, list);
            }
            routes.add(this);
        }

        /** The `:name` parameters if `requestPath` fits this route's path, else null. */
        private Map<String, String> match(String requestPath) {
            String[] pattern = path.split("/", -1);
            String[] actual = requestPath.split("/", -1);
            if (pattern.length != actual.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith(":") && !actual[i].isEmpty()) {
                    params.put(pattern[i].substring(1), actual[i]);
                } else if (!pattern[i].equals(actual[i])) {
                    return null;
                }
            }
            return params;
        }

        private boolean matches(JsonElement item, String search) {
            if (searchFields.length == 0) {
                return item.toString().toLowerCase(Locale.ROOT).contains(search);
            }
            if (!item.isJsonObject()) {
                return false;
            }
            JsonObject object = item.getAsJsonObject();
            for (String field : searchFields) {
                JsonElement value = object.get(field);
                if (value != null && value.isJsonPrimitive()
                    && value.getAsString().toLowerCase(Locale.ROOT).contains(search)) {
                    return true;
                }
            }
            return false;
        }
    }
}
