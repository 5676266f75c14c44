package com.ralvelor.nfclib.cloud;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.desfire.MIFAREIdentityValidationAttributes;
import com.ralvelor.nfclib.exceptions.UsageException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.ValidationServer;

/** Transaction-MAC validation against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrustIdCloudClientTest {

	private static final String VALID_TMV = "0102030405060708";

	private final ValidationServer server;

	public TrustIdCloudClientTest() throws Exception {
		server = new ValidationServer(VALID_TMV);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void validTmvIsOkAndAnotherIsRefusedWithTheServerMessage() throws Exception {
		assertEquals("ok: TMAC is valid.", validate(server.getUrl(), VALID_TMV));
		assertEquals("409: TMAC is not valid.", validate(server.getUrl(), "0102030405060709"));
	}

	@Test
	public void closedPortIsANetworkError() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		assertEquals("error: " + CloudHttpClient.networkErrorMessage,
				validate("http://127.0.0.1:" + port + "/", VALID_TMV));
	}

	@Test
	public void nullArgumentsAreUsageErrors() {
		TrustIdCloudClient client = TrustIdCloudClient.getInstance();
		assertThrows(UsageException.class, () -> client.validateTransactionAsync(null, attributes(VALID_TMV), null));
		assertThrows(UsageException.class,
				() -> client.validateTransactionAsync(new RestfulRequestParameters(), attributes(VALID_TMV), null));
		assertThrows(UsageException.class, () -> client.validateTransactionAsync(params(server.getUrl()), null, null));
	}

	private static MIFAREIdentityValidationAttributes attributes(String tmv) {
		return new MIFAREIdentityValidationAttributes(stringToBytes("04112233445566"), stringToBytes("05000000"),
				stringToBytes(tmv));
	}

	private static RestfulRequestParameters params(String url) {
		RestfulRequestParameters params = new RestfulRequestParameters();
		params.setServerUrl(url);
		params.setHttpRequestType(RestfulRequestParameters.HttpRequestType.Post);
		return params;
	}

	/** Runs one validation and returns what the listener heard. */
	private static String validate(String url, String tmv) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		String[] heard = new String[1];
		TrustIdCloudClient.getInstance().validateTransactionAsync(params(url), attributes(tmv), new IResponseListener() {
			@Override
			public void onStatusOk(String message) {
				heard[0] = "ok: " + message;
				done.countDown();
			}

			@Override
			public void onServerError(int code, String message) {
				heard[0] = code + ": " + message;
				done.countDown();
			}

			@Override
			public void onError(String message) {
				heard[0] = "error: " + message;
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return heard[0];
	}
}
