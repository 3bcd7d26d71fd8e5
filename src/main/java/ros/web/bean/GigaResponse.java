/*
 * Plain holder with public fields and accessors; response has a getter only, so it is set through
 * the field.
 */
package ros.web.bean;

/**
 * 
 * Base response object, carrying a response code, a message and a payload
 *
 */
public class GigaResponse<T> {

	public String responseCode;

	public String responseMessage;

	/**
	 * Response payload of the service that answered
	 */
	public T response;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public T getResponse() {
		return response;
	}

}
