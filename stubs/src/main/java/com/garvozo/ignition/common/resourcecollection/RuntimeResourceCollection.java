// Stand-in for the host platform's runtime project (new API generation), read from a project
// folder: a resource of type (moduleId, typeId) at path p is the folder
// <project>/<moduleId>/<typeId>/<p>/ ; its bytes are data.bin there (no data.bin: a folder), and
// an optional documentation.txt holds its documentation.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuntimeResourceCollection implements ResourceCollection {

    public static final String DATA_FILE = "data.bin";
    public static final String DOCUMENTATION_FILE = "documentation.txt";

    private final String name;
    private final Path dir;
    private final boolean enabled;
    private final ResourceFilter filter;

    /** {@code filter} null shows every resource type. */
    public RuntimeResourceCollection(String name, Path dir, boolean enabled, ResourceFilter filter) {
        this.name = name;
        this.dir = dir;
        this.enabled = enabled;
        this.filter = filter;
    }

    @Override
    public String getName() {
        return name;
    }

    public Path getDirectory() {
        return dir;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunnable() {
        return enabled && Files.isDirectory(dir);
    }

    /** Fails when the project folder is gone. */
    public RuntimeResourceCollection validateOrThrow() {
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("Project folder missing: " + dir);
        }
        return this;
    }

    /** The folder holding resources of this type and path. */
    public Path folderOf(ResourcePath path) {
        ResourceType type = path.getResourceType();
        Path folder = dir.resolve(type.moduleId()).resolve(type.typeId());
        for (String part : path.getPath().getParts()) {
            folder = folder.resolve(part);
        }
        return folder;
    }

    @Override
    public Optional<Resource> getResource(ResourcePath path) {
        if (filter != null && !filter.accepts(path.getResourceType())) {
            return Optional.empty();
        }
        Path folder = folderOf(path);
        if (!Files.isDirectory(folder)) {
            return Optional.empty();
        }
        try {
            Path data = folder.resolve(DATA_FILE);
            Path doc = folder.resolve(DOCUMENTATION_FILE);
            return Optional.of(new Resource(
                name,
                path,
                Files.isRegularFile(data) ? new ImmutableBytes(Files.readAllBytes(data)) : null,
                Files.isRegularFile(doc) ? Files.readString(doc, StandardCharsets.UTF_8) : ""
            ));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The resources and folders directly inside the folder at the path, ordered by name. */
    @Override
    public Optional<Collection<Resource>> browse(ResourcePath path) {
        if (filter != null && !filter.accepts(path.getResourceType())) {
            return Optional.empty();
        }
        Path folder = folderOf(path);
        if (!Files.isDirectory(folder)) {
            return path.isResourceTypeFolder() ? Optional.of(List.of()) : Optional.empty();
        }
        String prefix = path.isResourceTypeFolder() ? "" : path.getFolderPath() + "/";
        try (Stream<Path> children = Files.list(folder)) {
            return Optional.of(children.filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .map(n -> getResource(path.getResourceType().subPath(prefix + n)).orElseThrow())
                .collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every resource (not folder) of the type, ordered by path. */
    public List<Resource> getResourcesOfType(ResourceType type) {
        if (filter != null && !filter.accepts(type)) {
            return List.of();
        }
        Path root = folderOf(type.rootPath());
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.getFileName().toString().equals(DATA_FILE) && Files.isRegularFile(p))
                .map(p -> root.relativize(p.getParent()).toString().replace('\\', '/'))
                .filter(p -> !p.isEmpty())
                .sorted()
                .map(p -> getResource(type.subPath(p)).orElseThrow())
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
