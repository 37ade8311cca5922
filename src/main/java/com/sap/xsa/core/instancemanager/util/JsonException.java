/*
 * Unchecked exception for JSON that cannot be parsed or converted, keeping the cause.
 */
package com.sap.xsa.core.instancemanager.util;

public class JsonException extends RuntimeException {

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
