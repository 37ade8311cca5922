/*
 * Combines the bodies of several paged HTTP responses into one JSON object. The first response
 * becomes the base RestResponse, so the list must not be empty. getJsonResponse concatenates the
 * items arrays of every page in list order.
 */
package com.sap.xsa.core.instancemanager.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PaginatedRestResponse extends RestResponse {

    List<HttpResponse> responses;

    PaginatedRestResponse(List<HttpResponse> responses) {
        super(responses.get(0));
        this.responses = responses;
    }


    /**
     * A page adds nothing if it has no entity, its body is not a JSON object, or it has no items
     * array. Example: pages holding 2 and 3 items give {"items":[five elements],"num_items":5}.
     * The object built is a JsonObject, cast unchecked to T.
     */
    public <T extends JsonElement> T getJsonResponse() throws IOException {
        JsonArray result = new JsonArray();
        int numItems = 0;
        for (HttpResponse response : responses) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                JsonElement parsedResponse = new JsonParser().parse(new InputStreamReader(inputStream, "UTF-8"));
                if (parsedResponse instanceof JsonObject) {
                    JsonObject objectResponse = (JsonObject) parsedResponse;
                    JsonElement items = objectResponse.get("items");
                    if (items instanceof JsonArray) {
                        JsonArray arrayResponse = (JsonArray) items;
                        for (JsonElement element : arrayResponse) {
                            result.add(element);
                            numItems++;
                        }
                    }
                }
            }
        }
        JsonObject items = new JsonObject();
        items.add("items", result);
        items.add("num_items", new JsonPrimitive(numItems));

        return (T) items;
    }

}
