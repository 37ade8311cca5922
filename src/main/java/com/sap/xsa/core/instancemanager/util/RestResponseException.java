package com.sap.xsa.core.instancemanager.util;

/**
 * This exception indicates that a REST request failed and contains the HTTP response that was returned by the REST server.
 */
public class RestResponseException extends Exception
{
    // includes the last response that was received.
    private final RestResponse response;

    private static final long serialVersionUID = -7143611801007006976L;

    public RestResponseException( final RestResponse response )
    {
        this.response = response;
    }

    public RestResponse getResponse()
    {
        return response;
    }

    public int getResponseCode()
    {
        return response.getHttpResponse().getStatusLine().getStatusCode();
    }
}
