/*
 * Holds one waiting caller's settings for the controller: the context it was made for, whether it
 * keeps a round of taken ads, its start delay, and the callback that failWithError invokes.
 * AdAdapter builds it with keepsRound false and a delay of 0.
 */
package net.vallara.ads.placement;

import java.util.HashSet;
import java.util.Set;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.ThreadHub;

/**
 * A caller waiting for ads of one placement; the controller fails it when its load fails.
 */
public final class AdRequest {
    public final Object context;
    /**
     * The ads handed to this request, as checked by isAdInRound. Being a HashSet, it counts each
     * ad once.
     */
    public final Set<Ad> round = new HashSet<>();
    private final boolean keepsRound;
    private final long startDelay;
    private final AdAdapter.AdLoadCallback callback;

    AdRequest(Object context, boolean keepsRound, long startDelay, AdAdapter.AdLoadCallback callback) {
        this.context = context;
        this.keepsRound = keepsRound;
        this.startDelay = startDelay;
        this.callback = callback;
    }

    /** Whether the request keeps a round of the ads it took, so it never takes one twice. */
    public boolean cancelPendingTasks() {
        return keepsRound;
    }

    public boolean isAdInRound(Ad ad) {
        return round.contains(ad);
    }

    /** 0: the request counts as served as soon as the pool has ads. */
    public long getStartDelay() {
        return startDelay;
    }

    /** Fails the caller on the main thread after delayMillis. */
    public void failWithError(final ErrorInfo error, int delayMillis) {
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes on whatever error the controller gives, on the main handler, whichever
                // thread called failWithError.
                callback.onFailed(error);
            }
        }, delayMillis);
    }
}
