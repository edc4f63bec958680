// Stand-in for the host platform's lifecycle factory: one lifecycle per runnable project. It
// polls the project folders every 2 seconds (file times and sizes of the filtered resource
// types) and passes on projects that start or stop and resources created, modified or deleted,
// e.g. a report saved by the designer or edited on disk.
package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceCollectionLifecycleFactory<L extends ResourceCollectionLifecycle> {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceCollectionLifecycleFactory.class);
    private static final long POLL_MILLIS = 2000;

    private final ProjectManager projectManager;
    private final Map<String, L> lifecycles = new LinkedHashMap<>();
    /** Per project: resource path -> "modified time/size" of its data file. */
    private final Map<String, Map<ResourcePath, String>> stamps = new HashMap<>();
    private ScheduledExecutorService poller;

    protected ResourceCollectionLifecycleFactory(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public abstract L createLifecycle(RuntimeResourceCollection collection);

    /** The resource types the lifecycles are told about; the default names none. */
    protected ResourceFilter getResourceFilter() {
        return ResourceFilter.newBuilder().build();
    }

    public synchronized Collection<L> getLifecycles() {
        return List.copyOf(lifecycles.values());
    }

    public synchronized void startup() {
        poll();
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "resource-lifecycle-poll");
            t.setDaemon(true);
            return t;
        });
        poller.scheduleWithFixedDelay(this::pollSafely, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown() {
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        new ArrayList<>(lifecycles.keySet()).forEach(this::stop);
    }

    private void pollSafely() {
        try {
            synchronized (this) {
                if (poller != null) {
                    poll();
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Project poll failed", e);
        }
    }

    private void poll() {
        ResourceFilter filter = getResourceFilter();
        List<String> names = projectManager.getNames();
        for (String name : new ArrayList<>(lifecycles.keySet())) {
            if (!names.contains(name) || !projectManager.find(name).map(RuntimeResourceCollection::isRunnable).orElse(false)) {
                stop(name);
            }
        }
        for (String name : names) {
            try {
                pollProject(name, filter);
            } catch (RuntimeException e) {
                LOG.warn("Resource lifecycle of project {} failed", name, e);
            }
        }
    }

    private void pollProject(String name, ResourceFilter filter) {
        Optional<RuntimeResourceCollection> found = projectManager.find(name, filter);
        if (found.isPresent() && found.get().isRunnable()) {
            RuntimeResourceCollection collection = found.get();
            Map<ResourcePath, String> now = scan(collection, filter);
            L lifecycle = lifecycles.get(name);
            if (lifecycle == null) {
                lifecycle = createLifecycle(collection);
                lifecycles.put(name, lifecycle);
                stamps.put(name, now);
                lifecycle.onStartup(load(collection, now.keySet()));
                return;
            }
            Map<ResourcePath, String> before = stamps.put(name, now);
            List<ResourcePath> created = new ArrayList<>();
            List<ResourcePath> modified = new ArrayList<>();
            now.forEach((path, stamp) -> {
                String old = before.get(path);
                if (old == null) {
                    created.add(path);
                } else if (!old.equals(stamp)) {
                    modified.add(path);
                }
            });
            List<ResourceId> deleted = before.keySet().stream().filter(p -> !now.containsKey(p))
                .map(p -> new ResourceId(name, p.getResourceType(), p.getPath().toString()))
                .collect(Collectors.toList());
            if (!deleted.isEmpty()) {
                lifecycle.onResourcesDeleted(deleted);
            }
            if (!created.isEmpty()) {
                lifecycle.onResourcesCreated(load(collection, created));
            }
            if (!modified.isEmpty()) {
                lifecycle.onResourcesModified(load(collection, modified));
            }
        }
    }

    private void stop(String name) {
        L lifecycle = lifecycles.remove(name);
        Map<ResourcePath, String> last = stamps.remove(name);
        if (lifecycle != null) {
            lifecycle.onShutdown(last == null ? List.of() : last.keySet().stream()
                .map(p -> new ResourceId(name, p.getResourceType(), p.getPath().toString()))
                .collect(Collectors.toList()));
        }
    }

    private static List<Resource> load(RuntimeResourceCollection collection, Collection<ResourcePath> paths) {
        return paths.stream().map(collection::getResource).flatMap(Optional::stream)
            .filter(r -> !r.isFolder()).collect(Collectors.toList());
    }

    /** The data files of the filter's types, by resource path. */
    private static Map<ResourcePath, String> scan(RuntimeResourceCollection collection, ResourceFilter filter) {
        Map<ResourcePath, String> result = new HashMap<>();
        for (ResourceType type : filter.getResourceTypes()) {
            Path root = collection.folderOf(type.rootPath());
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.getFileName().toString().equals(RuntimeResourceCollection.DATA_FILE))
                    .filter(p -> !Objects.equals(p.getParent(), root))
                    .forEach(p -> {
                        try {
                            String stamp = Files.getLastModifiedTime(p).toMillis() + "/" + Files.size(p);
                            result.put(type.subPath(root.relativize(p.getParent()).toString().replace('\\', '/')), stamp);
                        } catch (IOException e) {
                            // removed while scanning: counts as absent
                        }
                    });
            } catch (IOException | UncheckedIOException e) {
                LOG.debug("Could not scan {}", root, e);
            }
        }
        return result;
    }
}
