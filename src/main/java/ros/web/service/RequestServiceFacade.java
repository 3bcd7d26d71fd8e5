package ros.web.service;

import org.apache.log4j.Logger;

import ros.web.bean.GigaRequest;
import ros.web.bean.GigaResponse;

/**
 * This class is responsible for handling incoming requests and returning the responses to the caller.
 */
public class RequestServiceFacade {

    /**
     * Single shared instance, created when the class loads; the dispatcher reaches it through
     * getInstance().
     */
    private static final RequestServiceFacade INSTANCE = new RequestServiceFacade();

    private static final Logger log = Logger.getLogger(RequestServiceFacade.class);

    /**
     * Returns the shared instance.
     */
    public static RequestServiceFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Handle REQUEST1 and prepare the response that is sent back to the caller.
     */
    public GigaResponse processReq1(GigaRequest request) {

        // For now an empty response is returned
        GigaResponse<?> response = new GigaResponse<>();

        // Returned with no code or message set by this method.
        return response;

    }

}
