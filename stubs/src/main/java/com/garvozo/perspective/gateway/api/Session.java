// Stand-in for the host's Perspective session: one client that opened one view of a project. The view is
// read from <project>/com.garvozo.perspective/views/<view path>/view.json, plain JSON:
//   {"root": {"type": "<component type>", "props": {...}, "children": [<components like root>]}}
// Each component starts with its type's default props (components file), then the view's props, and gets the
// model delegate registered for its type. Every event a delegate fires is kept in memory and, when the system
// property perspective.events.file names a file, appended to it as a JSON line.
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Session {

    public static final String EVENTS_FILE_PROPERTY = "perspective.events.file";

    private static final Logger LOG = LoggerFactory.getLogger(Session.class);
    private static final Object EVENTS_FILE_LOCK = new Object();

    private final GatewayContext gatewayContext;
    private final PerspectiveContext perspectiveContext;
    private final String projectName;
    private final String viewPath;
    private final PropertyTree sessionProps = new PropertyTree();
    private final ExecutorService queue;
    private final List<Component> components = new ArrayList<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();

    /** An event a component's delegate fired: its component index, name and JSON payload. */
    public record Event(int component, String name, String payload) {
    }

    private Session(GatewayContext gatewayContext, String projectName, String viewPath) {
        this.gatewayContext = gatewayContext;
        this.perspectiveContext = PerspectiveContext.get(gatewayContext);
        this.projectName = projectName;
        this.viewPath = viewPath;
        this.queue = Executors.newSingleThreadExecutor(PerspectiveContext.daemon("perspective-session-" + projectName));
    }

    /** Opens the view of the project, creates its components and starts their delegates. */
    public static Session open(GatewayContext context, String projectName, String viewPath) throws IOException {
        Path viewFile = context.getProjectManager().getProjectFolders().projectDir(projectName)
                .resolve("com.garvozo.perspective").resolve("views").resolve(viewPath).resolve("view.json");
        JsonElement view = JsonParser.parseString(Files.readString(viewFile, StandardCharsets.UTF_8));
        Session session = new Session(context, projectName, viewPath);
        session.addComponent(view.getAsJsonObject().getAsJsonObject("root"));
        session.onQueue(() -> session.components.forEach(c -> {
            if (c.getDelegate() != null) {
                c.getDelegate().startup();
            }
        }));
        return session;
    }

    private void addComponent(com.google.gson.JsonObject json) {
        Component component = new Component(this, components.size(), json.get("type").getAsString());
        components.add(component);
        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        ComponentDescriptor descriptor = perspectiveContext.getComponentRegistry().get(component.getType());
        if (descriptor != null) {
            descriptor.defaultProps().unwrap().entrySet().forEach(e -> props.write(e.getKey(), toJava(e.getValue())));
        }
        if (json.has("props")) {
            json.getAsJsonObject("props").entrySet().forEach(e -> props.write(e.getKey(), toJava(e.getValue())));
        }
        component.setDelegate(perspectiveContext.getComponentModelDelegateRegistry().create(component));
        if (json.has("children")) {
            json.getAsJsonArray("children").forEach(child -> addComponent(child.getAsJsonObject()));
        }
    }

    /** JSON as plain Java: objects as maps, arrays as lists, numbers as Long or Double. */
    private static Object toJava(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String s = p.getAsString();
            return s.contains(".") || s.contains("e") || s.contains("E") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
        }
        return p.getAsString();
    }

    public String getProjectName() {
        return projectName;
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public PerspectiveContext getPerspectiveContext() {
        return perspectiveContext;
    }

    /** The session's own props. */
    public PropertyTree getPropertyTreeOf(PropertyType type) {
        return sessionProps;
    }

    /** The session's queue: work that reads or writes props runs here, one task at a time. */
    public ExecutorService queue() {
        return queue;
    }

    /** The view's components, depth first from the root (index 0). */
    public List<Component> getComponents() {
        return components;
    }

    /** The events fired so far, oldest first. */
    public List<Event> getEvents() {
        return List.copyOf(events);
    }

    /** Sets a prop of a component as the client would (on the session queue) and waits until it is delivered. */
    public void setProp(int componentIndex, String name, Object value) {
        Component component = components.get(componentIndex);
        onQueue(() -> component.getPropertyTreeOf(PropertyType.props).write(name, value));
    }

    /** Stops the delegates, the queue and the session's fetchables. */
    public void close() {
        onQueue(() -> components.forEach(c -> {
            if (c.getDelegate() != null && c.getDelegate().isRunning()) {
                c.getDelegate().shutdown();
            }
        }));
        queue.shutdown();
        perspectiveContext.getFetchableCache().removeAll(this);
    }

    void recordEvent(Component component, String name, JsonObject payload) {
        Event event = new Event(component.getIndex(), name, payload.toString());
        events.add(event);
        String file = System.getProperty(EVENTS_FILE_PROPERTY);
        if (file != null && !file.isBlank()) {
            com.google.gson.JsonObject line = new com.google.gson.JsonObject();
            line.addProperty("project", projectName);
            line.addProperty("view", viewPath);
            line.addProperty("component", event.component());
            line.addProperty("event", name);
            line.add("payload", payload.unwrap());
            synchronized (EVENTS_FILE_LOCK) {
                try {
                    Files.writeString(Path.of(file), line + System.lineSeparator(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    LOG.warn("Could not append the event to {}", file, e);
                }
            }
        }
    }

    private void onQueue(Runnable task) {
        try {
            queue.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        }
    }
}
