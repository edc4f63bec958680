// Stand-in for the host platform's ScriptContext: what the script running on this thread belongs
// to (project, description, tag reference location), kept per thread.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.tags.model.TagReferenceLocation;

import java.util.function.Consumer;

public final class ScriptContext {

    private static final ThreadLocal<ScriptContext> CURRENT = new ThreadLocal<>();

    private final String project;
    private final String description;
    private final TagReferenceLocation tagReferenceLocation;

    private ScriptContext(String project, String description, TagReferenceLocation tagReferenceLocation) {
        this.project = project;
        this.description = description;
        this.tagReferenceLocation = tagReferenceLocation;
    }

    /** The context of this thread, or null. */
    public static ScriptContext current() {
        return CURRENT.get();
    }

    public static void setDescription(String description) {
        ScriptContext current = CURRENT.get();
        CURRENT.set(current == null ? new ScriptContext(null, description, null)
            : new ScriptContext(current.project, description, current.tagReferenceLocation));
    }

    public static void clear() {
        CURRENT.remove();
    }

    /** Sets this thread's context, starting from the current one; closing restores the previous one. */
    public static ContextCloseable push(Consumer<Builder> setup) {
        ScriptContext previous = CURRENT.get();
        Builder builder = new Builder(previous);
        setup.accept(builder);
        CURRENT.set(new ScriptContext(builder.project, builder.description, builder.tagReferenceLocation));
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public String getProject() {
        return project;
    }

    public String getDescription() {
        return description;
    }

    public interface ContextCloseable extends AutoCloseable {
        @Override
        void close();
    }

    public static final class Builder {
        private String project;
        private String description;
        private TagReferenceLocation tagReferenceLocation;

        private Builder(ScriptContext from) {
            if (from != null) {
                project = from.project;
                description = from.description;
                tagReferenceLocation = from.tagReferenceLocation;
            }
        }

        public Builder project(String project) {
            this.project = project;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder tagReferenceLocation(TagReferenceLocation location) {
            this.tagReferenceLocation = location;
            return this;
        }
    }
}
