/*
 * Connects the v2 REST path to the service layer. It wraps the incoming JSON as a GigaRequest,
 * lets the shared static dispatcher run the service named by requestType, and prints one JSON
 * object with the request type, response code, message and response body.
 */
package ros;

import java.io.PrintWriter;

import org.json.JSONObject;

import ros.web.bean.GigaRequest;
import ros.web.bean.GigaResponse;
import ros.web.service.RequestDispatcher;

/**
 * REST requests of type "v2": the request's "requestType" names the service, the whole request is its
 * payload, and RequestDispatcher picks the service; the reply is the GigaResponse as JSON.
 */
public class CRestAPIV2 {

    static final RequestDispatcher dispatcher = new RequestDispatcher();

    public static void process(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
        GigaRequest<JSONObject> gigaRequest = new GigaRequest<>();
        // A missing requestType becomes an empty string, never null.
        gigaRequest.setRequestType(request.optString("requestType", ""));
        gigaRequest.setRequest(request);
        GigaResponse response = dispatcher.dispatchRequest(gigaRequest);
        // Null parts become JSONObject.NULL because org.json removes a key that is put with null.
        // This way every reply always carries all four keys.
        p.print(new JSONObject()
                .put("requestType", gigaRequest.getRequestType())
                .put("responseCode", response.getResponseCode() == null ? JSONObject.NULL : response.getResponseCode())
                .put("responseMessage", response.getResponseMessage() == null ? JSONObject.NULL : response.getResponseMessage())
                .put("response", response.getResponse() == null ? JSONObject.NULL : response.getResponse()));
    }
}
