package com.ralvelor.nfclib.cloud;

import com.ralvelor.nfclib.cloud.RestfulRequestParameters.HttpRequestType;
import com.ralvelor.nfclib.desfire.MIFAREIdentityValidationAttributes;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * MIFARE TRUSTID cloud client.
 * 
 */
public class TrustIdCloudClient {
	
	private static TrustIdCloudClient instance = null;
	/**
	 * Method to get TrustIdCloudClient instance.
	 * 
	 * @return singleton instance of TrustIdCloudClient.
	 */


	public static TrustIdCloudClient getInstance() {
		if (instance == null) {
			instance = new TrustIdCloudClient();
		}
		return instance;
	}
	/**
	 * Private Default constructor.
	 */
	private TrustIdCloudClient(){

	}

	/**
	 * <p>
	 * Restful asynchronous implementation for TRUSTID Transaction validation.
	 * </p>.
	 * <p>
	 * This method has to be called with ResponseListener implementation
	 * instance as parameter to get the response of server request.
	 * </p>
	 * <p>
	 * A thread is created which makes the request and notifies the listener
	 * with the result.
	 * </p>
	 * 
	 * @param requestParams
	 *            - instance of RestfulRequestParameters holding server url and
	 *            request type.
	 * @param attributes
	 *            - instance of MIFAREIdentityValidationAttributes holding validation attributes.
	 * @param listener
	 *            - instance of IResponseListener with implementation of response
	 *            methods.
	 * @throws UsageException, if requestParams, its server url, its request type or attributes is null,
	 *             or the server url is not valid.
	 */
	public void validateTransactionAsync(RestfulRequestParameters requestParams,
			MIFAREIdentityValidationAttributes attributes,
			IResponseListener listener) {

		// The listener is not checked. With a null listener the request still runs and its result
		// is dropped.
		if(requestParams == null)
			throw new UsageException("RestfulRequestParameters instance should not be null");
		if(requestParams.getServerUrl() == null)
			throw new UsageException("Server endpoint url in  requestParams should not be null");
		if(requestParams.getHttpRequestType() == null)
			throw new UsageException("Request type in requestParams should not be null");
		if(attributes == null)
			throw new UsageException("MIFAREIdentityValidateAttributes instance should not be null");

		// check url is valid or not.
		String url = requestParams.getServerUrl();
		URL urlObj = null;
		try {
			// Parsed only to validate the string; the string itself, not urlObj, is handed to the
			// thread. The empty catch leaves urlObj null, which is reported below.
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
		}
		if (urlObj == null) {
			throw new UsageException("Server endpoint URL is not in valid format.");
		}

		// Returns at once. The listener is called later on this new thread, not on the caller's
		// thread.
		ValidationThread validationThread = new ValidationThread(url,
				requestParams.getHttpRequestType(),attributes,listener);
		validationThread.start();
	}
	final class ValidationThread extends Thread {
		private String serverUrl;
		private HttpRequestType requestType;
		private IResponseListener listener;
		private MIFAREIdentityValidationAttributes attributes;

		ValidationThread(String url, HttpRequestType type, 
				MIFAREIdentityValidationAttributes attribs,IResponseListener listener) {
			super();
			serverUrl = url;
			requestType = type;
			this.listener = listener;
			this.attributes = attribs;
		}

		@Override
		public final void run() {

			CloudHttpClient client = new CloudHttpClient();
			try {
				String response;
				// The lower-case copy is used only to choose the scheme; the original URL is what
				// is sent.
				String endpointUrl = serverUrl.toLowerCase(Locale.getDefault());

				// make request and get the response.
				if (endpointUrl.startsWith("https")) {
					response = client.requestHttps(serverUrl, requestType, CloudHttpClient.contentTypeJson,
							attributes.toString());
				} else {
					response = client.requestHttp(serverUrl, requestType, CloudHttpClient.contentTypeJson,
							attributes.toString());
				}				
				// read http response code
				int status = client.getResponseCode();
				// check status and notify caller.
				if (listener != null) {
					// Only 200 and 409 get here, because CloudHttpClient throws CloudException for
					// every other code.
					if (status == 200){
						listener.onStatusOk("TMAC is valid.");						
					}else if(status==409){
						// The response is null for an empty body, and extractJsonValue then
						// returns null.
						String message = extractJsonValue(response,"message");
						listener.onServerError(status, message);
					}
				}
			} catch (SocketTimeoutException e) {
				// Only these three failures reach the listener. Any other exception ends the
				// thread with no callback.
				if (listener != null) {
					listener.onError(CloudHttpClient.timeoutMessage);
				}
			} catch (IOException e) {				
				if (listener != null) {
					listener.onError(CloudHttpClient.networkErrorMessage);
				}
			} catch (CloudException clex) {				
				if (listener != null) {
					// The client stored the code before throwing, so it matches the error.
					int status = client.getResponseCode();
					listener.onServerError(status, client.getStatus().toString());
				}
			}
		}
	}
	
	/**
	 * Returns the text between the key and the next `",` after it. For `{"message": "Bad TMAC",
	 * "code":1}` the slice `: "Bad TMAC` loses its colon and opening quote, giving `Bad TMAC`.
	 * Null input, or no `",` after the key (as when the value is the last member), gives null.
	 */
	private static String extractJsonValue(String json, String key) {
		String innerJvalue = null;
		try {
			if ((key == null) || (json == null)) {
				return null;
			}
			String key_name_quoted = "\"" + key + "\"";
			int indexOfKeyName = json.indexOf(key_name_quoted);
			if (indexOfKeyName != -1) {
				if (indexOfKeyName < json.length()){
					int indexOfValueEnd = json.indexOf("\"," , indexOfKeyName + key_name_quoted.length());
					if(indexOfValueEnd!= -1)
						if(indexOfValueEnd < json.length()){
							innerJvalue = json.substring(indexOfKeyName + key_name_quoted.length(), indexOfValueEnd);
						}
				}
			}
			if(innerJvalue != null){
				innerJvalue = innerJvalue.trim();
				if( innerJvalue.startsWith(":"))
					innerJvalue = innerJvalue.replaceFirst(":", "");
				innerJvalue = innerJvalue.trim();
				if( innerJvalue.startsWith("\""))
					innerJvalue = innerJvalue.replaceFirst("\"", "");				
			}			
		} catch (Exception e) {
		}
		return innerJvalue;
	}
}
