package com.ralvelor.nfclib.cloud;

import com.ralvelor.nfclib.cloud.RestfulRequestParameters.HttpRequestType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * A client utility class to make request to server.
 * 
 */
final class CloudHttpClient {

	/**
	 * Passed to the listener's onError for IOException and timeout failures.
	 */
	static String networkErrorMessage = "There could be a network issue, please check your network settings.";
	static String timeoutMessage = "Connection to server timed out.";
	static String contentTypeJson = "application/json";

	/**
	 * Field to hold response code.
	 */
	private int responseCode = -1;

	/**
	 * API to return response code.
	 * @return response code.
	 */
	final int getResponseCode() {
		return responseCode;
	}

	/**
	 * API to convert int response code to HttpStatus enum.
	 * @return HttpStatus as per response code.
	 */
	final HttpStatus getStatus() {
		// Exact codes are tested before their ranges, so 409 and 501 keep their own entries. For
		// example, 404 gives ResourceNotFound, 418 gives ClientError, 302 gives Redirected, and -1
		// or 204 gives UnknownError.
		if (responseCode == 200) {
			return HttpStatus.Status200OK;
		} else if (responseCode >= 300 && responseCode < 400) {
			return HttpStatus.Redirected;
		} else if (responseCode == 400) {
			return HttpStatus.BadRequest;
		} else if (responseCode == 401) {
			return HttpStatus.UnauthorisedRequest;
		} else if (responseCode == 403) {
			return HttpStatus.ForbiddenRequest;
		} else if (responseCode == 404) {
			return HttpStatus.ResourceNotFound;
		} else if (responseCode == 409) {
			return HttpStatus.InvalidInputParameter;
		} else if (responseCode >= 400 && responseCode < 500) {
			return HttpStatus.ClientError;
		} else if (responseCode == 500) {
			return HttpStatus.InternalServerError;
		} else if (responseCode == 503) {
			return HttpStatus.ServiceUnavailable;
		} else if (responseCode == 501) {
			return HttpStatus.NotImplemented;
		} else if (responseCode >= 500 && responseCode < 600) {
			return HttpStatus.ServerError;
		}
		return HttpStatus.UnknownError;
	}

	/**
	 * HTTP status derived from the response code.
	 */
	enum HttpStatus {
		Status200OK("200 OK"), Redirected("3xx redirection"), UnauthorisedRequest(
				"401 Unauthorized request"), ForbiddenRequest(
				"403 Forbidden request"), ResourceNotFound(
				"404 Resource not found"), BadRequest("400 BadRequest"), InvalidInputParameter(
						"409 Input Parameter(s) invalid"), ClientError("4xx Client error"), InternalServerError(
								"500 Internal server error"), ServiceUnavailable(
										"503 Service Unavailable"), NotImplemented(
												"501 Not implemented"), ServerError("5xx Server error"), UnknownError(
														"Unknown error");
		HttpStatus(String text) {
			this.theText = text;
		}

		private final String theText;

		@Override
		public final String toString() {
			return theText;
		}
	};

	/**
	 * Make Http Request and returns the response string.
	 * 
	 * @param url
	 *            server endpoint url
	 * @param requestType
	 *            GET or POST
	 * @param contentType
	 *            content type of the request body
	 * @param body
	 *            request body
	 * @return string holding response.
	 * @throws CloudException, if the response code is neither 200 nor 409.
	 * @throws IOException, if there are any communications error.
	 */
	final String requestHttp(String url,
			HttpRequestType requestType, String contentType,String body) throws CloudException, IOException {

		// Reset first, so an IOException before a response is read leaves -1 rather than the
		// previous request's code.
		responseCode = -1;
		URL u = new URL(url);
		HttpURLConnection c;

		// open the HTTP URL connection
		c = (HttpURLConnection) u.openConnection();
		c.setRequestMethod(requestType.toString());
		c.setUseCaches(false);
		// The body must be written before getResponseCode, which sends the request.
		writeBody(contentType, body, c);	
		responseCode = c.getResponseCode();
		// A 409 body is read from the error stream, because HttpURLConnection.getInputStream
		// throws for codes of 400 and above.
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CONFLICT) {
			return readResponse( responseCode== HttpURLConnection.HTTP_OK?
					c.getInputStream() : c.getErrorStream() );
		}
		throw new CloudException("Server sent a error response code");			
	}

	/**
	 * Make HTTPS request with url and its parameters and return response
	 * string.
	 * 
	 * @param url
	 *            endpoint url the request will be send.
	 * @param requestType
	 *            request method.
	 * @param contentType
	 *            content type of the request body
	 * @param body
	 *            request body
	 * @return response string.
	 * @throws CloudException, if the response code is neither 200 nor 409.
	 * @throws IOException, if there are any communications error.
	 */
	final String requestHttps(String url,
			HttpRequestType requestType, String contentType,String body) throws CloudException, IOException {

		responseCode = -1;
		URL u = new URL(url);
		HttpsURLConnection c;
		
		// open the HTTPS URL connection
		c = (HttpsURLConnection) u.openConnection();
		c.setRequestMethod(requestType.toString());
		// 10 000 ms connect timeout on the HTTPS path only; requestHttp leaves the platform
		// default.
		c.setConnectTimeout(10* 1000);
		c.setUseCaches(false);
		writeBody(contentType, body, c);	
		responseCode = c.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CONFLICT) {
			return readResponse( responseCode == HttpURLConnection.HTTP_OK?
					c.getInputStream() : c.getErrorStream() );
		}
		throw new CloudException("Server sent a error response code");			
	}

	private static void writeBody(String contentType, String body,
			URLConnection connection) throws IOException {

		// Without both a content type and a body, nothing is written and the request goes out with
		// no body.
		if (contentType != null && body != null) {
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Content-Length",
					Integer.toString(body.getBytes().length));
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();			
		}
	}	

	/**
	 * Helper method to read server response.
	 * 
	 * @param contentStream
	 *            server response stream
	 * @return server response string, or null if it is empty or there is no stream.
	 * @throws IOException
	 *             if any error occur while reading the stream.
	 */
	private static String readResponse(InputStream contentStream)
			throws IOException {
		// An error response with no body has no error stream.
		if (contentStream == null) {
			return null;
		}
		String inputLine;
		InputStreamReader isr = new InputStreamReader(contentStream);
		BufferedReader in = new BufferedReader(isr);
		StringBuffer buffer = new StringBuffer();
		// readLine drops line terminators, so lines are joined with no separator. An empty body
		// gives null.
		while ((inputLine = in.readLine()) != null) {
			buffer.append(inputLine);
		}
		in.close();
		String response = null;
		if (buffer.length() > 0) {
			response = buffer.toString();
		}
		return response;
	}
}
