import com.sap.xsa.core.instancemanager.util.Json;
import com.sap.xsa.core.instancemanager.util.RestClient;

/**
 * GETs a JSON document and prints one value of it.
 * Arguments: base URL, path of the document, path of the value (such as "a/b[2]").
 */
public class GetJson {

    public static void main(String[] args) throws Exception {
        RestClient client = RestClient.createRestClient(args[0], false, 10, 10);
        Json document = client.doGET(args[1]).getResponse().expectedResponseCode(200).getResultAs(Json.class);
        System.out.println(document.getString(args[2]));
    }
}
