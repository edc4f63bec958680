// Stand-in for the host's status entity: a node of the gateway status tree. Metric values, health checks and
// supplied children are read at the moment the entity is read (toJson).
package com.garvozo.ignition.gateway.model.entity;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Entity {

    private static final Gson GSON = new Gson();

    private final EntityBuilder spec;
    private final List<Entity> addedChildren = new CopyOnWriteArrayList<>();

    Entity(EntityBuilder spec) {
        this.spec = spec;
    }

    public String getName() {
        return spec.name;
    }

    /** Adds a child entity configured by `configure`. */
    public Entity addChild(String name, Consumer<EntityBuilder> configure) {
        EntityBuilder builder = new EntityBuilder(name);
        configure.accept(builder);
        Entity child = builder.build();
        addedChildren.add(child);
        return child;
    }

    /** The added children followed by the supplied ones, as they are now. */
    public List<Entity> getChildren() {
        List<Entity> all = new ArrayList<>(addedChildren);
        if (spec.children != null) {
            spec.children.get().forEach(all::add);
        }
        return all;
    }

    /** The entity and its subtree, with the current metric values and health checks. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", spec.name);
        json.addProperty("description", spec.description);
        json.addProperty("iconUrl", spec.iconUrl);
        if (!spec.details.isEmpty()) {
            json.add("details", GSON.toJsonTree(spec.details));
        }
        if (spec.navigation != null) {
            json.add("navigation", GSON.toJsonTree(spec.navigation));
        }
        if (spec.diagnostics != null) {
            json.add("metrics", metricsJson(spec.diagnostics.metrics()));
            JsonObject checks = new JsonObject();
            spec.diagnostics.healthChecks().forEach((name, check) -> {
                HealthCheck.Result result = check.get();
                JsonObject r = new JsonObject();
                r.addProperty("healthy", result.isHealthy());
                r.addProperty("message", result.getMessage());
                checks.add(name, r);
            });
            json.add("healthChecks", checks);
        }
        if (spec.childCount != null) {
            json.addProperty("childCount", spec.childCount.getAsInt());
        }
        JsonArray children = new JsonArray();
        getChildren().forEach(c -> children.add(c.toJson()));
        json.add("children", children);
        return json;
    }

    private static JsonObject metricsJson(Map<String, Supplier<Metric>> metrics) {
        JsonObject json = new JsonObject();
        metrics.forEach((name, supplier) -> {
            Metric metric = supplier.get();
            JsonObject m = new JsonObject();
            if (metric instanceof Gauge<?> gauge) {
                m.add("value", GSON.toJsonTree(gauge.getValue()));
            }
            if (metric instanceof MetricBuilder.DescribedGauge described) {
                m.addProperty("description", described.description());
                m.addProperty("units", described.units());
            }
            json.add(name, m);
        });
        return json;
    }
}
