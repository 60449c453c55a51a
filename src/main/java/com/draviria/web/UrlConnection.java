package com.draviria.web;

import com.draviria.utils.MainThreadCallback;
import com.draviria.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Base class for a single request's connection; it forwards the outcome to both the request's own
 * delegate and an optional connection delegate.
 */
public abstract class UrlConnection {
    public static interface ConnectionDelegate {
        /**
         * When the connection fails the delegate will receive
         * <code>connectionFailed</code> with the failed connection as
         * argument
         *
         * @param connection
         * @param status     the error status
         */
        void connectionFailed(@CheckForNull UrlConnection connection, int status);

        /**
         * When the connection finished the delegate will receive
         * <code>connectionFinished</code> with the finished connection as
         * argument
         *
         * @param connection
         */
        void connectionFinished(@CheckForNull UrlConnection connection);
    }

    public void delegateConnectionFailed(@NonNull final UrlConnection connection, @CheckForNull final UrlConnection.ConnectionDelegate delegate, final int status) {
        if (delegate != null) {
            // A delegate marked MainThreadCallback is reposted through
            // ViewUtils.runInHandlerThread when called off the main thread; every other delegate
            // runs on the calling thread.
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.connectionFailed(connection, status);
                    }
                });
            } else {
                delegate.connectionFailed(connection, status);
            }
        }
    }

    public void delegateConnectionFinished(@NonNull final UrlConnection connection, @CheckForNull final UrlConnection.ConnectionDelegate delegate) {
        if (delegate != null) {
            // Same thread rule as for failure: only MainThreadCallback delegates are reposted, and
            // only when the caller is off the main thread.
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.connectionFinished(connection);
                    }
                });
            } else {
                delegate.connectionFinished(connection);
            }
        }
    }

    /**
     * The request associated with this connection.
     */
    protected UrlRequest request;

    protected URL redirectURL;

    /**
     * The delegate associated with this connection, held as a weak reference.
     */
    protected WeakReference<ConnectionDelegate> delegateRef;

    /**
     * The time when this connection was created.
     */
    protected long startTime;

    public UrlRequest getRequest() {
        return request;
    }

    public URL getRedirectUrl() {
        return redirectURL;
    }

    public void setRedirectUrl(URL redirectUrl) {
        this.redirectURL = redirectUrl;
    }

    /**
     * Held weakly, so a delegate with no other strong reference can be collected and then silently
     * receives nothing; passing null clears it.
     */
    public void setDelegate(ConnectionDelegate delegate) {
        if (delegate != null) {
            delegateRef = new WeakReference<UrlConnection.ConnectionDelegate>(delegate);
        } else {
            delegateRef = null;
        }
    }

    public ConnectionDelegate getDelegate() {
        // Returns null both when no delegate was set and when the weakly held one has been
        // collected.
        return delegateRef != null ? delegateRef.get() : null;
    }

    public UrlConnection(UrlRequest request) {
        this(request, null);
    }

    /**
     * Initialize a new connnection with the given request. The start time is
     * set by this constructor.
     *
     * @param request
     */
    public UrlConnection(UrlRequest request, ConnectionDelegate delegate) {
        this.request = request;
        setDelegate(delegate);
        // The start time is taken in the constructor, so it marks creation, not the moment the
        // connection actually runs.
        startTime = System.currentTimeMillis();
    }

    /**
     * When the connection fails we notify the request and the delegate.
     *
     * @param status The status code of this request.
     */
    public void fireConnectionFailed(int status) {
        // The request is notified before the connection delegate, so request callbacks run first
        // when both are called on the same thread.
        request.fireRequestFailed(status);
        delegateConnectionFailed(this, getDelegate(), status);
    }

    /**
     * When the connection finished both the request and delegate are notified.
     */
    public void fireConnectionFinished() {
        // fireRequestFinished also writes cacheable data to the cache before the connection
        // delegate hears about completion.
        request.fireRequestFinished();
        delegateConnectionFinished(this, getDelegate());
    }

    /** Cancel the connection. */
    public void cancel() {
    }

    @Override
    public String toString() {
        return "UrlConnection{" + "_request=" + request + ", _redirectUri=" + redirectURL + ", _startTime=" + startTime + '}';
    }

    /**
     * Return the start time of this connection.
     */
    public long getStartTime() {
        return startTime;
    }
}
