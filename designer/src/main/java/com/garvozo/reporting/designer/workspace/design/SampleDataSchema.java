/*
 * Exposes a map of sample report data as an RMDataSource, returning the map itself as the dataset
 * along with a schema that describes it. The schema is one root entity whose properties are typed
 * from each value's class. Values holding query results, datasets or nested maps also get a
 * related entity from a createEntity overload, which recurses through nested maps and nested query
 * results.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;
import com.garvozo.rm.base.RMDataSource;
import com.garvozo.snap.data.Entity;
import com.garvozo.snap.data.Property;
import com.garvozo.snap.data.Schema;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SampleDataSchema extends RMDataSource {
    
    private final Map<String, Object> sampleData;
    
    private Schema schema = null;
    
    public SampleDataSchema(Map<String, Object> sampleData) {
        this.sampleData = sampleData;
    }
    
    @Override
    protected Map<String, Object> createDataset() {
        return sampleData;
    }
    
    @Override
    protected Schema createSchema() {
        // Built once on the first request and reused afterwards, so it describes the map as it was
        // at that time.
        if (schema == null) {
            schema = new Schema("root");
            schema.addEntity(createEntity("root", sampleData));
        }
        return schema;
    }
    
    private Entity createEntity(String entityKey, Map<String, Object> map) {
        Entity e = new Entity(entityKey);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = entry.getKey();
            Object obj = entry.getValue();
            // A null value has no class, and createProperty turns it into a String property.
            Property prop = createProperty(name, obj == null ? null : obj.getClass());
            // Only these three value kinds get a related entity; all other values stay plain typed
            // properties.
            if (obj instanceof QueryResults)
                prop.setRelationEntity(createEntity(name, (QueryResults) obj));
            else if (obj instanceof ReportAccessibleDataset)
                prop.setRelationEntity(createEntity(name, (ReportAccessibleDataset) obj));
            else if (obj instanceof Map)
                prop.setRelationEntity(createEntity(name, (Map) obj));
            e.addProperty(prop);
        }
        return e;
    }
    
    private Entity createEntity(String name, QueryResults results) {
        Entity e = new Entity(name);
        Dataset dataset = results.getCoreResults();
        // Each column of the core dataset becomes a property typed by that column's type.
        for (int c = 0; c < dataset.getColumnCount(); c++) {
            e.addProperty(createProperty(dataset.getColumnName(c), dataset.getColumnType(c)));
        }
        if (results.getNestedQueryResults() != null) {
            for (Map.Entry<String, QueryResults[]> entry : results.getNestedQueryResults().entrySet()) {
                Property prop = new Property(entry.getKey(), Property.Type.RelationList);
                // The nested entity is described from the first result only and is named by
                // joining with a dot, so parent orders with nested key lines gives orders.lines.
                // An empty array leaves the RelationList property without an entity.
                if (entry.getValue().length > 0) {
                    prop.setRelationEntity(createEntity(name + "." + prop.getName(), entry.getValue()[0]));
                }
                e.addProperty(prop);
            }
        }
        return e;
    }
    
    private Entity createEntity(String name, ReportAccessibleDataset rad) {
        Entity e = new Entity(name);
        Dataset dataset = rad.getUnderlyingDataset();
        // Only the columns are described here; no nested relations are added.
        for (int c = 0; c < dataset.getColumnCount(); c++) {
            e.addProperty(createProperty(dataset.getColumnName(c), dataset.getColumnType(c)));
        }
        return e;
    }
    
    private Property createProperty(String name, Class clazz) {
        Property.Type type = null;
        // The checks run in order and the first match wins: Boolean before Number, then Date, Map
        // as Relation, List as RelationList, and anything else as Other.
        if (clazz == null || clazz == String.class)
            type = Property.Type.String;
        else {
            if (TypeUtilities.isBoolean(clazz))
                type = Property.Type.Boolean;
            else if (TypeUtilities.isNumber(clazz))
                type = Property.Type.Number;
            else if (Date.class.isAssignableFrom(clazz))
                type = Property.Type.Date;
            else if (Map.class.isAssignableFrom(clazz))
                type = Property.Type.Relation;
            else if (List.class.isAssignableFrom(clazz))
                type = Property.Type.RelationList;
            else
                type = Property.Type.Other;
        }
        return new Property(name, type);
    }
}
