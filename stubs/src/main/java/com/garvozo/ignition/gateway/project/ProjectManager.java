// Stand-in for the host platform's project manager, over the project folders. Carries both API
// generations: find/getNames (resource collections) and getProject/getProjectNames (projects).
// Each project gets its own script manager, created on first use and handed to the script
// manager initializer (the module hooks) once one is set.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ProjectManager {

    private final ProjectFolders folders;
    private final TagHistoryManager tagHistoryManager;
    private final Map<String, ScriptManager> scriptManagers = new ConcurrentHashMap<>();
    private final List<Consumer<ScriptManager>> scriptManagerInitializers = new ArrayList<>();

    public ProjectManager(ProjectFolders folders, TagHistoryManager tagHistoryManager) {
        this.folders = folders;
        this.tagHistoryManager = tagHistoryManager;
    }

    public ProjectFolders getProjectFolders() {
        return folders;
    }

    public List<String> getNames() {
        return folders.names();
    }

    public List<String> getProjectNames() {
        return folders.names();
    }

    public Optional<RuntimeResourceCollection> find(String name) {
        return find(name, null);
    }

    /** The project with every resource type the filter names (all types for a null filter). */
    public Optional<RuntimeResourceCollection> find(String name, ResourceFilter filter) {
        if (name == null || name.isEmpty() || !Files.isDirectory(folders.projectDir(name))) {
            return Optional.empty();
        }
        boolean enabled = Boolean.parseBoolean(folders.properties(name).getProperty("enabled", "true").trim());
        return Optional.of(new RuntimeResourceCollection(name, folders.projectDir(name), enabled, filter));
    }

    public Optional<RuntimeProject> getProject(String name, com.garvozo.ignition.gateway.project.ResourceFilter filter) {
        return find(name, filter.toResourceCollectionFilter()).map(RuntimeProject::new);
    }

    /** The int selects what the host loads; the stand-in always loads every resource type. */
    public Optional<RuntimeProject> getProject(String name, int flags) {
        return find(name).map(RuntimeProject::new);
    }

    public GlobalProps getProjectProps(String name) throws ProjectNotFoundException {
        if (find(name).isEmpty()) {
            throw new ProjectNotFoundException(name);
        }
        Properties props = folders.properties(name);
        return new GlobalProps(
            props.getProperty("default.database"),
            props.getProperty("default.tag.provider"),
            props.getProperty("auth.profile")
        );
    }

    /** The project's script manager; null when there is no such project. */
    public ScriptManager getProjectScriptManager(String name) {
        if (find(name).isEmpty()) {
            return null;
        }
        return scriptManagers.computeIfAbsent(name, n -> {
            ScriptManager manager = new ScriptManager();
            synchronized (scriptManagerInitializers) {
                scriptManagerInitializers.forEach(init -> init.accept(manager));
            }
            return manager;
        });
    }

    /** Runs {@code initializer} on every project script manager, now and when one is created. */
    public void addScriptManagerInitializer(Consumer<ScriptManager> initializer) {
        synchronized (scriptManagerInitializers) {
            scriptManagerInitializers.add(initializer);
            scriptManagers.values().forEach(initializer);
        }
    }

    public TagHistoryManager getProjectTagHistoryManager(String name) {
        return tagHistoryManager;
    }
}
