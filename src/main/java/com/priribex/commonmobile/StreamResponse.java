package com.priribex.commonmobile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamResponse {
	String url;
	boolean redirected;
	String location;
	InputStream stream;

	private StreamResponse(String url, boolean redirected, String location, InputStream stream) {
		this.url = url;
		this.redirected = redirected;
		this.location = location;
		this.stream = stream;
	}

	/**
	 * A non-empty Location header marks the response as redirected. In that case no body stream is
	 * opened, the connection is closed and only the target URL is returned; otherwise the caller
	 * owns and must close the stream. A status with no stream closes the connection and throws.
	 */
	public static StreamResponse open(String urlText) throws IOException {
		HttpURLConnection con = (HttpURLConnection)(new URL(urlText).openConnection());

		con.setRequestMethod("GET");
		con.connect();

		String redirectUrl = con.getHeaderField("Location");

		if ((redirectUrl == null) || (redirectUrl.length() == 0)) {
			InputStream stream;
			try {
				stream = con.getInputStream();
			} catch (IOException e) {
				con.disconnect();
				throw e;
			}

			return new StreamResponse(urlText, false, null, stream);
		}
		else {
			con.disconnect();
			return new StreamResponse(urlText, true, redirectUrl, null);
		}
	}
}
