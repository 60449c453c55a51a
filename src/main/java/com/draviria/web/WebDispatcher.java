/*
 * Schedules HTTP requests with at most K_HTTP_CONNECTION_MAX running at once. UrlRequest.start and
 * cancel reach it through KiwiManager.webDispatcher. Requests wait in requestQueue, where insert
 * methods add at the head and append methods add at the tail. poll moves requests from the queue
 * into httpConnections and the fixed thread pool. Because the dispatcher is the delegate of every
 * connection it creates, a finished or failed connection removes itself and calls poll again, and
 * the freed slot is refilled. All shared list changes happen under the dispatcher's own monitor.
 */
package com.draviria.web;

import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebDispatcher implements UrlConnection.ConnectionDelegate {

    /**
     * Limits both the thread pool size and the length of httpConnections, so each working
     * connection has a pool thread.
     */
    public static final int K_HTTP_CONNECTION_MAX = 4;

    /** The waiting queue. */
    private LinkedList<UrlRequest> requestQueue = new LinkedList<UrlRequest>();

    /** The working queue */
    private ArrayList<UrlBasicHttpConnection> httpConnections
            = new ArrayList<UrlBasicHttpConnection>(K_HTTP_CONNECTION_MAX);

    /** The http service thread pool executor. */
    private ThreadPoolExecutor httpService
            = (ThreadPoolExecutor) Executors.newFixedThreadPool(K_HTTP_CONNECTION_MAX);

    public WebDispatcher() {
    }

    /**
     * Whether http is wrapped on top of a TCP connection.
     */
    public boolean encapsuleHttpInTcp() {
        // A fixed answer: always true.
        return true;
    }

    @Override
    public void connectionFailed(UrlConnection con, int status) {
        // Remove the connection from the  connection list
        try {
            LogUtils.w("connection failed %d, %s", status, con);
            // Synchronized here, as poll and removeRequest change the list under the
            // dispatcher lock.
            synchronized (this) {
                httpConnections.remove(con);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        poll();
    }

    @Override
    public void connectionFinished(UrlConnection con) {
        try {
            synchronized (this) {
                httpConnections.remove(con);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        poll();
    }

    /**
     * Detaches the connection and request delegates first, so that connections still running
     * report to no one after the shutdown. shutdownNow then interrupts running pool tasks, and the
     * executor reference is dropped.
     */
    public void onClose() {
        // Clear all the urlconnections
        for (int i = 0; i < httpConnections.size(); i++) {
            UrlBasicHttpConnection conn = httpConnections.get(i);
            try {
                conn.setDelegate(null);
            } catch (Exception e) {
            }

            try {
                conn.getRequest().setDelegate(null);
            } catch (Exception e) {
            }
        }

        httpConnections.clear();

        try {
            if (httpService != null) {
                httpService.shutdownNow();
            }

            httpService = null;
        } catch (Exception e) {
            LogUtils.w(e, "failed to shutdown the httpservice");
        }
    }

    public synchronized void appendRequest(UrlRequest request) {
        try {
            requestQueue.add(request);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to appendRequest: " + request);
        }
        poll();
    }

    /**
     * Null entries are skipped. The others keep their list order at the tail of the queue, and one
     * poll runs after all of them are added.
     */
    public synchronized void appendRequests(List<UrlRequest> requests) {
        try {
            int n = 0;
            for (int i = 0; i < requests.size(); i++) {
                UrlRequest request = requests.get(i);
                if (request == null) {
                    continue;
                }

                requestQueue.addLast(request);
                n++;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to appendRequests");
        }

        poll();
    }

    public synchronized void insertRequest(UrlRequest request) {
        try {
            requestQueue.add(0, request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        poll();
    }

    /**
     * The list is walked backwards with addFirst so that its order survives at the head. Inserting
     * [X, Y] in front of [A] gives [X, Y, A].
     */
    public synchronized void insertRequests(List<UrlRequest> requests) {
        try {
            int n = 0;
            for (int i = requests.size() - 1; i >= 0; i--) {
                UrlRequest request = requests.get(i);
                if (request == null) {
                    continue;
                }

                requestQueue.addFirst(request);
                n++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        poll();
    }

    /**
     * Compares against the request of each running connection. poll uses this check to keep two
     * cacheable requests for the same URL from running at once.
     */
    public synchronized boolean existInWorker(URL url) {
        try {
            for (int i = 0; i < httpConnections.size(); i++) {
                if (WebUtils.urlEquals(httpConnections.get(i).getRequest().getUrl(), url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in existInWorker");
        }

        return false;
    }

    /**
     * Covers both running and waiting requests. The nested call to existInWorker takes the same
     * monitor again, which Java's reentrant locks allow.
     */
    public synchronized boolean existInQueue(URL url) {
        try {
            if (existInWorker(url)) {
                return true;
            }

            for (int i = 0; i < requestQueue.size(); i++) {
                if (WebUtils.urlEquals(requestQueue.get(i).getUrl(), url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in existQueue");
        }

        return false;
    }

    /**
     * A waiting request is taken out of the queue. A running request is only dropped from
     * httpConnections, which frees its slot for later polls; its connection is not stopped here.
     */
    public boolean removeRequest(UrlRequest request) {
        if (request == null) {
            return false;
        }

        synchronized (this) {
            try {
                // Check wheather the request resides in the queue
                if (requestQueue.contains(request)) {
                    requestQueue.remove(request);
                    return true;
                }

                for (int i = 0; i < httpConnections.size(); i++) {
                    if (httpConnections.get(i).getRequest() == request) {
                        httpConnections.remove(i);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            poll();
            return false;
        }
    }

    /**
     * Fills free slots from the queue. Requests that cannot run yet stay queued in their order. A
     * cacheable request whose URL is already running is skipped, and a request served from the
     * cache finishes at once without using a slot.
     */
    public void poll() {
        synchronized (this) {
            try {
                String sid = "";
                if (!requestQueue.isEmpty()) {
                    // Traverse the queue to find out the neccessary request to process
                    // based on session id related request or not
                    int i = 0;
                    // The scan index i ends the loop when it becomes -1, meaning no remaining
                    // request is eligible. The slot limit and an empty queue also end it.
                    while (httpConnections.size() < K_HTTP_CONNECTION_MAX && !requestQueue.isEmpty() && i != -1) {
                        UrlRequest request = null;
                        int j = i;
                        for (; j < requestQueue.size(); j++) {
                            UrlRequest tmpRequest = requestQueue.get(j);
                            // Skip the request who's session id is null
                            if (sid == null && tmpRequest.isRequireSid()) {
                                continue;
                            }

                            // Detect whether the cacheable request is in the working queue, if it
                            // is, then skip it first
                            if (tmpRequest.isCacheable() && existInWorker(tmpRequest.getUrl())) {
                                continue;
                            }

                            // Add the request to the working queue
                            request = tmpRequest;
                            i = j;
                            // Removing index j shifts the next request into that index, so the
                            // next scan starts there. Example: with [A, B, C] and A skipped, B is
                            // taken at j = 1, leaving [A, C], and the next scan starts at 1, on C.
                            requestQueue.remove(j);
                            break;
                        }

                        // The request will be not be empty if the processable
                        // request is not exhausted.
                        if (request == null) {
                            i = -1;
                            continue;
                        }

                        // Process the cacheable request, if it's cached, then
                        // fire the callback, otherwise add the url connection.
                        if (request.isCacheable()) {
                            if (request.findRequestInCache()) {
                                request.fireRequestFinished();
                                // A cache hit reports success right away. continue skips
                                // submitHttpConnection, so the slot stays free for the next
                                // request.
                                continue;
                            }
                        }

                        submitHttpConnection(request);
                    }
                }
            } catch (Exception e) {
                LogUtils.w(e, "error occurred in web cache loop");
            }
        }
    }


    /**
     * Called only from poll, while the monitor is held. The connection is added to httpConnections
     * before it is submitted, so the slot count already includes it when the loop checks again.
     * The dispatcher becomes its delegate, which brings control back to connectionFinished or
     * connectionFailed.
     */
    private void submitHttpConnection(UrlRequest request) {
        UrlBasicHttpConnection connect = new UrlBasicHttpConnection(request, this);
        httpConnections.add(connect);
        httpService.submit(connect);
    }

}
