/*
 * Runs RestClient against a local JDK HttpServer set up anew before each test. The handlers echo
 * the request back as JSON, answer with a chosen status code, serve twelve pages joined by Link
 * headers, and send a malformed Link. The tests cover building requests, JSON bodies, checking
 * response codes, following pages, reusing connections, and HTTPS trust with and without hostname
 * checks.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestClientTest
{
    /**
     * The HTTPS tests swap in their own server here, so stopServer always stops whichever one is
     * running.
     */
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; client() reads the real port back from the
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            Json echo = Json.newObject();
            echo.addProperty("method", exchange.getRequestMethod());
            // The raw query shows the encoding the client used, such as + for a space.
            echo.addProperty("query", exchange.getRequestURI().getRawQuery());
            echo.addProperty("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            echo.addProperty("test", exchange.getRequestHeaders().getFirst("X-Test"));
            echo.addProperty("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            // The body is always read, so a request without one echoes an empty string.
            echo.addProperty("body", StringUtil.getUTF8String(exchange.getRequestBody().readAllBytes()));
            reply(exchange, 200, echo.toString());
        });
        server.createContext("/status/", exchange -> {
            // The text after /status/ becomes both the status and the body: /status/404 answers
            // 404 with {"code":404}.
            String code = exchange.getRequestURI().getPath().substring("/status/".length());
            reply(exchange, Integer.parseInt(code), "{\"code\":" + code + "}");
        });
        server.createContext("/pages", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // No query means page 1; otherwise the query must be exactly p=N.
            int page = query == null ? 1 : Integer.parseInt(query.substring("p=".length()));
            // one Link header, the previous page before the next one
            String link = page > 1 ? "</pages?p=" + (page - 1) + ">; rel=\"prev\"" : "";
            // Page 12 gets no next link, which ends pagination.
            if( page < 12 )
            {
                link += (link.isEmpty() ? "" : ", ") + "</pages?p=" + (page + 1) + ">; rel=\"next\"";
            }
            exchange.getResponseHeaders().add("Link", link);
            // Page N holds items N and 10N, so the twelve pages give 24 items.
            reply(exchange, 200, "{\"items\":[" + page + "," + page * 10 + "]}");
        });
        server.createContext("/badlink", exchange -> {
            // The target lacks the angle brackets a Link value needs, so the next page cannot be
            // read from it.
            exchange.getResponseHeaders().add("Link", "/pages?p=2; rel=\"next\"");
            reply(exchange, 200, "{}");
        });
        server.start();
    }

    @AfterEach
    void stopServer()
    {
        server.stop(0);
    }

    private static void reply( final HttpExchange exchange, final int code, final String body ) throws IOException
    {
        byte[] bytes = StringUtil.getUTF8Bytes(body);
        // The exact length is sent and the exchange closed, so the client sees where the response
        // ends.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private RestClient client() throws IOException
    {
        return RestClient.createRestClient("http://127.0.0.1:" + server.getAddress().getPort(), false, 5, 5);
    }

    @Test
    void getSendsQueryParametersHeadersAndBasicAuthorization() throws Exception
    {
        // A null value drops the parameter, and values are form-encoded: space becomes + and slash
        // %2F.
        Json echo = client().doGET("/echo").withQueryParameter("q", "a b/c").withQueryParameter("skipped", null)
            .withQueryParameter("n", "1").withHeader("X-Test", "yes").withBasicAuthorization("user", "pass")
            .getResponse().getResultAs(Json.class);

        assertEquals("GET", echo.getString("method"));
        assertEquals("q=a+b%2Fc&n=1", echo.getString("query"));
        assertEquals("yes", echo.getString("test"));
        // withBasicAuthorization builds the standard Basic header from the user and password.
        assertEquals("Basic dXNlcjpwYXNz", echo.getString("authorization"));
    }

    @Test
    void eachMethodSendsItsJsonBodyAndReadsTheAnswer() throws Exception
    {
        RestClient client = client();

        // withJsonEntity serializes the map and marks it as UTF-8 JSON, as the echoed Content-Type
        // shows.
        Pair<Integer, Json> post = client.doPOST("/echo").withJsonEntity(Collections.singletonMap("k", "v")).getResponse()
            .getResponseCodeAndResultAs(Json.class);
        assertEquals(200, post.getFirst().intValue());
        assertEquals("POST", post.getSecond().getString("method"));
        assertEquals("{\"k\":\"v\"}", post.getSecond().getString("body"));
        assertEquals("application/json; charset=UTF-8", post.getSecond().getString("type"));

        // withJsonEntityFromString sends the given text unchanged.
        ResponseWithCode<Json> put = client.doPUT("/echo").withJsonEntityFromString("[1]").getResponse().getAsResponseWithCode(Json.class);
        assertEquals(200, put.getResponseCode());
        assertEquals("PUT [1]", put.getResponse().getString("method") + " " + put.getResponse().getString("body"));

        JsonObject patch = client.doPATCH("/echo").withJsonEntityFromString("{}").getResponse().getJsonResponse();
        assertEquals("PATCH {}", patch.get("method").getAsString() + " " + patch.get("body").getAsString());

        // The result can also be converted to a generic Map type; a bearer token is sent as
        // "Bearer " plus the token.
        Map<String, String> delete = client.doDELETE("/echo").withBearerToken("t0k").execute()
            .getResultAs(new TypeToken<Map<String, String>>() {}.getType());
        assertEquals("DELETE", delete.get("method"));
        assertEquals("Bearer t0k", delete.get("authorization"));
        assertEquals("", delete.get("body"));
    }

    @Test
    void oneClientServesManyRequestsWhoseBodiesAreNotRead()
    {
        // The timeout turns a hang into a failure: if unread bodies held on to their connections,
        // 25 requests on one client would stall once the connections ran out.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            RestClient client = client();
            for( int i = 0; i < 25; i++ )
            {
                client.doGET("/status/200").getResponse().expectedResponseCode(200);
            }
        });
    }

    @Test
    void expectedResponseCodesPassOnAMatchAndOtherwiseThrow() throws Exception
    {
        RestClient client = client();
        RestResponse created = client.doGET("/status/201").getResponse();
        // Both checks return the same response on a match, so calls can be chained.
        assertSame(created, created.expectedResponseCode(201));
        assertSame(created, created.expectedResponseCodes(200, 201));

        RestResponse missing = client.doGET("/status/404").getResponse();
        // A mismatch throws RestResponseException carrying the actual code and the response, whose
        // body can still be read.
        RestResponseException single = assertThrows(RestResponseException.class, () -> missing.expectedResponseCode(200));
        assertEquals(404, single.getResponseCode());
        assertSame(missing, single.getResponse());
        RestResponseException several = assertThrows(RestResponseException.class, () -> missing.expectedResponseCodes(200, 201));
        assertEquals(404, several.getResponseCode());
        assertEquals(404, several.getResponse().getResultAs(Json.class).getAs("code", Integer.class).intValue());
    }

    @Test
    void nextLinksAreFollowedAndTheirItemsJoined() throws Exception
    {
        // more pages than the 10 connections a route may hold
        RestResponse response = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> client().doGET("/pages").getResponse());

        // A next link in the Link header makes the response a PaginatedRestResponse that fetches
        // the later pages.
        assertTrue(response instanceof PaginatedRestResponse);
        Json joined = response.getResultAs(Json.class);
        // Items from all pages are joined in page order, and num_items holds the total: 12 pages
        // of 2 items give 24.
        assertEquals("[1,10,2,20,3,30,4,40,5,50,6,60,7,70,8,80,9,90,10,100,11,110,12,120]", joined.get("items").toString());
        assertEquals("24", joined.getString("num_items"));
    }

    @Test
    void aSinglePageAnswerIsNotPaginatedAndABadNextLinkFails() throws Exception
    {
        RestClient client = client();
        RestResponse single = client.doGET("/pages").withQueryParameter("p", "12").getResponse();
        // Page 12 has only a prev link, so the plain RestResponse class comes back with the page
        // body unchanged.
        assertEquals(RestResponse.class, single.getClass());
        assertEquals("{\"items\":[12,120]}", single.getJsonResponse().toString());

        // A next link that cannot be parsed makes getResponse itself fail with IOException.
        assertThrows(IOException.class, () -> client.doGET("/badlink").getResponse());
    }

    // ***** HTTPS with the self-signed certificate of localhost.p12 ****

    private static KeyStore keyStore() throws Exception
    {
        // The same PKCS12 file gives the server its key and the client its trust, so a client
        // using trustingContext accepts the server's self-signed certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try( InputStream in = RestClientTest.class.getResourceAsStream("/localhost.p12") )
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    private String startHttpsServer() throws Exception
    {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the JSSE defaults; the server needs only its
        // own key.
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/x", exchange -> reply(exchange, 200, "{\"secure\":true}"));
        https.start();
        // The plain server is stopped and replaced, so stopServer after the test shuts down the
        // HTTPS server.
        server.stop(0);
        server = https;
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    private static SSLContext trustingContext() throws Exception
    {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only trust managers are set, so this context trusts the key store's certificate and
        // offers no client key.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    @Test
    void httpsWithoutHostnameVerificationStillChecksTheCertificate() throws Exception
    {
        String baseUrl = startHttpsServer();
        // Turning off hostname checks still leaves the default trust, which does not know the
        // self-signed certificate, so the handshake fails.
        assertThrows(SSLException.class, () -> RestClient.createRestClient(baseUrl, true, 5, 5).doGET("/x").getResponse());

        // the certificate names 127.0.0.1, not localhost
        RestClient client = RestClient.createRestClient(baseUrl.replace("127.0.0.1", "localhost"), true, trustingContext(), 5, 5);
        // The host name no longer matches the certificate, yet the call succeeds because hostname
        // checks are off and the given context trusts it.
        assertTrue(client.doGET("/x").getResponse().expectedResponseCode(200).getResultAs(Json.class).get("secure").getBoolean());
    }

    @Test
    void httpsUsesTheDefaultTrustOrTheCallersSslContext() throws Exception
    {
        String baseUrl = startHttpsServer();
        // With default trust the self-signed certificate is rejected even though the host matches.
        assertThrows(SSLException.class, () -> RestClient.createRestClient(baseUrl, false, 5, 5).doGET("/x").getResponse());

        // The caller's SSLContext replaces the default trust while hostname verification stays on.
        RestClient client = RestClient.createRestClient(baseUrl, false, trustingContext(), 5, 5);

        assertEquals(200, client.doGET("/x").getResponse().getResponseCode());
    }
}
