// Stand-in for the host's web resource manager: the web UI navigation model, where modules add categories.
// The WebServer lists it as JSON at GET /data/navigation.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WebResourceManager {

    private final NavigationModel navigationModel = new NavigationModel();

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    public static class NavigationModel {
        private final Section services = new Section();

        public Section getServices() {
            return services;
        }
    }

    public static class Section {
        private final List<Category> categories = new CopyOnWriteArrayList<>();

        public Category addCategory(String name, Consumer<Category> configure) {
            Category category = new Category(name);
            configure.accept(category);
            categories.add(category);
            return category;
        }

        /** The categories ordered by position. */
        public List<Category> getCategories() {
            return categories.stream().sorted(Comparator.comparingInt(c -> c.position)).toList();
        }
    }

    public static class Category {
        private final String name;
        private String label;
        private String mountPath;
        private String mountTitle;
        private SystemJsModule module;
        private PermissionType requiredPermission;
        private int position;

        Category(String name) {
            this.name = name;
        }

        public Category label(String label) {
            this.label = label;
            return this;
        }

        /** The page at `path` titled `title`, drawn by the script module. */
        public Category mount(String path, String title, SystemJsModule module) {
            this.mountPath = path;
            this.mountTitle = title;
            this.module = module;
            return this;
        }

        public Category requiredPermission(PermissionType requiredPermission) {
            this.requiredPermission = requiredPermission;
            return this;
        }

        public Category position(int position) {
            this.position = position;
            return this;
        }
    }
}
