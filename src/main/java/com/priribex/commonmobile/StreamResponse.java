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
	 * opened and only the target URL is returned; otherwise the caller owns and must close the
	 * stream.
	 */
	public static StreamResponse open(String urlText) throws IOException {
		HttpURLConnection con = (HttpURLConnection)(new URL(urlText).openConnection());

		con.setRequestMethod("GET");
		con.connect();

		String redirectUrl = con.getHeaderField("Location");

		if ((redirectUrl == null) || (redirectUrl.length() == 0)) {
			InputStream stream = con.getInputStream();

			return new StreamResponse(urlText, false, null, stream);
		}
		else {
			return new StreamResponse(urlText, true, redirectUrl, null);
		}
	}
}
