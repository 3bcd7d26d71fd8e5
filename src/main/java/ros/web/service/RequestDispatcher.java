package ros.web.service;

import org.apache.log4j.Logger;

import ros.web.bean.GigaRequest;
import ros.web.bean.GigaResponse;
import ros.web.constants.RequestTypes;

/**
 * This class is responsible for dispatching the incoming request to the correct service and return the response returned by the service back
 * to the caller.
 */
public class RequestDispatcher {

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private static final Logger log = Logger.getLogger(RequestDispatcher.class);

    /**
     * Dispatches the request to the correct service and returns the response.
     * Requests without an associated service get a response with code 400.
     */
    public GigaResponse dispatchRequest(GigaRequest request) {

        log.info( String.format("Trying to dispatch request type [%s]", request.getRequestType()));

        // Only a request matching REQ1 is forwarded to the facade; every other value falls through
        // to the 400 reply below.
        if (RequestTypes.REQ1.getValue().equals( request.getRequestType() )) {

            log.info( String.format("Dispatching request type [%s] ", request.getRequestType()));

            return RequestServiceFacade.getInstance().processReq1( request );

        } else {

            GigaResponse response = new GigaResponse<String>();

            // Unmatched types are answered with a response carrying code 400 rather than an
            // exception.
            response.setResponseCode( "400");
            response.setResponseMessage( String.format("RequestType [%s] is not associated with any service", request.getRequestType() ));

            return response;

        }

    }

}
