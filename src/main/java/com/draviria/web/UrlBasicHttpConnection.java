/*
 * Runs one UrlRequest over HttpURLConnection when run() is called, then reports the result through
 * the inherited fireConnectionFinished or fireConnectionFailed. A request with post parameters is
 * sent as multipart form data, and a request with a non-empty body string is sent as JSON; other
 * requests just connect. A 200 or 204 response is buffered into the request's data, or streamed to
 * a temporary file that is then renamed onto the save file. Login, register and Facebook callback
 * responses with a success code also store the first Set-Cookie value in PalendarCookie.
 * Authentication failures start the session manager's autoLogin, and other connect errors switch
 * the session to offline; cancel() stops the read loop between chunks.
 */
package com.draviria.web;

import android.util.Log;

import com.draviria.base.PalendarConfig;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Pair;
import com.draviria.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UrlBasicHttpConnection extends UrlConnection implements Runnable {
	/**
	 * Set by cancel(), possibly from another thread, and checked before each chunk is read; a
	 * cancelled download is reported as failure -2.
	 */
	private boolean cancel = false;

	public UrlBasicHttpConnection(UrlRequest request) {
		super(request);
	}

	public UrlBasicHttpConnection(UrlRequest request, ConnectionDelegate delegate) {
		super(request, delegate);
	}

	@SuppressWarnings({ "resource" })
	@Override
	public void run() {

		// One shared 1024-byte read buffer from LangUtils, handed back at the end of run.
		byte buffer[] = LangUtils.acquireBytes(1024);
		try {
			URL url = request.getUrl();

			long dataLength = 0;

			HttpURLConnection con;
			String boundary = null;
			List<String> cookieList = null;

			if (request.postParams != null) {
				// Post parameters need a multipart connection, and the boundary made here must
				// match the one the body writer uses later.
				con = (HttpURLConnection) MultiPartFormOutputStream
						.createConnection(url);
				boundary = MultiPartFormOutputStream.createBoundary();
				con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Cache-Control", "no-cache");
			} else
				con = (HttpURLConnection) url.openConnection();

			WebUtils.addHeaders(con);

			// A GET with post parameters must become POST, because a body is written to it.
			if (request.postParams != null
					&& request.getRequestMethod().equals("GET")) {
				con.setRequestMethod("POST");
			} else
				con.setRequestMethod(request.getRequestMethod());

			con.setRequestProperty("Accept-Encoding", "gzip");
			String encoding = PalendarConfig.BASIC_AUTH;
			if (LangUtils.isNotEmpty(encoding))
				con.setRequestProperty("Authorization",
						"Basic " + IOUtils.Base64.encode(encoding.getBytes()));

			// Connect timeout defaults to 45 s; the read timeout is the request's own value if
			// positive, else 60 s for non-cacheable and 180 s for cacheable requests.
			con.setConnectTimeout((request.connectTimeout > 0) ? request.connectTimeout
					: 45000);
			if (request.readTimeout > 0)
				con.setReadTimeout(request.readTimeout);
			else if (!request.cacheable) {
				con.setReadTimeout(60000);
			} else {
				con.setReadTimeout(3 * 60000);
			}

			int statusCode;

			try {
				Object b = request.getPostBody();
			    if (request.postParams != null || b != null) {
			    	String body = request.getPostBodyString();
			    	// An empty body string selects multipart: type 0 entries are written as text
			    	// fields, type 2 as binary parts named after their key, and type 1 entries are
			    	// skipped.
			    	if(!LangUtils.isNotEmpty(body)){
					    MultiPartFormOutputStream out = new MultiPartFormOutputStream(con.getOutputStream(),
								boundary);
					    for (Map.Entry<String, Pair<Integer, Object>> entry : request.postParams
								.entrySet()) {  
					    	if(entry.getKey() == null)
					    		continue;
					    	Pair<Integer, Object> value = entry.getValue();
					    	if(value.first.intValue() == 0) {
					    		// write simple field
					    		out.writeField(entry.getKey(), (String)value.second);
					    	} else if(value.first.intValue() == 1) {
					    		// file parameters are not sent
					    	} else if(value.first.intValue() == 2) {
					    		// write simple binary data
					    		out.writeFile(entry.getKey(), "binary", entry.getKey(), (byte[])value.second);
					    	}
			        	 }
					    out.close(); 
			    	} else {
			    		// A non-empty body string is sent as raw JSON instead of the post
			    		// parameters.
			    		con.setRequestProperty("Content-type", "application/json");
			    		con.setDoOutput(true);
			    		LogUtils.w("body = %s", body);
			    		OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
			    		osw.write(body);
			    		osw.flush();
			    		osw.close();
			    	}
			    } else {
			    	con.connect();
			    }
			    // getResponseCode makes the request happen if it has not already, and blocks until
			    // headers arrive.
			    statusCode = con.getResponseCode();
			} catch (Exception e) {
				LogUtils.w(e, "check http connect failed! Maybe due to network message =  %s",e.getMessage());
				
				// This message is treated as a 401: auto-login is started and the request fails
				// with 401 without going offline.
				if(LangUtils.isNotEmpty(e.getMessage()) && e.getMessage().contains("No authentication challenges") ) {
					KiwiManager.sessionManager.autoLogin();
					fireConnectionFailed(401);
					return ;
				}
				KiwiManager.sessionManager.setMode(KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline);
				// Rethrowing sends control to the outer catch, which reports failure -1.
				throw e;
			}
			
			LogUtils.d("status code %d", statusCode);

			request.setResponseSucceed(statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
				boolean succ = false;

				File saveFile = request.getSaveFile();
				if (saveFile == null) {
					InputStream input = null;
					ByteArrayOutputStream output = null;
					try {
						input = WebUtils.getInputStream(con);
						output = new ByteArrayOutputStream(
								(con.getContentLength() == -1) ? 1024 : con
										.getContentLength());

						for (;;) {
							if (cancel)
								break;

							int len = input.read(buffer);
							if (len == -1)
								break;
							dataLength += len;
							output.write(buffer, 0, len);
						}

						if (!cancel)
							succ = true;
					} catch (Exception e) {
						LogUtils.w(e, "Failed to get data from %s", url);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);
					}

					if (succ) {
						request.setData(output.toByteArray());
						request.setDataLength(dataLength);
						
						String u = request.getUrl().toString();
						LogUtils.d("uuuuuu  %s", u);
						// keep the session cookie from successful login, register or facebook callback
						if(u.contains("user/json_login") || u.contains("user/json_register")) {
							JSONObject json = WebUtils.parseJsonObject(LangUtils.utf8String(request.getData(), ""));
							int res = WebUtils.getJsonInt(json, "res", 0);
							Log.d("Palendar", "res is "+res);
							if(res ==0) {
								Map<String, List<String>> map = con.getHeaderFields();
								cookieList = map.get("set-cookie");
								LogUtils.d("cookie list present %s", cookieList != null);
								if(cookieList != null) {
									String coo = cookieList.get(0);
									// Everything from the first semicolon on is dropped, so
									// "sid=abc; Path=/" is stored as "sid=abc".
									int semicolon = coo.indexOf(";");
									if (semicolon >= 0)
										coo = coo.substring(0, semicolon);
									PalendarCookie.setCookie(coo);
									LogUtils.d("cookie saved");
								}
							}
						} else if(u.contains("oauth/callback_facebook")) {
							JSONObject json = WebUtils.parseJsonObject(LangUtils.utf8String(request.getData(), ""));
							int res = WebUtils.getJsonInt(json, "res", 0);
							Log.d("Palendar", "res is "+res);
							if(res ==1) {
								Map<String, List<String>> map = con.getHeaderFields();
								cookieList = map.get("set-cookie");
								if(cookieList != null) {
									String coo = cookieList.get(0);
									int semicolon = coo.indexOf(";");
									if (semicolon >= 0)
										coo = coo.substring(0, semicolon);
									PalendarCookie.setCookie(coo);
									LogUtils.d("cookie saved");
								}
							}
						} 

						fireConnectionFinished();
					} else {
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				} else {
					// Downloading to a ".tmp" sibling first means saveFile is replaced only after
					// a complete, uncancelled read.
					File tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");
					IOUtils.mkdirs(tmpFile);
					
					InputStream input = null;
					FileOutputStream output = null;
					try{
						input = WebUtils.getInputStream(con);
						output = new FileOutputStream(tmpFile);
						for (;;) {
							if (cancel)
								break;

							int len = input.read(buffer);
							if (len == -1)
								break;
							dataLength += len;
							output.write(buffer, 0, len);
						}

						if (!cancel){
							// The old file is deleted first so the rename can take its name; succ
							// reflects whether the rename worked.
							IOUtils.deleteFile(saveFile);
							succ = tmpFile.renameTo(saveFile);
						}
					} catch (Exception e) {
						LogUtils.e(e, "Failed to save to file %s", saveFile);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);

						// Runs in every case; after a successful rename nothing remains at the
						// temporary path.
						IOUtils.deleteFile(tmpFile);
					}

					if (succ){
						request.setDataLength(saveFile.length());
						fireConnectionFinished();
					} else {
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				}
			} else if(statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// A 302 stores the Location header as the request's data and reports failure with
				// code 302.
				String location = con.getHeaderField("Location");
				LogUtils.w("302 error %s", location);
				request.setData(location.getBytes("utf-8"));
				fireConnectionFailed(statusCode);
			} else
			{
				LogUtils.w("http connection failed: " + statusCode);
				fireConnectionFailed(statusCode);
				// The failure is reported before auto-login starts.
				if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					KiwiManager.sessionManager.autoLogin();
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "http connection failed...");
			// Any exception thrown while building, sending or reading ends up here and is reported
			// as -1.
			fireConnectionFailed(-1);
		}

		LangUtils.releaseBytes(buffer);
	}

	@Override
	public void cancel() {
		cancel = true;
	}
}
