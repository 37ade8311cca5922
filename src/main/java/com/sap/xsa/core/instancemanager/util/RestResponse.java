package com.sap.xsa.core.instancemanager.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * This class represents the REST response that was received for a previous REST Request. It encapsulates the HttpResponse with additional
 * convenience functionality
 */
public class RestResponse
{
    // the response and request information of the HTTP receive
    private final HttpResponse response;

    RestResponse( final HttpResponse response )
    {
        this.response = response;
    }

    public HttpResponse getHttpResponse()
    {
        return response;
    }

    /**
     * The response is only accepted and generates no exception, when the received response has that expected response code.
     * 
     * @param code
     *            the HTTP response code that is expected
     * @return itself
     * @throws RestResponseException
     */
    public RestResponse expectedResponseCode( final int code ) throws RestResponseException
    {
        final int actualCode = response.getStatusLine().getStatusCode();

        if( actualCode != code )
        {
            throw new RestResponseException(this);
        }

        return this;
    }

    /**
     * The response is only accepted and generates no exception, when the received HTTP response code is part of the expected codes.
     * 
     * @param codes
     *            One or more expected response codes
     * @return itself
     * @throws RestResponseException
     */
    public RestResponse expectedResponseCodes( final int... codes ) throws RestResponseException
    {
        final int actualCode = response.getStatusLine().getStatusCode();
        boolean success = false;

        for( int expected : codes )
        {
            if( expected == actualCode )
            {
                success = true;
                break;
            }
        }

        if( !success )
        {
            throw new RestResponseException(this);
        }

        return this;
    }

    public <T> T getResultAs( final Class<T> type ) throws IOException
    {
        return new Json(getJsonResponse()).getAs(type);
    }

    public <T> T getResultAs( final Type type ) throws IOException
    {
        return new Json(getJsonResponse()).getAs(type);
    }

    public <T> Pair<Integer, T> getResponseCodeAndResultAs( final Class<T> type ) throws IOException
    {
        T resp = new Json(getJsonResponse()).getAs(type);
        return new Pair<Integer, T>(response.getStatusLine().getStatusCode(), resp);
    }

    public <T> ResponseWithCode<T> getAsResponseWithCode( final Class<T> type ) throws IOException
    {
        T resp = new Json(getJsonResponse()).getAs(type);
        int respCode = response.getStatusLine().getStatusCode();
        return new ResponseWithCode<T>(resp, respCode);
    }
    
    public int getResponseCode() throws IOException
    {
        return response.getStatusLine().getStatusCode();
    }

    /**
     * This method should be used to get access to the JSON body of the REST response
     * 
     * @return A JSON object representing the body of the REST response.
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonElement> T getJsonResponse() throws IOException
    {
        HttpEntity entity = response.getEntity();
        InputStream inputStream;
        T result;

        if( entity != null )
        {
            inputStream = entity.getContent();
            result = (T)new JsonParser().parse(new InputStreamReader(inputStream, "UTF-8"));
        } else
        {
            result = null;
        }
        
        // handle null-valued JSON element
        if (result instanceof JsonNull){
        	result = null;
        }
        
        return result;
    }
}
