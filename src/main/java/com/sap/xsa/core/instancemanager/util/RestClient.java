/*
 * Builds fluent HTTP requests against one base URL and runs them through a pooled Apache
 * HttpClient, following Link rel="next" headers to gather paged results. The static factories
 * choose the TLS socket factory, and the constructor turns timeouts given in seconds into a
 * request config and a pool allowing ten connections per route. The do* methods hand out inner
 * wrapper objects bound to this client; a wrapper collects query parameters, headers and an
 * optional body, and getResponse builds the request, runs it and wraps either the single response
 * or the list of pages. Each new top-level request first passes every response kept in
 * lastResponses from the previous call to EntityUtils.consume.
 */
package com.sap.xsa.core.instancemanager.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Holds one pooled HttpClient and the base URL prefixed to every request path; the request
 * wrappers are inner classes so they reach both, plus the shared response list.
 */
public class RestClient
{
    private final HttpClient client;
    /**
     * Joined to each wrapper's path by plain concatenation, with no slash added.
     */
    private final String baseUrl;

    // the responses that were received as part of the last request by this client
    private List<HttpResponse> lastResponses;

    /**
     * Same as the five-argument factory with no SSL context, so https uses either the
     * host-name-ignoring factory below or the library default.
     */
    public static RestClient createRestClient( final String baseUrl, final boolean noSSLHostnameVerification,
        final int connectionTimeout, final int socketTimeout ) throws IOException
    {
        return createRestClient(baseUrl, noSSLHostnameVerification, null, connectionTimeout, socketTimeout);
    }
    
    public static RestClient createRestClient( final String baseUrl, final boolean noSSLHostnameVerification,
        final SSLContext sslContext, final int connectionTimeout, final int socketTimeout ) throws IOException
    {
        // Stays null when verification is on and no context is given; the constructor then
        // registers the library's default SSL socket factory for https.
        SSLConnectionSocketFactory sslSF = null;

        if( noSSLHostnameVerification )
        {
            final SSLContextBuilder builder = new SSLContextBuilder();

            try
            {
                // Any exception from configuring the trust material or building the context is
                // rethrown as an IOException.
                builder.loadTrustMaterial(null, new TrustStrategy()
                {
                    @Override
                    public boolean isTrusted( X509Certificate[] chain, String authType )
                    {
                        // leave the chain to the trust store; only the host name is not verified
                        return false;
                    }
                });

                // A caller-supplied context takes precedence, and the builder's context is used
                // only when sslContext is null; in both cases NoopHostnameVerifier accepts any
                // host name.
                sslSF = new SSLConnectionSocketFactory(null != sslContext ? sslContext : builder.build(), new NoopHostnameVerifier());
			} catch (Exception e) {
				throw new IOException(e);
			}
        }
        // without an ssl context the JSSE defaults of the current VM are used
        else if (null != sslContext) {
			// Reads the VM-wide default verifier set on HttpsURLConnection; it is passed on only
			// when its class name starts with the package prefix tested below, otherwise the
			// factory keeps its own default verifier.
			HostnameVerifier customHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			if (customHostnameVerifier.getClass().getName().startsWith("com.sap")) {
				sslSF = new SSLConnectionSocketFactory(sslContext, customHostnameVerifier);	
			}else{
				sslSF = new SSLConnectionSocketFactory(sslContext);
			}
        }
        
        return new RestClient(baseUrl, sslSF, connectionTimeout, socketTimeout);
    }
    
    public RestClient( final String baseUrl, final SSLConnectionSocketFactory sslSF, final int connectionTimeout, final int socketTimeout )
    {
        // Positive timeouts are taken as seconds and multiplied by 1000, so 30 becomes 30000 ms;
        // zero and negative values pass through unchanged, and HttpClient reads 0 as no timeout
        // and a negative value as the system default.
        final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(connectionTimeout > 0 ? (connectionTimeout * 1000) : connectionTimeout)
            .setSocketTimeout(socketTimeout > 0 ? (socketTimeout * 1000) : socketTimeout).build();
        // the connection manager creates the sockets, so it must be the one that holds sslSF
        final Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory> create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", null != sslSF ? sslSF : SSLConnectionSocketFactory.getSocketFactory()).build();
        final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactories);

