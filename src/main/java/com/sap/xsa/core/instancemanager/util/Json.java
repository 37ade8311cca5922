/*
 * Wraps a single Gson JsonElement and supports path lookup, typed conversion, in-place editing and
 * recursive merging on it. Every object conversion goes through one static GsonBuilder that knows
 * how to write and read LocalDateTime and how to embed Json instances as plain trees. Lookups
 * return new wrappers around nodes of the same tree, so edits made through a returned wrapper
 * change the parent document. Slash-separated paths such as "a/b[2]/c" are parsed by the nested
 * JsonPath, which reads nodes and also creates missing intermediate objects for addPath.
 */
package com.sap.xsa.core.instancemanager.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Reader;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Json {

    /**
     * Declared before the static block, so that block finds it already built. Each conversion
     * calls create() on it, so the adapters registered here apply to every Gson instance it
     * produces.
     */
    private final static GsonBuilder gsonBuilder = getGsonBuilder();
    static {
        // Parses a zoned date-time string, then drops the zone without converting, keeping the
        // wall-clock fields as written.
        gsonBuilder.registerTypeAdapter(LocalDateTime.class,  (JsonDeserializer<LocalDateTime>) (json, type, jsonDeserializationContext) -> ZonedDateTime.parse(json.getAsJsonPrimitive().getAsString()).toLocalDateTime());
        // Writes the value as a ZonedDateTime string in the JVM default zone; the deserializer
        // above reads it back to the same local fields.
        gsonBuilder.registerTypeAdapter(LocalDateTime.class, (JsonSerializer<LocalDateTime>) (src, typeOfSrc, context) -> serializeLocalDateTime(src, typeOfSrc, context));
    }

    /**
     * May be Java null when get is called on a path that does not resolve; isNull, getAs and
     * toString all handle that case.
     */
    private final JsonElement root;

    Json(JsonElement root) {
        this.root = root;
    }

    public static Json newObject() {
        return new Json(new JsonObject());
    }

    public static Json newArray() {
        return new Json(new JsonArray());
    }

    /**
     * A null input yields a wrapper around JSON null rather than null. A parse failure is rethrown
     * as JsonException with the Gson error as its cause.
     */
    public static Json fromString(String jsonData) {
        if (jsonData == null) {
            return new Json(JsonNull.INSTANCE);
        }
        JsonElement jsonElement;
        try {
            jsonElement = new JsonParser().parse(jsonData);
        } catch (JsonParseException e) {
            throw new JsonException("Failed to parse JSON data", e);
        }
        return new Json(jsonElement);
    }

    public static Json fromReader(Reader reader) {
        JsonElement jsonElement;
        try {
            jsonElement = new JsonParser().parse(reader);
        } catch (JsonParseException e) {
            throw new JsonException("Failed to parse JSON data", e);
        }
        return new Json(jsonElement);
    }

    public static Json fromObject(Object object) {
        JsonElement jsonElement = gsonBuilder.create().toJsonTree(object);
        return new Json(jsonElement);
    }

    public boolean isObject() {
        return root instanceof JsonObject;
    }

    public boolean isArray() {
        return root instanceof JsonArray;
    }

    public boolean isPrimitive() {
        return root instanceof JsonPrimitive;
    }

    public boolean isNull() {
        return root == null || root instanceof JsonNull;
    }

    /**
     * Counts array elements or object keys; a primitive or null wrapper has no size and throws.
     */
    public int size() {
        if (isArray())
            return ((JsonArray) root).size();
        else if (isObject())
            return ((JsonObject) root).entrySet().size();
        throw new IllegalStateException("Json element is neither an array, nor an object");
    }

    public String getString(String path) {
        // A path that does not resolve gives a wrapper with a null root, for which getString
        // returns null; the overload below then substitutes defaultValue.
        Json element = get(path);
        return element == null ? null : element.getString();
    }

    public String getString(String path, String defaultValue) {
        String result = getString(path);
        return result == null ? defaultValue : result;
    }

    public String getString() {
        return isNull() ? null : root.getAsString();
    }

    public Boolean getBoolean() {
        // A missing element or a JSON null reads as false, not null.
        return !isNull() && root.getAsBoolean();
    }

    public <T> T getAs(String path, Class<T> type) {
        return get(path).getAs(type);
    }

    /**
     * Uses a fresh Gson from the shared builder so the LocalDateTime and Json adapters apply. A
     * null root returns null without calling Gson, and on failure the whole document is included
     * in the message.
     */
    public <T> T getAs(Class<T> type) {
        try {
            return root == null ? null : gsonBuilder.create().fromJson(root, type);
        } catch (JsonParseException e) {
            throw new JsonException("Failed to convert json to " + type.getCanonicalName() + ": " + this.toString(), e);
        }
    }

    public <T> T getAs(Type type) {
        try {
            return root == null ? null : gsonBuilder.create().fromJson(root, type);
        } catch (JsonParseException e) {
            throw new JsonException("Failed to convert json to " + type.getTypeName() + ": " + this.toString(), e);
        }
    }

    public JsonElement getAsJsonElement(){
        return root;
    }

    /**
     * Example: on {"a":{"b":[1,2]}} the path "a/b[1]" yields a wrapper around 2, while "a/x"
     * yields a wrapper whose root is Java null.
     */
    public Json get(String path) {
        JsonPath jsonPath = new JsonPath(path);
        return new Json(jsonPath.getElement(root));
    }

    public String toString() {
        return root == null ? null : root.toString();
    }

    /**
     * Copies by printing and reparsing, so the result shares no nodes with this one. A Java null
     * root prints as null and therefore copies to a JSON null wrapper.
     */
    public Json deepCopy() {
        return fromString(toString());
    }

    /**
     * Each returned wrapper points at a live element of this array, so edits through it change
     * this array.
     */
    public Json[] getArray() {
        if (root instanceof JsonArray) {
            JsonArray array = root.getAsJsonArray();
            Json[] result = new Json[array.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new Json(array.get(i));
            }
            return result;
        }
        throw new IllegalStateException("Json element isn't an array");
    }

    public void addProperty(String key, String value) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            rootObject.addProperty(key, value);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    /**
     * Example: addPath("a/b/c", "v") on {} first creates {"a":{"b":{}}} and then sets c to "v". An
     * empty path throws from parentPath, and an existing non-object along the way throws from
     * ensureObjectExists.
     */
    public void addPath(String path, String value) {
        JsonPath jsonPath = new JsonPath(path);
        JsonPath parent = jsonPath.parentPath();
        JsonObject element = parent.ensureObjectExists(root);
        element.addProperty(jsonPath.getLastElement(), value);
    }

    public void addProperty(String key, Number value) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            rootObject.addProperty(key, value);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public void addProperty(String key, Boolean value) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            rootObject.addProperty(key, value);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public void add(String key, Object o) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            rootObject.add(key, gsonBuilder.create().toJsonTree(o));
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public void add(String key, Json json) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            // Stores the other wrapper's node itself, so the two documents then share that node.
            rootObject.add(key, json.root);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    /**
     * The returned wrapper shares the new array, so calling addElement on it fills this object's
     * property.
     */
    public Json addArray(String key) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            JsonArray array = new JsonArray();
            rootObject.add(key, array);
            return new Json(array);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public void addElement(String value) {
        if (isArray()) {
            JsonArray rootArray = (JsonArray) root;
            rootArray.add(new JsonPrimitive(value));
        } else
            throw new IllegalStateException("Json element isn't an array");
    }

    public void addElement(Json element) {
        if (isArray()) {
            JsonArray rootArray = (JsonArray) root;
            rootArray.add(element.root);
        } else
            throw new IllegalStateException("Json element isn't an array");
    }

    public List<String> getKeys() {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            List<String> keys = new ArrayList<>();
            Set<Map.Entry<String, JsonElement>> entrySet = rootObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                keys.add(entry.getKey());
            }
            return keys;
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public boolean hasKey(String key) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            return rootObject.has(key);
        } else
            throw new IllegalStateException("Json element isn't an object");
    }

    public void remove(String key) {
        if (isObject()) {
            JsonObject rootObject = (JsonObject) root;
            rootObject.remove(key);
        } else
            throw new IllegalStateException("Json element isn't an object");

    }

    /**
     * Converts o to a tree copy with Gson, applies this document on top of that copy, and converts
     * the result back to o's runtime class, so a new object is returned. Example: merging
     * {"b":2,"a":null} into an object that serializes as {"a":1,"b":1} gives one whose tree is
     * {"b":2}, with a set to whatever Gson produces for an absent field.
     */
    public <T> T mergeInto(T o) {
        Json json = Json.fromObject(o);
        merge(this, json);
        return (T) json.getAs(o.getClass());
    }


    public void mergeInto(Json json) {
        merge(this, json);
    }

    /**
     * Walks the source keys. A JSON null removes the key from target. A missing target value, two
     * primitives or two arrays are replaced by the source node, which is shared rather than
     * copied, and two objects are merged recursively. When one side is an object and the other is
     * not, the inner call matches no branch and leaves the target value as it is.
     */
    private void merge(Json source, Json target) {
        if (source.isObject() && target.isObject()) {
            List<String> keys = source.getKeys();
            for (String key : keys) {
                Json sourceValue = source.get(key);
                if (sourceValue.isNull()) {
                    target.remove(key);
                } else {

                    Json targetValue = target.get(key);
                    if (targetValue.isNull()) {
                        target.add(key, sourceValue);
                        continue;
                    }
                    if (sourceValue.isPrimitive() && targetValue.isPrimitive()) {
                        target.add(key, sourceValue);
                        continue;
                    }
                    if (sourceValue.isArray() && targetValue.isArray()) {
                        target.add(key, sourceValue);
                        continue;
                    }
                    merge(sourceValue, targetValue);
                }
            }
        } else if (source.isArray() && target.isArray()) {
            throw new UnsupportedOperationException("merging arrays is not supported");
        } else if (source.isPrimitive() && target.isPrimitive()) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
    }


    /**
     * Holds a path as a list of key and index segments. Indexes stay strings and are parsed only
     * when an array is reached.
     */
    private static class JsonPath {

        private final List<String> elements;

        /**
         * Example: "/a/b[2]/c" loses its leading slash and becomes a, b, 2, c, while "a//b"
         * becomes a, an empty string, b. A segment that contains "[" but does not end in "]"
         * throws.
         */
        private JsonPath(String path) {
            elements = new ArrayList<>();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (!path.isEmpty()) {
                int p = path.indexOf("/");
                String element;
                if (p >= 0) {
                    element = path.substring(0, p);
                    path = path.substring(p + 1);
                } else {
                    element = path;
                    path = "";
                }
                int pos = element.indexOf("[");
                if (pos >= 0) {
                    if (element.endsWith("]")) {
                        String index = element.substring(pos + 1, element.length() - 1);
                        elements.add(element.substring(0, pos));
                        elements.add(index);
                    } else {
                        throw new IllegalArgumentException("Malformed element: " + element);
                    }
                } else
                    elements.add(element);
            }
        }

        /**
         * Keeps the given list without copying it; parentPath passes in a fresh list.
         */
        private JsonPath(List<String> parentElements) {
            elements = parentElements;
        }

        /**
         * Returns Java null when a key is absent, an index is out of range, a segment is not a
         * number where an array is reached, or a segment follows a primitive or a JSON null.
         */
        private JsonElement getElement(JsonElement object) {
            JsonElement data = object;
            for (String s : elements) {
                // On an object, every segment is a key lookup, including a numeric one such as
                // "2".
                if (data instanceof JsonObject) {
                    data = ((JsonObject) data).get(s);
                } else if (data instanceof JsonArray) {
                    try {
                        int i = Integer.parseInt(s);
                        JsonArray array = (JsonArray) data;
                        if (i >= 0 && i < array.size())
                            data = array.get(i);
                        else
                            return null;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            return data;
        }

        /**
         * Creates an empty object for each missing segment, treating index segments as plain keys.
         * A segment that meets a primitive or an array throws, and an existing non-object at the
         * end makes getAsJsonObject throw.
         */
        public JsonObject ensureObjectExists(JsonElement root) {
            JsonElement data = root;
            for (String s : elements) {
                if (data instanceof JsonObject) {
                    JsonElement child = ((JsonObject) data).get(s);
                    if (child == null) {
                        child = new JsonObject();
                        ((JsonObject) data).add(s, child);
                    }
                    data = child;
                } else {
                    throw new IllegalStateException("element in path is not a object");
                }
            }
            return data.getAsJsonObject();
        }

        public JsonPath parentPath() {
            if (elements.isEmpty()) {
                throw new IllegalStateException("path is empty");
            }
            List<String> parentElements = new ArrayList<>(elements);
            parentElements.remove(parentElements.size() - 1);
            return new JsonPath(parentElements);
        }

        public String getLastElement() {
            if (elements.isEmpty()) {
                throw new IllegalStateException("path is empty");
            }
            return elements.get(elements.size() - 1);
        }

    }

    /**
     * Lets a Json value nested inside another object serialize as its own tree, and lets
     * getAs(Json.class) and Json-typed fields be read back as wrappers.
     */
    private static GsonBuilder getGsonBuilder() {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(Json.class, new JsonSerializer<Json>() {
            @Override
            public JsonElement serialize(Json src, Type typeOfSrc, JsonSerializationContext context) {
                return src.root;
            }
        });

        gb.registerTypeAdapter(Json.class, new JsonDeserializer<Json>() {
            @Override
            public Json deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Json(json);
            }
        });
        return gb;
    }

    private static JsonElement serializeLocalDateTime(LocalDateTime value, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(value.atZone(ZoneId.systemDefault()).toString());
    }


}
