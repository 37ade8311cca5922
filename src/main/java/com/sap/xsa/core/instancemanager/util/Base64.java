/*
 * Turns a byte array into standard Base64 text using the JDK encoder.
 */
package com.sap.xsa.core.instancemanager.util;

public class Base64
{
    public static String encode( final byte[] bytes )
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
