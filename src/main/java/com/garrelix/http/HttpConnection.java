/*
 * Makes blocking GET and form-POST calls and hands back the reply body as text. Both public paths
 * go through open, which percent-encodes the URL with escape and sets the timeouts, and then
 * through read, which takes the body from the normal or the error stream. Any exception, from a
 * malformed URL to a timeout, becomes "", so callers cannot tell a failed request from an empty
 * reply. One instance only holds the URL for the one-argument calls and shares no other state.
 */
package com.garrelix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the booking server and the club site. Each call returns the reply body as
 * it came, whatever the status (an error status brings its error body), or "" when the request
 * fails. Callers run it on a worker thread, except JSONParser's caller in DashboardActivity.
 */
public class HttpConnection {
	/**
	 * Milliseconds, used for both the connect and the read timeout, so one request can wait up to
	 * about 30 seconds in all.
	 */
	private static final int TIMEOUT = 15000;

	private String url;

	public HttpConnection() {
	}

	public HttpConnection(String url) {
		this.url = url;
	}

	/** GETs the URL given to the constructor. */
	public String connectionPoc() {
		try {
			// A null url fails inside escape and is caught like any other failure, giving "".
			return read(open(url));
		} catch (Exception e) {
			return "";
		}
	}

	/** POSTs postData to the URL given to the constructor. */
	public String excutePost(String postData) {
		return excutePost(url, postData);
	}

	/**
	 * POSTs postData as a form. A URL ending in "?" also gets postData as its query, since the
	 * server reads those fields from the query as well as from the body.
	 */
	public String excutePost(String url, String postData) {
		try {
			HttpURLConnection con = open(url.endsWith("?") ? url + postData : url);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			// The request goes out when read asks for the response, so the body must be written
			// and closed first.
			out.close();
			return read(con);
		} catch (Exception e) {
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(escape(url)).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

	/**
	 * The URL goes out as the caller built it, already-encoded parts included. Only characters
	 * that cannot stand in a request line (spaces, quotes, angle brackets, non-ASCII) are
	 * percent-encoded, as Android's own HttpURLConnection does; the JVM's would send them raw.
	 */
	private static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// Masking turns the signed byte into 0 to 255, so UTF-8 bytes of non-ASCII characters
			// (all 0x80 or more) fall into the encoded branch.
			int c = b & 0xff;
			// Covers the control bytes and the space; a space (0x20) becomes "%20", while '%',
			// '&', '?' and '=' stay as they are.
			if (c <= ' ' || c >= 0x7f || c == '"' || c == '<' || c == '>') {
				sb.append(String.format("%%%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/** The body of the reply, read from the error stream when the status is an error. */
	private static String read(HttpURLConnection con) throws IOException {
		InputStream in;
		try {
			in = con.getInputStream();
		} catch (IOException e) {
			in = con.getErrorStream();
			// With no error stream there is no reply body to return, so the original exception
			// goes up and the caller turns it into "".
			if (in == null) {
				throw e;
			}
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			// The body is always decoded as UTF-8, whatever charset the reply declares.
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
