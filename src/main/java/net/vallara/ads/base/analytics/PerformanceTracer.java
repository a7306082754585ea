/*
 * Wraps Firebase Performance traces that callers start and stop by an id string. startTrace
 * creates and starts a trace and stores it under its identity hash code, returning that code as
 * the id. endTrace removes the trace by that id and stops it. Both run their Firebase calls
 * through SystemUtils.runSafely.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SystemUtils;

public final class PerformanceTracer {
    private static String lastTraceId;
    /**
     * Holds running traces by id. An entry exists from startTrace until the matching endTrace.
     */
    private static Map<String, Trace> traces;

    static {
        traces = new HashMap<>();
    }

    /**
     * The attribute is added only when both its name and value are non-empty.
     */
    public static String startTrace(final String name, final String attributeName, final String attributeValue) {
        // Reset first, so the returned id is empty unless the runnable stores a new one.
        lastTraceId = "";
        SystemUtils.runSafely(new Runnable() {
            @Override
            public final void run() {
                Logger.debug("AcbFirebasePerformanceManager", "startTrace " + name);
                Trace newTrace = FirebasePerformance.getInstance().newTrace(name);
                if (!(TextUtils.isEmpty(attributeName) || TextUtils.isEmpty(attributeValue))) {
                    newTrace.putAttribute(attributeName, attributeValue);
                }
                // The identity hash code serves as the trace id, which endTrace must be given back
                // to find the trace.
                int systemId = System.identityHashCode(newTrace);
                PerformanceTracer.traces.put(String.valueOf(systemId), newTrace);
                newTrace.start();
                Logger.debug("AcbFirebasePerformanceManager", "startTrace done " + name);
                PerformanceTracer.lastTraceId = String.valueOf(systemId);
            }
        }, "AcbFirebasePerformanceManager");
        // Returns the id that the runnable stored, if any, in the shared field.
        return lastTraceId;
    }

    public static String startTrace(String str) {
        return startTrace(str, null, null);
    }

    public static void endTrace(String str) {
        endTrace(str, null, null);
    }

    /**
     * An empty id, or one with no stored trace, does nothing. Because the trace is removed, a
     * second endTrace with the same id is a no-op.
     */
    public static void endTrace(final String traceID, final String attributeName, final String attributeValue) {
        Logger.debug("AcbFirebasePerformanceManager", "endTrace " + traceID);
        if (traces != null && !TextUtils.isEmpty(traceID)) {
            SystemUtils.runSafely(new Runnable() {
                @Override
                public final void run() {
                    // The optional attribute is added before stop, so it is recorded with the
                    // trace.
                    Trace trace = PerformanceTracer.traces.remove(traceID);
                    if (trace != null) {
                        if (!(TextUtils.isEmpty(attributeName) || TextUtils.isEmpty(attributeValue))) {
                            trace.putAttribute(attributeName, attributeValue);
                        }
                        trace.stop();
                        Logger.debug("AcbFirebasePerformanceManager", "endTrace done " + traceID);
                    }
                }
            }, "AcbFirebasePerformanceManager");
        }
    }
}
