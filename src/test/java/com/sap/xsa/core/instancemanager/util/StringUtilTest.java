/*
 * Tests StringUtil's helpers: UTF-8 conversion that treats null as empty, blank checks with
 * fallback text, null-safe string comparison, JSON conversion of lists, maps and objects, and
 * typed reading of system properties with a default.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringUtilTest
{
    @Test
    void convertsUtf8NullSafely()
    {
        byte[] bytes = StringUtil.getUTF8Bytes("gr\u00fc\u00df \u20ac");
        // The two-letter umlaut and sharp s take two bytes each and the euro sign three, so the
        // text becomes ten bytes.
        assertArrayEquals(new byte[] { 'g', 'r', (byte)0xc3, (byte)0xbc, (byte)0xc3, (byte)0x9f, ' ', (byte)0xe2, (byte)0x82, (byte)0xac }, bytes);
        assertEquals("gr\u00fc\u00df \u20ac", StringUtil.getUTF8String(bytes));
        // null converts to an empty string or an empty array, never to null.
        assertEquals("", StringUtil.getUTF8String(null));
        assertEquals(0, StringUtil.getUTF8Bytes(null).length);
    }

    @Test
    void checksEmptinessAndFallsBack()
    {
        assertTrue(StringUtil.isEmpty(null));
        // Whitespace alone counts as empty, but text with surrounding spaces does not.
        assertTrue(StringUtil.isEmpty(" \t"));
        assertFalse(StringUtil.isEmpty(" a "));

        assertEquals("def", StringUtil.nonEmpty("  ", "def"));
        assertEquals("a", StringUtil.nonEmpty("a", "def"));
        // Without a fallback, a null gives the marker <unset>; an object argument is turned into
        // its string form.
        assertEquals("<unset>", StringUtil.nonEmpty((String)null));
        assertEquals("5", StringUtil.nonEmpty(Integer.valueOf(5), "def"));
        assertEquals("<unset>", StringUtil.nonEmpty((Object)null));
    }

    @Test
    void comparesNullSafely()
    {
        // Two nulls are equal, and content rather than identity is compared, as the new String
        // shows.
        assertTrue(StringUtil.stringEquals(null, null));
        assertFalse(StringUtil.stringEquals(null, "a"));
        assertFalse(StringUtil.stringEquals("a", null));
        assertFalse(StringUtil.stringEquals("a", "A"));
        assertTrue(StringUtil.stringEquals("a", new String("a")));

        // The case-insensitive comparison follows the same null rules.
        assertTrue(StringUtil.stringEqualsIgnoreCase("a", "A"));
        assertTrue(StringUtil.stringEqualsIgnoreCase(null, null));
        assertFalse(StringUtil.stringEqualsIgnoreCase("a", null));
    }

    @Test
    void convertsListsMapsAndObjectsToAndFromJson()
    {
        assertEquals(Arrays.asList("a", "b"), StringUtil.asStringList("[\"a\",\"b\"]"));
        // Blank input gives null, and an empty list is written as null rather than [].
        assertNull(StringUtil.asStringList(" "));
        assertEquals("[\"a\",\"b\"]", StringUtil.asJson(Arrays.asList("a", "b")));
        assertNull(StringUtil.asJson(Collections.<String> emptyList()));

        Map<String, Object> map = StringUtil.asMap("{\"a\":1,\"b\":\"x\"}");
        // Numbers in a parsed map come back as Double, so 1 reads as 1.0.
        assertEquals(1.0, map.get("a"));
        assertEquals("x", map.get("b"));
        assertNull(StringUtil.asMap(null));
        assertEquals("{\"k\":\"v\"}", StringUtil.asJson(Collections.singletonMap("k", "v")));
        // An object is written field by field, here the response and its code.
        assertEquals("{\"response\":\"r\",\"responseCode\":7}", StringUtil.asJson((Object)new ResponseWithCode<>("r", 7)));
        assertNull(StringUtil.asJson((Object)null));
    }

    @Test
    void readsSystemPropertiesWithFallback()
    {
        System.setProperty("stringutil.test.number", "42");
        System.setProperty("stringutil.test.word", "abc");
        try
        {
            // The property text is parsed to the requested type, and int.class works like Integer.
            assertEquals(42, StringUtil.getSystemProperty(Integer.class, "stringutil.test.number", 7).intValue());
            assertEquals(42, StringUtil.getSystemProperty(int.class, "stringutil.test.number", 7).intValue());
            assertEquals("abc", StringUtil.getSystemProperty(String.class, "stringutil.test.word", "d"));
            // Text that does not parse falls back to the default, the same as an unset property.
            assertEquals(7, StringUtil.getSystemProperty(Integer.class, "stringutil.test.word", 7).intValue());
            assertEquals(7, StringUtil.getSystemProperty(Integer.class, "stringutil.test.unset", 7).intValue());
            assertEquals("d", StringUtil.getSystemProperty(String.class, "stringutil.test.unset", "d"));
            // Long is not a supported type, so it throws instead of falling back.
            assertThrows(IllegalArgumentException.class, () -> StringUtil.getSystemProperty(Long.class, "stringutil.test.number", 7L));
        } finally
        {
            // Clearing in finally keeps these properties from reaching other tests in the same
            // JVM.
            System.clearProperty("stringutil.test.number");
            System.clearProperty("stringutil.test.word");
        }
    }
}
