// Stand-in for the host's OpenAPI description of one route, filled through RouteGroup's openApi(...) and served
// as part of the group's document at GET /data/<alias>/openapi.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;

public class OpenApiOperation {

    private final JsonObject operation = new JsonObject();
    private final JsonArray tags = new JsonArray();
    private final JsonArray parameters = new JsonArray();
    private final JsonObject responses = new JsonObject();

    public OpenApiOperation() {
        operation.add("tags", tags);
        operation.add("parameters", parameters);
        operation.add("responses", responses);
    }

    public OpenApiOperation tag(String tag) {
        tags.add(new JsonPrimitive(tag));
        return this;
    }

    public OpenApiOperation summary(String summary) {
        operation.addProperty("summary", summary);
        return this;
    }

    public OpenApiOperation description(String description) {
        operation.addProperty("description", description);
        return this;
    }

    public OpenApiOperation pathParameter(String name, String description, JsonType type) {
        parameters.add(parameter(name, "path", description, true, type, null));
        return this;
    }

    public OpenApiOperation queryParameter(String name, String description, boolean required, JsonType type,
                                           JsonObject example) {
        parameters.add(parameter(name, "query", description, required, type, example));
        return this;
    }

    public OpenApiOperation response(int status, String description) {
        return response(status, description, null, null);
    }

    public OpenApiOperation response(int status, String description, String contentType, JsonObject schema) {
        JsonObject response = new JsonObject();
        response.addProperty("description", description);
        if (contentType != null) {
            JsonObject media = new JsonObject();
            if (schema != null) {
                media.add("schema", schema);
            }
            JsonObject content = new JsonObject();
            content.add(contentType, media);
            response.add("content", content);
        }
        responses.add(String.valueOf(status), response);
        return this;
    }

    public boolean hasResponse(int status) {
        return responses.has(String.valueOf(status));
    }

    public JsonObject toJson() {
        return operation;
    }

    private static JsonObject parameter(String name, String in, String description, boolean required, JsonType type,
                                        JsonObject example) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("in", in);
        p.addProperty("description", description);
        p.addProperty("required", required);
        JsonObject schema = new JsonObject();
        schema.addProperty("type", type.toString());
        p.add("schema", schema);
        if (example != null) {
            p.add("example", example);
        }
        return p;
    }
}
