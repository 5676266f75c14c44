package com.ralvelor.nfclib.cloud;

/**
 * Class holding server request parameters.
 * 
 */
public class RestfulRequestParameters {

	/**
	 * Server endpoint url.
	 */
	private String serverUrl;

	/**
	 * Request type like POST or GET.
	 */	
	private HttpRequestType httpRequestType;

	/**
	 * Method allow to set server endpoint url.
	 * 
	 * @param serverUrl
	 *            server url.
	 */
	public void setServerUrl(String serverUrl) {
		// Stored as given. The value is checked only when validateTransactionAsync parses it as a
		// URL.
		this.serverUrl = serverUrl;
	}

	/**
	 * Method allow to get server endpoint url.
	 * 
	 * @return server url configured.
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Method allow to set server request type
	 * 
	 * @param type
	 *            request type like POST or GET
	 */
	public void setHttpRequestType(HttpRequestType type) {
		this.httpRequestType = type;
	}

	/**
	 * Method allow to get server request type
	 * 
	 * @return request type.
	 */
	public HttpRequestType getHttpRequestType() {
		return httpRequestType;
	}

	/**
	 * HTTP request types.
	 */
	public enum HttpRequestType {
		/**
		 * toString gives the upper-case name, which CloudHttpClient passes straight to
		 * setRequestMethod.
		 */
		Get("GET"), Post("POST");

		private String displayName;

		HttpRequestType(String theDisplayName) {
			this.displayName = theDisplayName;
		}

		@Override
		public final String toString() {
			return this.displayName;
		}
	};
}
