/*
 * Exercises Json: parsing from strings and readers, slash-separated paths with [n] array indexes,
 * inspecting and building objects and arrays, converting to and from Java objects with nested Json
 * and LocalDateTime fields, and merging into another Json or into a copy of a Java object. Missing
 * path steps read as null or the default rather than failing, while calls that need an object or
 * array throw IllegalStateException on the wrong kind of node.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

    /**
     * Conversion target whose Json field checks that nested JSON survives both directions and
     * whose LocalDateTime field checks that dates round-trip.
     */
    static class Holder {
        String name;
        Json extra;
        LocalDateTime when;
    }

    @Test
    void parsesStringsAndReadersAndRejectsBadInput() {
        // Output is compact, so the space in the input is not kept when written back.
        assertEquals("{\"a\":1}", Json.fromString("{\"a\": 1}").toString());
        assertEquals("[true]", Json.fromReader(new StringReader("[true]")).toString());
        // A null string gives a JSON null node, not a Java null, so calls on the result still
        // work.
        assertTrue(Json.fromString(null).isNull());

        // Truncated input from a string or a reader is wrapped in JsonException with a fixed
        // message.
        JsonException e = assertThrows(JsonException.class, () -> Json.fromString("{\"a\":"));
        assertEquals("Failed to parse JSON data", e.getMessage());
        assertThrows(JsonException.class, () -> Json.fromReader(new StringReader("[1,")));
    }

    @Test
    void readsPathsAndValues() {
        Json json = Json.fromString("{\"a\":{\"b\":[\"x\",\"y\",\"z\"]},\"flag\":true,\"n\":null}");

        // A path splits on slashes and uses [n] for an array element; a leading slash is ignored,
        // as the next check shows.
        assertEquals("z", json.getString("a/b[2]"));
        assertEquals("x", json.getString("/a/b[0]"));
        // A missing step gives null instead of throwing: an index past the end, a name used on an
        // array, or a missing parent.
        assertNull(json.getString("a/b[3]"));
        assertNull(json.getString("a/b/first"));
        assertNull(json.getString("missing/deeper"));
        assertEquals("default", json.getString("a/missing", "default"));
        assertEquals("y", json.getString("a/b[1]", "default"));
        // A JSON null value counts as missing, so the default is returned.
        assertEquals("default", json.getString("n", "default"));
        // An unclosed bracket is a malformed path and throws, unlike a path that merely finds
        // nothing.
        assertThrows(IllegalArgumentException.class, () -> json.get("a/b[1"));

        assertTrue(json.get("flag").getBoolean());
        // A missing path reads as false here and as null below.
        assertFalse(json.get("nothing").getBoolean());
        assertTrue(json.get("n").isNull());
        assertTrue(json.get("nothing").isNull());
        assertEquals(Arrays.asList("x", "y", "z"), json.getAs("a/b", List.class));
    }

    @Test
    void inspectsObjectsAndArrays() {
        Json json = Json.fromString("{\"a\":1,\"b\":[1,2],\"c\":\"s\"}");

        assertEquals(3, json.size());
        // Keys come back in the order they appear in the input.
        assertEquals(Arrays.asList("a", "b", "c"), json.getKeys());
        assertTrue(json.hasKey("b"));
        assertEquals(2, json.get("b").size());
        Json[] array = json.get("b").getArray();
        // A number element read as a string gives its text, here "2".
        assertEquals("2", array[1].getString());

        json.remove("a");
        assertFalse(json.hasKey("a"));
        assertEquals(2, json.size());

        Json primitive = json.get("c");
        assertTrue(primitive.isPrimitive());
        // size, getArray, getKeys and hasKey need an object or array; on a primitive each throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, primitive::size);
        assertThrows(IllegalStateException.class, primitive::getArray);
        assertThrows(IllegalStateException.class, primitive::getKeys);
        assertThrows(IllegalStateException.class, () -> primitive.hasKey("a"));
    }

    @Test
    void buildsObjectsArraysAndPaths() {
        Json json = Json.newObject();
        json.addProperty("s", "text");
        json.addProperty("n", 2);
        json.addProperty("b", true);
        json.add("list", Arrays.asList(1, 2));
        json.add("inner", Json.fromString("{\"k\":\"v\"}"));
        // addArray returns the new array node itself, so elements added to it show up inside json.
        Json array = json.addArray("arr");
        array.addElement("e");
        array.addElement(Json.fromString("{\"o\":1}"));
        // addPath creates each missing object on the way and reuses existing ones, so inner/k2
        // joins the inner object built above.
        json.addPath("x/y/z", "deep");
        json.addPath("inner/k2", "v2");

        // Keys keep insertion order, and a Java list added with add is written as a JSON array.
        assertEquals("{\"s\":\"text\",\"n\":2,\"b\":true,\"list\":[1,2],\"inner\":{\"k\":\"v\",\"k2\":\"v2\"},"
                + "\"arr\":[\"e\",{\"o\":1}],\"x\":{\"y\":{\"z\":\"deep\"}}}", json.toString());
        // addPath cannot pass through an array or a primitive; an array takes only elements and an
        // object only properties.
        assertThrows(IllegalStateException.class, () -> json.addPath("arr/q", "v"));
        assertThrows(IllegalStateException.class, () -> json.addPath("s/q", "v"));
        assertThrows(IllegalStateException.class, () -> array.addProperty("k", "v"));
        assertThrows(IllegalStateException.class, () -> json.addElement("v"));

        // Changing the deep copy must leave the original untouched.
        Json copy = json.deepCopy();
        copy.addProperty("s", "changed");
        assertEquals("text", json.getString("s"));
        assertEquals("changed", copy.getString("s"));
    }

    @Test
    void convertsObjectsWithNestedJsonAndDates() {
        Holder holder = new Holder();
        holder.name = "h";
        holder.extra = Json.fromString("{\"k\":[1]}");
        holder.when = LocalDateTime.of(2024, 2, 29, 13, 45, 10);

        // The Json field is written as real nested JSON, not as a string or a wrapper object.
        Json json = Json.fromObject(holder);
        assertEquals("{\"k\":[1]}", json.get("extra").toString());
        Holder back = json.getAs(Holder.class);
        assertEquals("h", back.name);
        assertEquals("{\"k\":[1]}", back.extra.toString());
        assertEquals(holder.when, back.when);

        // A generic target is given as a Gson TypeToken Type, so the elements come back as
        // Integer.
        List<Integer> numbers = Json.fromString("[1,2]").getAs(new TypeToken<List<Integer>>() {}.getType());
        assertEquals(Arrays.asList(1, 2), numbers);
        // A missing path converts to null rather than to an empty object.
        assertNull(Json.fromString("{}").getAs("missing", Holder.class));
        // A shape that does not fit the target throws JsonException in both directions: an array
        // into an object and an object into a list.
        assertThrows(JsonException.class, () -> Json.fromString("[1]").getAs(Holder.class));
        assertThrows(JsonException.class, () -> Json.fromString("{\"a\":1}").getAs(new TypeToken<List<Integer>>() {}.getType()));
    }

    @Test
    void mergesIntoJson() {
        Json target = Json.fromString("{\"a\":1,\"b\":{\"x\":1,\"y\":2},\"c\":[1,2],\"d\":\"keep\",\"e\":\"drop\"}");
        // Nested objects merge key by key, other source values overwrite, arrays are replaced
        // whole, a null removes the key, and keys only in the target stay; so b keeps x, c becomes
        // [9], e goes and f is added.
        Json.fromString("{\"a\":2,\"b\":{\"y\":3,\"z\":4},\"c\":[9],\"e\":null,\"f\":\"new\"}").mergeInto(target);

        assertEquals("{\"a\":2,\"b\":{\"x\":1,\"y\":3,\"z\":4},\"c\":[9],\"d\":\"keep\",\"f\":\"new\"}", target.toString());
        // Merging arrays is not supported and throws.
        assertThrows(UnsupportedOperationException.class, () -> Json.newArray().mergeInto(Json.newArray()));
    }

    @Test
    void mergesIntoANewObject() {
        Holder holder = new Holder();
        holder.name = "old";
        holder.extra = Json.fromString("{\"k\":1}");

        // Merging into a Java object returns a new instance: the null clears name, extra merges
        // with the existing object, and the last two checks show the original is untouched.
        Holder merged = Json.fromString("{\"name\":null,\"extra\":{\"m\":2}}").mergeInto(holder);

        assertNull(merged.name);
        assertEquals("{\"k\":1,\"m\":2}", merged.extra.toString());
        assertEquals("old", holder.name);
        assertEquals("{\"k\":1}", holder.extra.toString());
    }
}
