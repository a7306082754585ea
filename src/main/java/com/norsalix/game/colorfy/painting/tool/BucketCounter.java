/*
 * Registers an observer for bucket count change events on construction. The callback reads
 * bucket_count from matching events and keeps no state.
 */
package com.norsalix.game.colorfy.painting.tool;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;

public final class BucketCounter {
    public com.tormerio.commons.event.EventListener bucketObserver = new EventListener() {

        @Override // com.tormerio.commons.event.EventListener
        public final void onReceive(String s, Event event) {
            if (s != null && s.equals( "bucket_count_change")) {
                event.getInt("bucket_count");
            }
        }
    };

    public BucketCounter() {
        EventCenter.addObserver("bucket_count_change", bucketObserver);
    }
}
