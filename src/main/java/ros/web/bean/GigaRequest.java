package ros.web.bean;

/**
 * 
 * Base request object, carrying a request type and a payload
 *
 */
public class GigaRequest<T> {
	/** 
	 * It specifies the request type to be invoked 
	 * 
	 * **/	
	public String requestType;
	
	/**
	 * Request object/data payload with any kind of java request object
	 */
	public T request;

	
	/**
	 * The getters and setters read and write the same public fields, so either route can be used.
	 * The requestType value is not checked here.
	 */
	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public T getRequest() {
		return request;
	}

	public void setRequest(T request) {
		this.request = request;
	}
	
}
