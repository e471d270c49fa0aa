/*
 * Plain HttpURLConnection requests to the addresses in HttpsUrl. Every method returns the
 * response body as one line of text (lines joined without separators), or null on any failure or
 * a status other than 200. The request in flight is kept so abortConnection can stop it.
 */
package mn.slide.datausage.connection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpConnector {

	private static final int TIMEOUT_MS = 15000;
	private static volatile HttpURLConnection connection;

	/**
	 * GETs the type's address followed by a/b. Types: 2 activation (number, code), 3 data
	 * packages, 5 history, 8 notification, 9 data types (token, number); others give null.
	 */
	public static String getDynamicFunction(Context context, String a, String b, int type) {
		String address;
		switch (type) {
		case 2:
			address = HttpsUrl.GET_SIGNUP_ACTIVE;
			break;
		case 3:
			address = HttpsUrl.URL_GET_DATA;
			break;
		case 5:
			address = HttpsUrl.URL_GET_DATA_HISTORY;
			break;
		case 8:
			address = HttpsUrl.URL_GET_NOTIFICATION;
			break;
		case 9:
			address = HttpsUrl.URL_GET_DATA_TYPES;
			break;
		default:
			return null;
		}
		try {
			return request(address + segment(a) + "/" + segment(b), null);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String register(String number, String password, String email) {
		try {
			String body = "msisdn=" + field(number) + "&password=" + field(password)
					+ "&email=" + field(email);
			return request(HttpsUrl.URL_GET_SIGNUP, body);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String setData(Context context, String token, String number, String onCode) {
		try {
			return request(HttpsUrl.URL_GET_BUY_DATA + segment(token) + "/" + segment(number)
					+ "/" + segment(onCode), null);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Stops the request in flight, if any. The disconnect runs on its own thread because closing
	 * a secure socket may write to the network, which the main thread must not do.
	 */
	public static void abortConnection() {
		final HttpURLConnection current = connection;
		connection = null;
		if (current != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						current.disconnect();
					} catch (Exception e) {
						// Already closed.
					}
				}
			}).start();
		}
	}

	// URL-encodes one path segment; spaces become %20 and null becomes "".
	private static String segment(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
	}

	private static String field(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * GETs the address, or POSTs the form body when it is not null.
	 */
	private static String request(String address, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			connection = conn;
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} finally {
				reader.close();
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				if (connection == conn) {
					connection = null;
				}
				try {
					conn.disconnect();
				} catch (Exception e) {
					// Already closed by abortConnection.
				}
			}
		}
	}
}
