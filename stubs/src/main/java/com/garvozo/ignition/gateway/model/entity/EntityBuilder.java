// Stand-in for the host's status entity builder: name, description and details, icon, navigation, diagnostics
// (metrics and health checks, read through suppliers when the entity is read) and children.
package com.garvozo.ignition.gateway.model.entity;

import com.codahale.metrics.Metric;
import com.codahale.metrics.health.HealthCheck;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class EntityBuilder {

    final String name;
    String description;
    String iconUrl;
    final Map<String, String> details = new LinkedHashMap<>();
    Navigation navigation;
    DiagnosticComponent diagnostics;
    IntSupplier childCount;
    Supplier<Stream<Entity>> children;

    public EntityBuilder(String name) {
        this.name = name;
    }

    public EntityBuilder description(String description) {
        this.description = description;
        return this;
    }

    /** Fills the description and details through `describe`. */
    public EntityBuilder description(Consumer<EntityBuilder> describe) {
        describe.accept(this);
        return this;
    }

    public EntityBuilder addDetail(String key, String value) {
        details.put(key, value);
        return this;
    }

    public EntityBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public EntityBuilder navigation(String section, Consumer<Navigation> configure) {
        navigation = new Navigation(section);
        configure.accept(navigation);
        return this;
    }

    public EntityBuilder diagnostics(Consumer<DiagnosticComponentBuilder> configure) {
        DiagnosticComponentBuilder builder = new DiagnosticComponentBuilder(null, null);
        configure.accept(builder);
        return diagnostics(builder.build());
    }

    public EntityBuilder diagnostics(DiagnosticComponent diagnostics) {
        this.diagnostics = diagnostics;
        return this;
    }

    /** Children computed when the entity is read: their count and the entities themselves. */
    public EntityBuilder children(IntSupplier count, Supplier<Stream<Entity>> children) {
        this.childCount = count;
        this.children = children;
        return this;
    }

    public Entity build() {
        return new Entity(this);
    }

    /** Where the entity shows in the web UI navigation. */
    public static class Navigation {
        final String section;
        boolean inSectionOverview;
        final Map<String, String> actions = new LinkedHashMap<>();

        Navigation(String section) {
            this.section = section;
        }

        public Navigation includeInSectionOverview() {
            inSectionOverview = true;
            return this;
        }

        public Navigation navAction(String name, String path) {
            actions.put(name, path);
            return this;
        }
    }

    /** Named metrics and health checks, each read from its supplier when the entity is read. */
    public record DiagnosticComponent(String name, String description, Map<String, Supplier<Metric>> metrics,
                                      Map<String, Supplier<HealthCheck.Result>> healthChecks) {
    }

    public static class DiagnosticComponentBuilder {
        private final String name;
        private final String description;
        private final Map<String, Supplier<Metric>> metrics = new LinkedHashMap<>();
        private final Map<String, Supplier<HealthCheck.Result>> healthChecks = new LinkedHashMap<>();

        /** Name and description may be null. */
        public DiagnosticComponentBuilder(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public DiagnosticComponentBuilder metric(String name, Supplier<Metric> metric) {
            metrics.put(name, metric);
            return this;
        }

        public DiagnosticComponentBuilder healthcheck(String name, Supplier<HealthCheck.Result> check) {
            healthChecks.put(name, check);
            return this;
        }

        public DiagnosticComponent build() {
            return new DiagnosticComponent(name, description, new LinkedHashMap<>(metrics),
                new LinkedHashMap<>(healthChecks));
        }
    }
}
