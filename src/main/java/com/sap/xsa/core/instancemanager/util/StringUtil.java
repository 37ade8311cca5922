package com.sap.xsa.core.instancemanager.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper class to implement repetitive string operations
 *
 */
public class StringUtil
{
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    
    /**
     * Converts the supplied byte[] to String using UTF-8 null safely
     * @param bytes
     * @return - String
     */
    public static String getUTF8String( byte[] bytes )
    {
        return ( bytes == null || bytes.length == 0 ? "" : (new String(bytes, UTF8_CHARSET)) );
    }

    /**
     * Converts the supplied string to byte[] using UTF-8 null safely
     * @param string
     * @return - byte[]
     */
	public static byte[] getUTF8Bytes( String string )
	{
		return ( string == null || string.isEmpty() ? new byte[0] : string.getBytes(UTF8_CHARSET) );
	}

    /**
     * Checks if a string is null or blank
     * 
     * @param s
     * @return - true if string is null or only spaces or empty
     */
    public static boolean isEmpty( String s )
    {
        return ( s == null || s.isEmpty() || s.trim().length() == 0 );
    }

    /**
     * Checks if two strings are equals, null safe
     * 
     * @param s1
     * @param s2
     * @return - true if both are null or both are equal, false otherwise
     */
    public static boolean stringEquals( String s1, String s2 )
    {
        return ( s1 == s2 || ( s1 != null && s2 != null && s1.equals(s2) ) );
    }

    /**
     * Checks if two strings are equals, ignoring case and null safe
     * 
     * @param s1
     * @param s2
     * @return - true if both are null or are equal ignoring case, false otherwise
     */
    public static boolean stringEqualsIgnoreCase( String s1, String s2 )
    {
        return ( s1 == s2 || ( s1 != null && s2 != null && s1.equalsIgnoreCase(s2) ) );
    }

    /**
     * Returns a non null, non empty and non blank string
     * 
     * @param s
     * @param def
     * @return - s if there is a value in s or def if there is no value in s
     */
    public static String nonEmpty( String s, String def )
    {
        if (StringUtil.isEmpty(s)) return def;
        else return s;
    }

    public static String nonEmpty( String s )
    {
        return nonEmpty(s, "<unset>");
    }

    /**
     * Returns a non null, non empty and non blank string
     * 
     * @param obj
     * @param def
     * @return - obj.toString if there is a value in obj or def if there is no value in obj
     */
    public static String nonEmpty( Object obj, String def )
    {
        String s;
        return ( obj == null || isEmpty(s = obj.toString()) ? def : s );
    }

    public static String nonEmpty( Object s )
    {
        return nonEmpty(s, "<unset>");
    }

    /**
     * Returns a List of String elements from a JSON array of string elements
     * 
     * @param s
     *            the json array string that contains all elements as JSON string
     * @return a list of string elements extracted from the JSON; null if {@code s} is null or blank
     */
    public static List<String> asStringList( String s )
    {
        if( s == null || s.trim().isEmpty() ) return null;

        List<String> result = new ArrayList<String>();
        Json[] array = Json.fromString(s).getArray();
        for( Json element : array )
        {
            result.add(element.getString());
        }

        return result;
    }

    /**
     * Serializes a list of strings to JSON array of strings
     * 
     * @param tags
     *            the strings to include into the JSON
     * @return a JSON containing the list of strings; null if {@code tags} is null or empty.
     */
    public static String asJson( List<String> tags )
    {
        if( tags == null || tags.isEmpty() ) return null;

        Json jsonArray = Json.newArray();
        for( String s : tags )
        {
            jsonArray.addElement(s);
        }

        return jsonArray.toString();
    }

    /**
     * Creates a Map from a JSON string
     * 
     * @param jsonMap
     *            the JSON serialized map
     * @return null if the input is null, or a Map from the JSON string
     */
    public static Map<String, Object> asMap( String jsonMap )
    {
        if( jsonMap == null ) return null;
        return Json.fromString(jsonMap).getAs(Map.class);
    }

    /**
     * Serializes a Map to JSON format
     * 
     * @param metadata
     *            the map to serialize
     * @return null if the input is null, or a JSON string representing the map
     */
    public static String asJson( Map<String, ?> metadata )
    {
        if( metadata == null ) return null;
        return Json.fromObject(metadata).toString();
    }

    /**
     * Serializes an Object to JSON format
     * 
     * @param metadata
     *            the object to serialize
     * @return null if the input is null, or a JSON string representing the object
     */
    public static String asJson( Object metadata )
    {
        if( metadata == null ) return null;
        return Json.fromObject(metadata).toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSystemProperty( Class<T> clazz, String name, T defaultVal )
    {
        T value;
        String property = "";
        try
        {
            property = System.getProperty(name, "" + defaultVal);
            if (clazz.isAssignableFrom(String.class)) value = (T) property;
            else if (clazz.isAssignableFrom(Integer.class)) value = (T) (Integer.valueOf(property));
            else if (clazz.isAssignableFrom(int.class)) value = (T) (Integer.valueOf(property));
            else throw new IllegalArgumentException("Unsupported class type: " + clazz.toString());
        } catch( NumberFormatException e )
        {
            // keep the default value
            value = defaultVal;
        }

        return value;
    }
}
