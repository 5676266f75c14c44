package com.ralvelor.nfclib.cloud;

/**
 * Receives the result of TrustIdCloudClient.validateTransactionAsync, on the request's thread.
 */
public interface IResponseListener {

	/** The server found the transaction MAC valid. */
	void onStatusOk(String message);

	/** The server answered with an error code. */
	void onServerError(int code, String message);

	/** The server could not be reached. */
	void onError(String message);
}
