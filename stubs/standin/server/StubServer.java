// Stand-in for the app's backend web service (the HTTP/JSON API behind PalendarConfig.DEFAULT_HOST),
// which cannot be had. Written from the app's callers: it keeps accounts, sessions, calendars,
// events, settings, news feeds and pictures in memory and does the real work on them.
// A small HTTP/1.1 server on plain sockets, so that response header names go out exactly as
// written: the client reads "set-cookie" case-sensitively on a desktop JVM, and
// com.sun.net.httpserver would send it as "Set-cookie".
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves the stand-in API on a loopback port. {@link #start(int)} and {@link #stop()} are for
 * tests; {@link #main(String[])} runs it on its own.
 */
public final class StubServer {
	public static final int DEFAULT_PORT = 8085;

	private static StubServer running;

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newFixedThreadPool(16);
	private final Api api = new Api(new Store());

	private StubServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts the server on the loopback port (0 = any free port) and returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		running = new StubServer(port);
		return running.socket.getLocalPort();
	}

	/** The bound port, or -1 when the server is not running. */
	public static synchronized int getPort() {
		return running == null ? -1 : running.socket.getLocalPort();
	}

	/** Stops the server; all its data is dropped. */
	public static synchronized void stop() {
		if (running != null) {
			try {
				running.socket.close();
			} catch (IOException ignored) {
			}
			running.pool.shutdownNow();
			running = null;
		}
	}

	/** Runs the server until the process is killed; args[0] is the port (default 8085). */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("[standin] backend listening on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				pool.execute(() -> serve(s));
			} catch (Exception e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(60000);
			Request req = Request.read(c.getInputStream());
			if (req == null)
				return;
			Response resp;
			try {
				resp = api.handle(req);
			} catch (Exception e) {
				e.printStackTrace();
				resp = Response.json(new JSONObject().put("res", -1).put("msg", "Server error: " + e));
				resp.status = 500;
			}
			resp.write(c.getOutputStream());
		} catch (Exception e) {
			// client went away
		}
	}

	/** One parsed request: query, url-encoded and multipart text fields merged into params. */
	static final class Request {
		String method;
		/** Decoded path without leading, trailing or doubled slashes, e.g. "client/events/k1". */
		String path;
		String host;
		/** The PSESSID cookie, or null. */
		String sid;
		/** Raw body when it is neither a form nor multipart (the JSON body case). */
		String body = "";
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		/** A trimmed field, "" when absent. */
		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		static Request read(InputStream in) throws IOException {
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return null;
			String[] parts = line.split(" ");
			if (parts.length < 2)
				return null;
			Request r = new Request();
			r.method = parts[0].toUpperCase(Locale.ROOT);
			Map<String, String> headers = new HashMap<>();
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			String target = parts[1];
			int q = target.indexOf('?');
			String rawPath = q >= 0 ? target.substring(0, q) : target;
			if (rawPath.matches("(?i)https?://.*"))
				rawPath = rawPath.replaceFirst("(?i)https?://[^/]*", "");
			r.path = decode(rawPath).trim().replaceAll("/+", "/").replaceAll("^/|/$", "");
			if (q >= 0)
				parseForm(target.substring(q + 1), r.params);
			r.host = headers.getOrDefault("host", "127.0.0.1");
			Matcher m = Pattern.compile("(?:^|[;\\s])PSESSID=([^;\\s]*)").matcher(headers.getOrDefault("cookie", ""));
			if (m.find())
				r.sid = m.group(1);

			byte[] body;
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				body = readChunked(in);
			} else {
				int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
				body = in.readNBytes(len);
			}
			String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/")) {
				Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE)
						.matcher(headers.get("content-type"));
				if (b.find())
					parseMultipart(body, b.group(1), r);
			} else if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			} else {
				r.body = new String(body, StandardCharsets.UTF_8);
			}
			return r;
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n')
				if (c != '\r')
					buf.write(c);
			return c == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.ISO_8859_1);
		}

		private static byte[] readChunked(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String size;
			while ((size = readLine(in)) != null) {
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0)
					break;
				out.write(in.readNBytes(n));
				readLine(in);
			}
			while ((size = readLine(in)) != null && !size.isEmpty()) {
				// trailers
			}
			return out.toByteArray();
		}

		private static void parseForm(String s, Map<String, String> into) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** Parts with a filename go to files; the others are text fields (a name may be ""). */
		private static void parseMultipart(byte[] body, String boundary, Request r) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				int he = indexOf(body, headEnd, start);
				int next = he < 0 ? -1 : indexOf(body, delim, he + 4);
				if (next < 0)
					break;
				String head = new String(body, start, he - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2));
				String name = attribute(head, "name");
				if (name != null) {
					if (attribute(head, "filename") != null)
						r.files.put(name, content);
					else
						r.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attribute(String head, String attr) {
			Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + attr + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++)
					if (data[i + j] != pattern[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}

	/** A response; headers are written with their names exactly as given. */
	static final class Response {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final List<String[]> headers = new ArrayList<>();

		static Response json(Object json) {
			Response r = new Response();
			r.body = json.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Response html(String title, String bodyHtml) {
			Response r = new Response();
			r.type = "text/html; charset=utf-8";
			r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
					+ bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Response status(int status, String msg) throws Exception {
			Response r = json(new JSONObject().put("res", -1).put("msg", msg));
			r.status = status;
			return r;
		}

		Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}

		void write(OutputStream out) throws IOException {
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
			if (status != 204)
				sb.append("Content-Type: ").append(type).append("\r\n");
			sb.append("Content-Length: ").append(status == 204 ? 0 : body.length).append("\r\n");
			sb.append("Connection: close\r\n");
			for (String[] h : headers)
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			if (status != 204)
				out.write(body);
			out.flush();
		}

		private String reason() {
			switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default: return "Error";
			}
		}
	}
}
