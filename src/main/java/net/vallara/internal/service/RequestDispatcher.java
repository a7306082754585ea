/*
 * Process-wide singleton holding the state every server API request shares: a background handler
 * thread where requests are dispatched, the in-flight tasks grouped by cache key, and a cache of
 * parsed responses.
 */
package net.vallara.internal.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RequestDispatcher {
    public static final RequestDispatcher instance = new RequestDispatcher();

    public Handler handler;
    Map<String, ArrayList<ServerApiTask>> pendingRequests = new HashMap<>();
    /**
     * sizeOf returns 1, so the limit of 100 counts entries: at most 100 responses are kept, and
     * the least recently used one is evicted first.
     */
    LruCache<String, ApiResponse> responseCache = new LruCache<String, ApiResponse>(100) {
        @Override
             protected int sizeOf(String key, ApiResponse value) {
                  return 1;
              }
    };

    private RequestDispatcher() {
        // The thread is started here, so the handler is usable as soon as instance exists.
        HandlerThread handlerThread = new HandlerThread("AcbService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
}
