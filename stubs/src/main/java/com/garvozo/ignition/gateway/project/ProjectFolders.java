// Stand-in host: the projects folder, one sub-folder per project. A project may have a
// project.properties file with these keys:
//   enabled               true|false (default true)
//   default.database      name of the project's default database connection
//   default.tag.provider  name of the project's default tag provider
//   auth.profile          name of the project's user source (authentication profile)
package com.garvozo.ignition.gateway.project;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProjectFolders {

    public static final String PROJECT_PROPERTIES = "project.properties";

    private final Path projectsDir;

    public ProjectFolders(Path projectsDir) {
        this.projectsDir = projectsDir;
    }

    public Path getProjectsDir() {
        return projectsDir;
    }

    public Path projectDir(String project) {
        return projectsDir.resolve(project);
    }

    /** The names of the project folders, sorted. */
    public List<String> names() {
        if (!Files.isDirectory(projectsDir)) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(projectsDir)) {
            return dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                .filter(n -> !n.startsWith(".")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The project's project.properties; empty when it has none. */
    public Properties properties(String project) {
        Properties props = new Properties();
        Path file = projectDir(project).resolve(PROJECT_PROPERTIES);
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return props;
    }
}
