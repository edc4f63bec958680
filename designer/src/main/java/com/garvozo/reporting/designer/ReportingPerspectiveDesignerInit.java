/*
 * Registers the reporting module's Perspective components and a report-path suggestion source with
 * the designer. `init` parses a bundled component JSON file and builds a descriptor from each
 * component definition in it. It then registers each descriptor with the designer component
 * registry and adds a "report-paths" suggestion source. That source calls `getReportPaths` on
 * every request, so its list follows the project's current report resources.
 */
package com.garvozo.reporting.designer;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.DefaultPropJsonFileParser;
import com.garvozo.perspective.common.api.ComponentDescriptorImpl;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.designer.DesignerComponentRegistry;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.resource.ReportResource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

class ReportingPerspectiveDesignerInit {

    /**
     * The logger name is "reporting." plus the simple class name, giving
     * "reporting.ReportingPerspectiveDesignerInit".
     */
    private static final LoggerEx log =
        LoggerEx.newBuilder().build("reporting." + ReportingPerspectiveDesignerInit.class.getSimpleName());

    static void init(DesignerContext context) {
        PerspectiveDesignerInterface perspectiveDesigner = PerspectiveDesignerInterface.get(context);
        DesignerComponentRegistry registry = perspectiveDesigner.getDesignerComponentRegistry();

        // Register components
        DefaultPropJsonFileParser.JsonDefParseResult propertyObjects;
        // If the JSON cannot be read or parsed, the early return skips component registration and
        // also the suggestion source registered at the end of this method.
        try {
            propertyObjects = new DefaultPropJsonFileParser().parse(ReportingModule.class.getResourceAsStream(
                "/reporting-components.components.json"));
        } catch (Exception e) {
            log.warn("Unable to read component descriptor: reporting-components.components.json", e);
            return;
        }
        propertyObjects.components.forEach((id, compDef) -> {
            // A definition without its own "id" takes its map key as the id, so the descriptor
            // built from the JSON carries it.
            if (null == JsonUtilities.readString(compDef, "id", null)) {
                compDef.addProperty("id", id);
            }
            try {
                // The icon file is named after the text following the last dot in the id; for
                // example, "a.report-viewer" gives "/images/components/report-viewer.svg".
                String iconPath = "/images/components/" + StringUtils.substringAfterLast(id, ".") + ".svg";
                // Every component registered here uses this same thumbnail image.
                String thumbnailPath = "/images/components/thumbnails/report-viewer.png";
                ComponentDescriptorImpl.ComponentBuilder builder = ComponentDescriptorImpl.fromJson(
                    compDef,
                    "com.garvozo.reporting",
                    (path) -> InteractiveSvgIcon.createIcon(iconPath),
                    (name, size) -> ComponentRegistry.fetchImage(ReportingPerspectiveDesignerInit.class.getResource(thumbnailPath)),
                    propertyObjects.hash);
                registry.registerComponent(builder.build());
            } catch (Exception ex) {
                log.warnf(
                    "Unable to build component descriptor for id=\"%s\", component will not be registered with "
                        + "Perspective module.",
                    id, ex);
            }
        });

        // Paths are collected on the calling thread each time the source is queried, so the future
        // is handed back already completed.
        perspectiveDesigner.getSuggestionSourceRegistry().registerSuggestionSource(
            "report-paths",
            (node, schema) -> CompletableFuture.completedFuture(getReportPaths(context))
        );
    }

    private static Map<String, JsonElement> getReportPaths(DesignerContext context) {
        // `LinkedHashMap` keeps the comparator's sort order. The key and the value are both the
        // folder path, so resources sharing a folder path collapse into one entry.
        Map<String, JsonElement> map = new LinkedHashMap<>();

        DesignableProject project = context.getProject();
        // The assert only runs when assertions are enabled; the next line relies on a project
        // being open.
        assert project != null;

        project.getResourcesOfType(ReportResource.RESOURCE_TYPE).stream()
            .sorted(FolderNode.RESOURCE_COMPARATOR)
            .forEachOrdered(resource -> map.put(resource.getFolderPath(), new JsonPrimitive(resource.getFolderPath())));

        return map;
    }
}
