// Stand-in for the host's Perspective component definition file parser. The file is plain JSON:
// {"components":[{"id":"<component type>","props":{<default prop values>}}, ...]}
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultPropJsonFileParser {

    /** Reads the definitions, keyed by their "id"; the hash is the SHA-256 of the file's bytes. */
    public JsonDefParseResult parse(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No component definition file");
        }
        byte[] bytes;
        try (in) {
            bytes = in.readAllBytes();
        }
        Map<String, JsonObject> components = new LinkedHashMap<>();
        for (com.google.gson.JsonElement def : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("components")) {
            com.google.gson.JsonObject object = def.getAsJsonObject();
            if (!object.has("id")) {
                throw new IOException("A component definition has no \"id\": " + object);
            }
            components.put(object.get("id").getAsString(), (JsonObject) JsonElement.wrap(object));
        }
        return new JsonDefParseResult(components, sha256(bytes));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class JsonDefParseResult {

        public final Map<String, JsonObject> components;
        public final String hash;

        public JsonDefParseResult(Map<String, JsonObject> components, String hash) {
            this.components = components;
            this.hash = hash;
        }
    }
}
