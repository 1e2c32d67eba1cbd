// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: Graph API calls over plain http
// to graph.facebook.com (the hosts file points that name at this machine) on a background thread.
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private static final String GRAPH_URL = "http://graph.facebook.com/";

	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					String body = call(graphPath, params, httpMethod);
					// The Facebook SDK's runner hands every reply body to onComplete and leaves
					// error parsing to the listener; this stub turns a Graph error body into
					// onFacebookError itself.
					String error = graphError(body);
					if (error != null) {
						listener.onFacebookError(new FacebookError(error), state);
					} else {
						listener.onComplete(body, state);
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	private String call(String graphPath, Bundle params, String httpMethod) throws IOException {
		StringBuilder form = new StringBuilder();
		if (fb.getAccessToken() != null) {
			form.append("access_token=").append(URLEncoder.encode(fb.getAccessToken(), "UTF-8"));
		}
		for (String key : params.keySet()) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		boolean isGet = "GET".equals(httpMethod);
		URL url = new URL(GRAPH_URL + graphPath + (isGet && form.length() > 0 ? "?" + form : ""));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod(httpMethod);
			if (!isGet) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			if (code >= 400 && graphError(body) == null) {
				if (code == 404) throw new FileNotFoundException(url.toString());
				throw new IOException("HTTP " + code + " from " + url);
			}
			return body;
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in == null) return "";
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
		in.close();
		return buf.toString("UTF-8");
	}

	/** The message of a Graph error reply ({"error":{...}}), or null for any other body. */
	private static String graphError(String body) {
		try {
			JSONObject error = new JSONObject(body).optJSONObject("error");
			return error == null ? null : error.optString("message", error.toString());
		} catch (JSONException e) {
			return null;
		}
	}
}
