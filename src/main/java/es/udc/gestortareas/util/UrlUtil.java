package es.udc.gestortareas.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the URL-shortening service. Its address is the setting SERVICE_PROPERTY, a system
 * property, which points at this machine unless it is set.
 */
public class UrlUtil {

	private static final String TAG = "UrlUtil";
	public static final String SERVICE_PROPERTY = "gestortareas.shortener";
	private static final String DEFAULT_SERVICE = "http://localhost:8089";
	private static final int TIMEOUT = 10000;

	/**
	 * Asks the service to shorten longUrl and returns its JSON answer, which holds "shortUrl".
	 * Null when the service does not answer with JSON.
	 */
	public JSONObject getShortJSONFromUrl(String longUrl) {
		HttpURLConnection connection = null;
		try {
			String service = System.getProperty(SERVICE_PROPERTY, DEFAULT_SERVICE);
			connection = open(service + "/shorten");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("longUrl=" + URLEncoder.encode(longUrl, "UTF-8")).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new JSONObject(read(connection.getInputStream()));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Shortener unavailable", e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The URL that shortUrl redirects to, read from the redirect itself: the long URL is not
	 * fetched. Null when shortUrl does not redirect.
	 */
	public String getFinalURL(String shortUrl) {
		HttpURLConnection connection = null;
		try {
			connection = open(shortUrl);
			connection.setInstanceFollowRedirects(false);
			int code = connection.getResponseCode();
			if (code < 300 || code >= 400) {
				return null;
			}
			return connection.getHeaderField("Location");
		} catch (IOException e) {
			Log.e(TAG, "Short URL unavailable", e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
