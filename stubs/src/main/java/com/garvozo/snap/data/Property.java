// Stand-in for the engine toolkit's data property: a named, typed field of an entity; relations point to an entity.
package com.garvozo.snap.data;

public class Property {

    public enum Type { String, Boolean, Number, Date, Relation, RelationList, Other }

    private final String name;
    private final Type type;
    private Entity relationEntity;
    private boolean privateProperty;

    public Property(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public Type getType() { return type; }

    /** Private properties are hidden from key browsers. */
    public boolean isPrivate() { return privateProperty; }

    /** True for a to-one or to-many relation. */
    public boolean isRelation() {
        return type == Type.Relation || type == Type.RelationList;
    }

    public Entity getRelationEntity() { return relationEntity; }
    public void setRelationEntity(Entity relationEntity) { this.relationEntity = relationEntity; }

    @Override
    public String toString() {
        return name;
    }
}
