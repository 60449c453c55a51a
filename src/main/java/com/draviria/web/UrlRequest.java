package com.draviria.web;

import android.graphics.Bitmap;
import android.net.Uri;

import com.draviria.cache.CacheManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.MainThreadCallback;
import com.draviria.utils.Pair;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlRequest {
    /**
     * Callback interface notified about the outcome of a request.
     */
    public static interface RequestDelegate {
        /**
         * Called when the request finished.
         *
         * @param req
         */
        void requestFinished(@CheckForNull UrlRequest req);

        /**
         * Called when the request failed.
         *
         * @param req
         * @param status the status code of this request.
         */
        void requestFailed(@CheckForNull UrlRequest req, int status);
    }

    /** The url of this request, mandatory field. */
    protected URL url;

    /**
     * Indicate if the request is cacheable, if the request is cacheable, it
     * will be cached and if it is available it will be used instead of
     * retrieving the url again.
     */
    protected boolean cacheable = false;

    /**
     * Indicate wheather this request requires a valid server session id or not,
     * this is set to <code>true</code> by default.
     */
    protected boolean requireSid = true;

    /**
     * Indicate whether the request data should be dispatched.
     */
    protected boolean dispatchable = false;

    /**
     * The delegate which will be notified when the request is finished.
     */
    @CheckForNull
    protected RequestDelegate delegate;

    /** The http method to use for this request, the default is "GET". */
    protected String method = HttpMethodGet;

    public static final String HttpMethodOptions = "OPTIONS";
    public static final String HttpMethodGet = "GET";
    public static final String HttpMethodHead = "HEAD";
    public static final String HttpMethodPost = "POST";
    public static final String HttpMethodPut = "PUT";
    public static final String HttpMethodDelete = "DELETE";
    public static final String HttpMethodTrace = "TRACE";

    /**
     * The post parameters. The key is the name and the value is the field type
     * paired with the content, default is <code>null</code> means none post
     * parameter passed.
     */
    protected HashMap<String, Pair<Integer, Object>> postParams;

    /** The body used by POST and PUT */
    private Object postBody;
    /**
     * The connect timeout, -1 when not set.
     */
    public int connectTimeout = -1;

    /**
     * The read timeout, -1 when not set.
     */
    public int readTimeout = -1;

    /**
     * Whether the response status indicates success.
     */
    boolean responseSucceed = false;
    private int responseStatus;

    /** The length of the data held by this request. */
    protected long dataLength;

    /** The data field holds the result of this request. */
    protected byte[] data;

    /** File the response data is written to. */
    protected File saveFile;

    public UrlRequest() {
    }

    /** The designated constructor. */
    public UrlRequest(@NonNull final URL url, boolean cacheable) {
        this.url = url;
        this.cacheable = cacheable;
    }

    public UrlRequest(@NonNull final URL url) {
        this(url, false);
    }

    public class ParseDBCacheException extends Exception {
        public ParseDBCacheException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Returns an empty object when the url has no "__db_cache=" marker; otherwise parses the
     * url-decoded text between the marker and the next '&' or the end of the url.
     */
    public JSONObject getDBCacheJSON() throws ParseDBCacheException {
        if (!isDBCache()) {
            return new JSONObject();
        }

        try {
            int start = getDBCacheIndex();
            String urlString = url.toString();
            // The search for '&' starts at the marker itself, so an '&' earlier in the url is
            // never taken as the end.
            int end = urlString.indexOf('&', start);
            if (end == -1) {
                end = urlString.length();
            }

            String query = K_QUERY_DB_CACHE;
            // Example: for "...?__db_cache=%7B%7D&x=1" the decoded substring is "{}".
            return WebUtils.parseJsonObject(Uri.decode(urlString.substring(start + query.length(),
                    end)));
        } catch (IndexOutOfBoundsException e) {
            throw new ParseDBCacheException("Index out of bound when try to get json substring", e);
        }
    }

    public boolean isDBCache() {
        return getDBCacheIndex() > -1;
    }

    private int getDBCacheIndex() {
        String query = K_QUERY_DB_CACHE;
        // Matches anywhere in the full url string, so the marker text also counts when it appears
        // outside the query.
        return url.toString().indexOf(query);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public String getRequestMethod() {
        return method;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    public void setDelegate(@CheckForNull RequestDelegate delegate) {
        this.delegate = delegate;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    @CheckForNull
    public RequestDelegate getDelegate() {
        return delegate;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlRequest{" + "_url=" + (url == null ? null : url.getPath()) + ", _cacheable=" +
                cacheable + ", _requireSid=" + requireSid + ", _delegateRef=" + delegate + '}';
    }

    /**
     * Cancel this request: drop the delegate and remove the request from the
     * dispatcher.
     */
    public void cancel() {
        setDelegate(null);
        try {
            // The delegate is cleared first, so even when removal from the dispatcher fails or the
            // request is already running, no callback reaches the old delegate.
            KiwiManager.webDispatcher.removeRequest(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to cancel request");
        }
    }

    /**
     * Insert the request at the top of the <b>PENDING</b> list.
     */
    public void start() {
        start(true);
    }

    /**
     * Add the request to the <b>PENDING</b> list.
     *
     * @param insert indicate wheather to insert the request to the top of the
     *               queue instead of appending it to the end.
     */
    public void start(boolean insert) {
        if (insert) {
            KiwiManager.webDispatcher.insertRequest(this);
        } else {
            KiwiManager.webDispatcher.appendRequest(this);
        }
    }

    /**
     * Set the post body of the request, it will be overwritten if previous
     * post body is set.
     * <p/>
     * The body is sent as the result of its toString() method, it can be a
     * JsonObject, a String or any other class implementing toString().
     */
    public void addPostBody(Object jsonBody) {
        postBody = jsonBody;
    }

    public String getPostBodyString() {
        // A null body gives an empty string, never the text "null".
        return postBody == null ? "" : String.valueOf(postBody);
    }

    public Object getPostBody() {
        return postBody;
    }

    /**
     * Add a post param with string content.
     *
     * @param name    <code>String</code>.
     * @param content <code>String</code>.
     */
    public void addPostParam(@CheckForNull String name, @CheckForNull String content) {
        addPostParam(name, content, FIELD_STRING);
    }

    /**
     * Adds each entry of params as a string post param, as addPostParam(name, content) does.
     */
    public void addPostParams(Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet())
            addPostParam(param.getKey(), (String) param.getValue());
    }

    public static final int FIELD_STRING = 0;
    public static final int FIELD_CACHE_URL = 1;
    public static final int FIELD_BYTES = 2;
    private static final String K_QUERY_DB_CACHE = "__db_cache=";

    /**
     * Add a post param with content.
     *
     * @param name    <code>String</code>.
     * @param content the post content.
     * @param type    the type of the post field content: FIELD_STRING,
     *                FIELD_CACHE_URL or FIELD_BYTES.
     */
    public void addPostParam(@CheckForNull String name, @CheckForNull Object content, int type) {
        // A null name or null content is ignored without error; reusing a name replaces the
        // earlier value and type.
        if (name == null || content == null) {
            return;
        }

        if (postParams == null) {
            postParams = new HashMap<String, Pair<Integer, Object>>();
        }

        postParams.put(name, new Pair<Integer, Object>(type, content));
    }

    /**
     * Specify wheather this request data should be dispatched.
     */
    public void setDispatchable(boolean dispatch) {
        this.dispatchable = dispatch;
    }

    public boolean isDispatchable() {
        return dispatchable;
    }

    /**
     * Get the length of the data held by this request.
     */
    public long getDataLength() {
        return dataLength;
    }

    public boolean succeed() {
        // A non-null but empty array still counts as not succeeded.
        return data != null && getDataLength() > 0;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    /**
     * Returns true if the response status was 200 or 204.
     */
    public boolean isResponseSucceed() {
        return responseSucceed;
    }

    public void setResponseSucceed(int status) {
        this.responseStatus = status;
        // Only 200 and 204 count as success; other 2xx codes, such as 201, do not.
        responseSucceed = status == 200 || status == 204;
    }

    /**
     * Perform a synchronous action, BE WARED this operation will block your current
     * thread, make sure you know what you are doing.
     */
    public UrlRequest startSync() {
        try {
            // Runs the connection on the caller's thread with no delegate; exceptions are logged
            // and the request is returned either way, so callers must check succeed().
            UrlBasicHttpConnection connection = new UrlBasicHttpConnection(this);
            connection.run();
        } catch (Exception e) {
            LogUtils.w(e, "startSync error");
        }

        return this;
    }

    public void setDataLength(long len) {
        this.dataLength = len;
    }

    /**
     * Set the byte[] to this request and write it to the save file if one is set.
     *
     * @param d
     */
    public void setData(byte[] d) {
        this.data = d;
        // Keeps the length in step with the array; null data gives 0.
        setDataLength(data == null ? 0 : data.length);
        if (isDispatchable() && data != null) {
            LangUtils.utf8String(data, "");
        }
        // With a save file set, the data is written to disk as well, and saveRequest then skips
        // the cache.
        if (data != null && getSaveFile() != null) {
            IOUtils.writeBytesToFile(getSaveFile(), data);
        }
    }

    /**
     * Return the byte[] of this request, loading it from the save file if needed.
     */
    public byte[] getData() {
        if (data == null && getSaveFile() != null) {
            // Loads lazily from the save file and keeps the result, so later calls return the same
            // array.
            data = IOUtils.dataFromFile(getSaveFile());
        }
        return data;
    }

    public void fireRequestFinished() {
        // The cache is written before the delegate runs, so a delegate that reads the cache
        // already finds the data.
        saveRequest();
        final RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.requestFinished(UrlRequest.this);
                    }
                });
            } else {
                delegate.requestFinished(this);
            }
        }
    }

    public void fireRequestFailed(final int status) {
        final RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.requestFailed(UrlRequest.this, status);
                    }
                });
            } else {
                delegate.requestFailed(this, status);
            }
        }
    }

    public boolean findRequestInCache() {
        boolean hasCache = true;
        File cached = CacheManager.getManager().cachedFile(getUrl().toString(), true);
        if (cached == null) hasCache = false;
        else {
            byte[] bytes = IOUtils.dataFromFile(cached);
            setData(bytes);
            // setData already set the same length; this call repeats it.
            setDataLength(bytes.length);
        }
        return hasCache;
    }

    private void saveRequest() {
        // Empty responses are only logged and never cached.
        if (getDataLength() <= 0) {
            LogUtils.w("null data from %s", getUrl());
        } else if (isCacheable() && getSaveFile() == null) {
            LogUtils.d(" url %s %s", getUrl().toString(), data);
            CacheManager.getManager().saveBytesWithKey(getUrl().toString(), data);
        }
    }

    /**
     * Return a bitmap which is built from this request.
     */
    public Bitmap getBitmap() {
        byte[] data = getData();
        // -1 is passed for both size arguments.
        return IOUtils.getBitmap(data, -1, -1);
    }
}