        // maximum connections per endpoint
        connManager.setDefaultMaxPerRoute(10);

        // The client owns the pool, so a connection opened for one request can be reused by a
        // later request to the same route.
        client = HttpClients.custom().setDefaultRequestConfig(requestConfig).setConnectionManager(connManager)
            .build();
        this.baseUrl = baseUrl;
    }

    /**
     * Only builds a wrapper; nothing is sent until getResponse or execute is called on it.
     */
    public RequestWrapper doGET( final String url )
    {
        return new GetRequestWrapper(url);
    }

    public RequestWrapper doDELETE( final String url )
    {
        return new DeleteRequestWrapper(url);
    }

    public EntityRequestWrapper doPUT( final String url )
    {
        return new PutRequestWrapper(url);
    }

    /**
     * PATCH goes through HttpPatch below, a subclass of HttpPut that only changes the method name.
     */
    public EntityRequestWrapper doPATCH( final String url )
    {
        return new PatchRequestWrapper(url);
    }

    public EntityRequestWrapper doPOST( final String url )
    {
        return new PostRequestWrapper(url);
    }

    /**
     * Runs a new top-level request: the responses remembered from the previous request are
     * consumed first so their pooled connections are released, then the list restarts with this
     * response alone.
     */
    private HttpResponse executeRequest( final HttpRequestBase request ) throws IOException
    {
        // The list is created lazily on the first request made by this client.
        if( null == lastResponses )
        {
            lastResponses = new ArrayList<>();
        } else
        {
            // free the connection resources from the current response
            for( HttpResponse lastResponse : lastResponses )
            {
                HttpEntity entity = lastResponse.getEntity();

                // ensure that the connection resources are freed again
                EntityUtils.consume(entity);
            }

            lastResponses.clear();
        }

        // remember the actual response
        HttpResponse response = client.execute(request);

        lastResponses.add(response);

        return response;
    }

    /**
     * Used for the second and later pages of one paginated call; it appends to lastResponses
     * without consuming anything, so earlier pages of the same call stay readable.
     */
    private HttpResponse executeAdditionalRequest( final HttpRequestBase request ) throws IOException
    {
        // remember the actual response
        final HttpResponse response = client.execute(request);

        if( null == lastResponses )
        {
            lastResponses = new ArrayList<>();
        }
        lastResponses.add(response);
        return response;

    }

    // ***** Request Classes ****

    public abstract class RequestWrapper
    {
        private final String url;

        /**
         * Entries are already URL-encoded key=value pairs, kept in insertion order.
         */
        private final List<String> queryParams = new ArrayList<>();

        /**
         * A list, so duplicates are stored; getResponse applies them with setHeader, so for a
         * repeated name the value added last wins.
         */
        private final List<Header> headers = new ArrayList<>();

        public RequestWrapper( final String url )
        {
            this.url = url;
            // Default Accept header; a later accept call adds another entry that replaces this one
            // when the headers are applied.
            accept("application/json");
        }

        public RequestWrapper withQueryParameter( final String key, final String value )
        {
            // A null value drops the parameter entirely rather than sending key=null.
            if( value != null )
            {
                // Key and value are encoded separately with URLEncoder, so ("q", "a b&c") becomes
                // q=a+b%26c.
                queryParams.add(encode(key) + "=" + encode(value));
            }

            return this;
        }

        public RequestWrapper accept( final String value )
        {
            headers.add(new BasicHeader("Accept", value));
            return this;
        }

        public RequestWrapper withHeader( final String key, final String value )
        {
            headers.add(new BasicHeader(key, value));
            return this;
        }

        public RequestWrapper withBasicAuthorization( final String user, final String password )
        {
            // The header value is the user and password joined by ':', turned into UTF-8 bytes,
            // encoded with Base64.encode and prefixed with "Basic ".
            final String credentials = user + ':' + password;
            byte[] bytes;

            try
            {
                bytes = credentials.getBytes("UTF-8");
            }
            // this should not happen, UTF-8 is always supported
            catch( UnsupportedEncodingException e )
            {
                throw new IllegalStateException("Java VM that does not support UTF-8", e);
            }

            return withHeader("Authorization", "Basic " + Base64.encode(bytes));
        }

        public RequestWrapper withBearerToken( final String token )
        {
            return withHeader("Authorization", "Bearer " + token);
        }

        /**
         * Runs the request and follows rel="next" links by recursion, adding each page's response
         * to the same list; the first page goes through executeRequest and later pages through
         * executeAdditionalRequest. The list is changed in place, which is why the recursive
         * call's return value is not used.
         */
        private List<HttpResponse> getPaginatedResponses( HttpRequestBase request, List<HttpResponse> responses ) throws IOException
        {
            HttpResponse response;

            if( null == responses )
            {
                responses = new ArrayList<>();
            }
            if( responses.isEmpty() )
            {
                response = executeRequest(request);
            } else
            {
                response = executeAdditionalRequest(request);
            }

            responses.add(response);

            // Without a Link header the single page is returned as is.
            if( response.containsHeader("Link") )
            {
                final Header[] linkHeaders = response.getHeaders("Link");
                String nextPage = "";

                for( Header linkHeader : linkHeaders )
                {
                    final String headerValue = linkHeader.getValue();
                    // Only the first header value containing rel="next" is used; the loop breaks
                    // after it.
                    final int nextRel = headerValue.indexOf("rel=\"next\"");

                    if( nextRel >= 0 )
                    {
                        try
                        {
                            // The URL is the text between the last '<' and the last '>' before
                            // rel="next"; for '<a?p=1>; rel="prev", <a?p=3>; rel="next"' it yields
                            // a?p=3. With no '>' before it, lastIndexOf returns -1 and substring
                            // throws, which becomes an IOException.
                            nextPage = headerValue.substring(headerValue.lastIndexOf("<", nextRel) + 1, headerValue.lastIndexOf(">", nextRel));
                            break;
                        } catch( IndexOutOfBoundsException e )
                        {
                            throw new IOException(String.format("Received invalid next page Link header with value: '%s'", headerValue), e);
                        }

                    }

                }

                // A Link header without rel="next" leaves nextPage empty and ends the recursion on
                // this page.
                if( !nextPage.isEmpty() )
                {
                    // keep this page in memory, so that its connection is free again for the next page
                    if( null != response.getEntity() )
                    {
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                    // The next URL is resolved against the current request URI, so relative links
                    // work, and the same request object with its headers is reused for the next
                    // page.
                    request.setURI(request.getURI().resolve(nextPage));
                    getPaginatedResponses(request, responses);
                }
                return responses;
            } else
            {
                return responses;
            }
        }

        /**
         * This is the default way to invoke a request and retrieve the results.
         * 
         * @return the single response, or a paginated response if several pages were received
         * @throws IOException
         */
        public RestResponse getResponse() throws IOException
        {
            // createRequest is called here, so query parameters and the body are read at send
            // time, not when the wrapper was made.
            HttpRequestBase request = createRequest();

            for( final Header header : headers )
            {
                request.setHeader(header);
            }
            // Null makes getPaginatedResponses start a fresh page list.
            List<HttpResponse> responses = getPaginatedResponses(request, null);
            // One response means no next page was followed; two or more are wrapped as a
            // PaginatedRestResponse.
            if( responses.size() == 1 )
            {
                // return singular result
                return new RestResponse(responses.get(0));
            } else
            {
                // return result series
                return new PaginatedRestResponse(responses);
            }
        }

        public RestResponse execute() throws IOException
        {
            return getResponse();
        }

        /*
         * Note: Java api doesn't provide a variation of this method that doesn't throw the exception. The API is fixed to a specific charset that
         * is available with each JDK
         */
        private String encode( final String key )
        {
            try
            {
                return URLEncoder.encode(key, "UTF-8");
            }
            // If the JDK used doesn't support the given UTF-8 charset, it is broken.
            catch( UnsupportedEncodingException e )
            {
                throw new IllegalStateException("JDK that doesn't support UTF-8?", e);
            }
        }

        protected abstract HttpRequestBase createRequest();

        protected String resolveFullURL()
        {
            final StringBuilder sb = new StringBuilder();

            sb.append(baseUrl);
            sb.append(url);

            for( int i = 0; i < queryParams.size(); i++ )
            {
                sb.append(i == 0 ? '?' : '&');
                sb.append(queryParams.get(i));
            }

            return sb.toString();
        }
    }

    public class GetRequestWrapper extends RequestWrapper
    {
        private GetRequestWrapper( final String url )
        {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest()
        {
            return new HttpGet(resolveFullURL());
        }
    }

    /**
     * Private, but callers reach it through the RequestWrapper type returned by doDELETE.
     */
    private class DeleteRequestWrapper extends RequestWrapper
    {
        private DeleteRequestWrapper( final String url )
        {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest()
        {
            return new HttpDelete(resolveFullURL());
        }
    }

    public abstract class EntityRequestWrapper extends RequestWrapper
    {
        /**
         * Null until withEntity or one of the JSON helpers sets it; a later call replaces the
         * earlier body.
         */
        protected HttpEntity entity;

        private EntityRequestWrapper( final String url )
        {
            super(url);
        }

        public EntityRequestWrapper withJsonEntityFromString( final String json )
        {
            try
            {
                // ContentType.APPLICATION_JSON carries UTF-8 as its charset, so the body is
                // encoded in UTF-8 and sent with that Content-Type.
                StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
                return withEntity(stringEntity);
            }
            // JVM without utf-8 support
            catch( UnsupportedCharsetException e )
            {
                throw new IllegalStateException("JVM without UTF-8 support", e);
            }
        }

        public <T> EntityRequestWrapper withJsonEntity( final T obj )
        {
            // The object is serialized through Json.fromObject and sent as the resulting string.
            return withJsonEntityFromString(Json.fromObject(obj).toString());
        }

        public EntityRequestWrapper withEntity( final HttpEntity entity )
        {
            this.entity = entity;
            return this;
        }
    }

    private class PostRequestWrapper extends EntityRequestWrapper
    {
        private PostRequestWrapper( final String url )
        {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest()
        {
            HttpPost httpPost = new HttpPost(resolveFullURL());
            // Unlike PUT and PATCH, POST sets the entity without a null check, so a request with
            // no body set goes out with a null entity.
            httpPost.setEntity(entity);
            return httpPost;
        }
    }

    public class PutRequestWrapper extends EntityRequestWrapper
    {
        private PutRequestWrapper( final String url )
        {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest()
        {
            HttpPut httpPut = new HttpPut(resolveFullURL());
            if( entity != null )
            {
                httpPut.setEntity(entity);
            }
            return httpPut;
        }
    }

    private class PatchRequestWrapper extends EntityRequestWrapper
    {
        private PatchRequestWrapper( final String url )
        {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest()
        {
            HttpPatch httpPatch = new HttpPatch(resolveFullURL());
            if( entity != null )
            {
                httpPatch.setEntity(entity);
            }
            return httpPatch;
        }
    }

    /**
     * Extends HttpPut only to inherit entity support; the overridden method name makes HttpClient
     * send PATCH.
     */
    private static class HttpPatch extends HttpPut
    {
        public HttpPatch( String uri )
        {
            super(uri);
        }

        @Override
        public String getMethod()
        {
            return "PATCH";
        }
    }
}
