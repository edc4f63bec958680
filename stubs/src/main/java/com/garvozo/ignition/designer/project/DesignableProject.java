// Stand-in for the host designer's project: the open project's folder (the same folder the
// gateway reads, see RuntimeResourceCollection for the layout). Creating, renaming and deleting
// resources writes to the folder at once; edits committed by the resource editors are held until
// save() writes them to data.bin, where the gateway's folder poll picks them up.
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DesignableProject implements ResourceCollection {

    private final RuntimeResourceCollection folder;
    private final Map<ResourcePath, Resource> pending = new LinkedHashMap<>();
    private final List<ResourceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> dirtyListeners = new CopyOnWriteArrayList<>();

    public DesignableProject(String name, Path dir) {
        this.folder = new RuntimeResourceCollection(name, dir, true, null);
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public Path getDirectory() {
        return folder.getDirectory();
    }

    @Override
    public synchronized Optional<Resource> getResource(ResourcePath path) {
        Resource edited = pending.get(path);
        return edited != null ? Optional.of(edited) : folder.getResource(path);
    }

    /** The resources and folders directly inside a folder; empty when there is no such folder. */
    public synchronized Optional<Collection<Resource>> browse(ResourcePath path) {
        Path dir = folder.folderOf(path);
        if (!Files.isDirectory(dir)) {
            return path.getPath().getParts().isEmpty() ? Optional.of(List.of()) : Optional.empty();
        }
        try (Stream<Path> children = Files.list(dir)) {
            return Optional.of(children.filter(Files::isDirectory)
                .map(p -> child(path, p.getFileName().toString()))
                .sorted(Comparator.comparing(p -> p.getName().toLowerCase()))
                .map(p -> getResource(p).orElseThrow())
                .collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized List<Resource> getResourcesOfType(ResourceType type) {
        return folder.getResourcesOfType(type).stream()
            .map(r -> pending.getOrDefault(r.getResourcePath(), r)).collect(Collectors.toList());
    }

    public static ResourcePath child(ResourcePath parent, String name) {
        String p = parent.getPath().toString();
        return new ResourcePath(parent.getResourceType(), p.isEmpty() ? name : p + "/" + name);
    }

    public static ResourcePath parent(ResourcePath path) {
        List<String> parts = path.getPath().getParts();
        return new ResourcePath(path.getResourceType(), String.join("/", parts.subList(0, Math.max(0, parts.size() - 1))));
    }

    public boolean exists(ResourcePath path) {
        return Files.isDirectory(folder.folderOf(path));
    }

    /**
     * A resource built by {@code init}, written at once; fails when the path is taken or when
     * {@code init} put no data (folders are made by createFolder).
     */
    public synchronized Resource createResource(ResourcePath path, Consumer<ResourceBuilder> init) {
        if (exists(path)) {
            throw new IllegalArgumentException("Resource already exists: " + path);
        }
        ResourceBuilder builder = new ResourceBuilder(getName(), path);
        init.accept(builder);
        if (builder.getData() == null) {
            throw new IllegalStateException("No data for the new resource " + path);
        }
        write(path, builder.getData(), builder.getDocumentation());
        Resource created = getResource(path).orElseThrow();
        fire(l -> l.resourcesCreated(getName(), List.of(new ChangeOperation.CreateResourceOperation(created))), created);
        return created;
    }

    /** Like createResource, but a taken name gets a number appended ("Report 2"). */
    public synchronized Resource createResourceSafe(ResourcePath path, Consumer<ResourceBuilder> init) {
        return createResource(freePath(path), init);
    }

    public synchronized ResourcePath freePath(ResourcePath path) {
        ResourcePath candidate = path;
        for (int i = 1; exists(candidate); i++) {
            candidate = child(parent(path), path.getName() + " " + (i + 1));
        }
        return candidate;
    }

    public synchronized Resource createFolder(ResourcePath path) {
        try {
            Files.createDirectories(folder.folderOf(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Resource created = getResource(path).orElseThrow();
        fire(l -> l.resourcesCreated(getName(), List.of(new ChangeOperation.CreateResourceOperation(created))), created);
        return created;
    }

    /** Holds new bytes of an existing resource until {@link #save()}. */
    public synchronized void modify(ResourcePath path, ResourceBuilder builder) {
        Resource before = getResource(path).orElseThrow();
        ImmutableBytes data = builder.getData();
        String doc = builder.getDocumentation() != null ? builder.getDocumentation() : before.getDocumentation();
        Resource after = new Resource(getName(), path, data, doc);
        if (before.getData().equals(Optional.ofNullable(data)) && String.valueOf(doc).equals(String.valueOf(before.getDocumentation()))) {
            return;
        }
        pending.put(path, after);
        dirtyListeners.forEach(Runnable::run);
        fire(l -> l.resourcesModified(getName(), List.of(new ChangeOperation.ModifyResourceOperation(after))), after);
    }

    public synchronized void delete(ResourcePath path) {
        Resource gone = getResource(path).orElse(null);
        if (gone == null) {
            return;
        }
        pending.keySet().removeIf(p -> isInside(p, path));
        deleteTree(folder.folderOf(path));
        fire(l -> l.resourcesDeleted(getName(), List.of(new ChangeOperation.DeleteResourceOperation(gone.getResourceId()))), gone);
    }

    /** Moves a resource or folder to a new name in the same folder; returns the new path. */
    public synchronized ResourcePath rename(ResourcePath path, String newName) {
        ResourcePath target = child(parent(path), newName);
        if (exists(target)) {
            throw new IllegalArgumentException("Name already in use: " + newName);
        }
        Resource gone = getResource(path).orElseThrow();
        Map<ResourcePath, Resource> moved = new LinkedHashMap<>();
        pending.entrySet().removeIf(e -> {
            if (isInside(e.getKey(), path)) {
                String rest = e.getKey().getPath().toString().substring(path.getPath().toString().length());
                ResourcePath to = new ResourcePath(path.getResourceType(), target.getPath() + rest);
                moved.put(to, new Resource(getName(), to, e.getValue().getData().orElse(null), e.getValue().getDocumentation()));
                return true;
            }
            return false;
        });
        try {
            Files.move(folder.folderOf(path), folder.folderOf(target));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pending.putAll(moved);
        Resource created = getResource(target).orElseThrow();
        fire(l -> l.resourcesDeleted(getName(), List.of(new ChangeOperation.DeleteResourceOperation(gone.getResourceId()))), gone);
        fire(l -> l.resourcesCreated(getName(), List.of(new ChangeOperation.CreateResourceOperation(created))), created);
        return target;
    }

    public synchronized boolean isDirty() {
        return !pending.isEmpty();
    }

    /** Writes every held edit to the project folder. */
    public synchronized void save() {
        for (Resource r : pending.values()) {
            write(r.getResourcePath(), r.getData().orElse(null), r.getDocumentation());
        }
        pending.clear();
        dirtyListeners.forEach(Runnable::run);
    }

    /** When the resource's data was last written (0 when unknown). */
    public long lastModified(ResourcePath path) {
        try {
            Path data = folder.folderOf(path).resolve(RuntimeResourceCollection.DATA_FILE);
            return Files.isRegularFile(data) ? Files.getLastModifiedTime(data).toMillis() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public void addResourceListener(ResourceListener listener) {
        listeners.add(listener);
    }

    public void removeResourceListener(ResourceListener listener) {
        listeners.remove(listener);
    }

    /** Told when edits are held or saved. */
    public void addDirtyListener(Runnable listener) {
        dirtyListeners.add(listener);
    }

    private void write(ResourcePath path, ImmutableBytes data, String documentation) {
        Path dir = folder.folderOf(path);
        try {
            Files.createDirectories(dir);
            if (data != null) {
                Files.write(dir.resolve(RuntimeResourceCollection.DATA_FILE), data.getBytes());
            }
            Path doc = dir.resolve(RuntimeResourceCollection.DOCUMENTATION_FILE);
            if (documentation != null && !documentation.isEmpty()) {
                Files.writeString(doc, documentation, StandardCharsets.UTF_8);
            } else {
                Files.deleteIfExists(doc);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isInside(ResourcePath p, ResourcePath folder) {
        String f = folder.getPath().toString();
        String s = p.getPath().toString();
        return p.getResourceType().equals(folder.getResourceType()) && (s.equals(f) || f.isEmpty() || s.startsWith(f + "/"));
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            List<Path> paths = all.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path p : paths) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void fire(Consumer<ResourceListener> event, Resource about) {
        for (ResourceListener l : new ArrayList<>(listeners)) {
            ResourceFilter filter = l.getResourceFilter();
            if (filter == null || filter.accepts(about.getResourceType())) {
                event.accept(l);
            }
        }
    }
}
