// Stand-in for the engine toolkit's data schema: named entities describing the report data.
package com.garvozo.snap.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class Schema {
    private final String name;
    private final Map<String, Entity> entities = new LinkedHashMap<>();

    public Schema(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void addEntity(Entity entity) {
        entities.put(entity.getName(), entity);
    }

    public Entity getEntity(String name) {
        return entities.get(name);
    }
}
