/*
 * Builds a multipart/form-data body on the given stream. Each writeField or writeFile call writes
 * one part: a dash-prefixed boundary line, its headers, a blank line, the body and a CRLF, then
 * flushes. close must come last; it writes the closing delimiter and closes the stream. The static
 * helpers give the caller a connection ready for output, a boundary and the matching Content-Type
 * value to send with the body.
 */
package com.draviria.web;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Writes a multipart/form-data request body. The boundary given here must be the one named in
 * the Content-Type header (see getContentType).
 */
public class MultiPartFormOutputStream {
	private static final String NEWLINE = "\r\n";
	private static final String PREFIX = "--";

	private final DataOutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	/**
	 * Opens a connection set up for sending a body: output on, caching off.
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		return con;
	}

	/**
	 * The boundary is a run of dashes, the current time in base 16 and a random long in base 36.
	 * Masking the random long with Long.MAX_VALUE clears its sign bit, so toString never adds a
	 * minus sign.
	 */
	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16)
				+ Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		out.writeBytes(PREFIX + boundary + NEWLINE);
		// The header goes through writeUtf8 because DataOutputStream.writeBytes keeps only the low
		// byte of each char, which would garble non-ASCII names.
		writeUtf8("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
		out.writeBytes(NEWLINE);
		// A null value still writes the part, with an empty body.
		if (value != null) {
			writeUtf8(value);
		}
		out.writeBytes(NEWLINE);
		out.flush();
	}

	public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
		out.writeBytes(PREFIX + boundary + NEWLINE);
		writeUtf8("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE);
		if (mimeType != null) {
			out.writeBytes("Content-Type: " + mimeType + NEWLINE);
		}
		out.writeBytes(NEWLINE);
		if (data != null) {
			out.write(data, 0, data.length);
		}
		out.writeBytes(NEWLINE);
		out.flush();
	}

	/**
	 * Writes the closing boundary and closes the underlying stream.
	 */
	public void close() throws IOException {
		// The final boundary ends with a second "--", which marks the end of the body.
		out.writeBytes(PREFIX + boundary + PREFIX + NEWLINE);
		out.flush();
		out.close();
	}

	private void writeUtf8(String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
