/*
 * Each vendor event reaches this class as a task keyed by the adapter's tag. bind stores the host
 * in hosts and then either starts load or fails at once. LoadTask or notifyFailed later removes
 * that host, so each bind ends in at most one load result. LoadTask moves the outcome into
 * presenters, PresentTask copies the chosen presenter into showing before the vendor shows it, and
 * the event tasks read showing until CloseTask removes the entry. The three maps are plain
 * HashMaps with no locking, so every call and task must run on one thread.
 */
package net.vallara.ads.base;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.ErrorInfo;

/**
 * Shares one vendor rewarded-video SDK object among its adapters. An adapter (Host) binds under a
 * tag and the SDK loads for it; when the video is loaded the host makes a Presenter, which is
 * delivered as the loaded ad. The SDK's show, reward, click and close events reach the presenter
 * that is showing, even when the next video has loaded meanwhile. The tasks run on the main
 * thread.
 */
public abstract class RewardedVideoLoader {

    public interface Host {
        Presenter createPresenter();
    }

    public interface Presenter {
        void present(Activity activity);

        void onShown();

        void onClosed();

        void onRewarded();

        void onClicked();
    }

    /**
     * Hosts waiting for a load result; an entry lives from bind until LoadTask or notifyFailed
     * removes it.
     */
    private final Map<String, Host> hosts = new HashMap<>();
    /**
     * The presenter made by the latest load under each tag, kept until unbind clears it.
     */
    private final Map<String, Presenter> presenters = new HashMap<>();
    /**
     * The presenter currently on screen under each tag. It is kept apart from presenters so that a
     * newer load does not redirect the events of the ad being shown.
     */
    private final Map<String, Presenter> showing = new HashMap<>();

    public abstract boolean isAvailable();

    public abstract void showAd();

    public abstract void clearAd();

    public abstract void load(Host host);

    /**
     * A second bind under the same tag replaces the waiting host, so only the newer host hears the
     * result. When the vendor SDK is unavailable, the failure is reported at once through
     * notifyFailed, which also removes the host just stored.
     */
    public final void bind(String tag, Host host) {
        hosts.put(tag, host);
        if (isAvailable()) {
            load(host);
        } else {
            notifyFailed(tag, AdErrors.create(14));
        }
    }

    public final void unbind(String tag, Presenter presenter) {
        // Identity check: a presenter from an older load cannot clear the newer one stored under
        // the tag. The showing entry is left alone, so an ad on screen still gets its events.
        if (presenters.get(tag) == presenter) {
            presenters.remove(tag);
            clearAd();
        }
    }

    public final void notifyFailed(String tag, ErrorInfo error) {
        // Removing the host first means a LoadTask run later for the same tag finds nothing and
        // returns. Hosts that are not AcbAdapter are dropped without being told.
        Host host = hosts.remove(tag);
        if (host instanceof AcbAdapter) {
            ((AcbAdapter) host).onLoadFailed(error);
        }
    }

    public static final class LoadTask implements Runnable {
        private final RewardedVideoLoader loader;
        private final String key;

        public LoadTask(RewardedVideoLoader loader, String key) {
            this.loader = loader;
            this.key = key;
        }

        @Override
        public void run() {
            // The host is removed before the presenter is created, so a duplicate load callback
            // for the same key returns early.
            Host host = loader.hosts.remove(key);
            if (host == null) {
                return;
            }
            Presenter presenter = host.createPresenter();
            // Replaces any earlier presenter under this key, and unbind then no longer matches
            // that earlier one.
            loader.presenters.put(key, presenter);
            // The presenter is cast to Ad, so a host whose presenter is not an Ad fails here with
            // ClassCastException. Only AcbAdapter hosts are notified.
            if (host instanceof AcbAdapter) {
                ((AcbAdapter) host).notifyAdsLoaded(Collections.singletonList((Ad) presenter));
            }
        }
    }

    public static final class PresentTask implements Runnable {
        private final RewardedVideoLoader loader;
        private final String key;
        private final Presenter presenter;

        public PresentTask(RewardedVideoLoader loader, String key, Presenter presenter) {
            this.loader = loader;
            this.key = key;
            this.presenter = presenter;
        }

        @Override
        public void run() {
            // Recorded before showAd so that show, reward and click events find this presenter. It
            // replaces any presenter still marked as showing under the key.
            loader.showing.put(key, presenter);
            loader.showAd();
        }
    }

    /** A vendor callback for the ad shown under key, handed to its presenter on the main thread. */
    abstract static class PresenterTask implements Runnable {
        final RewardedVideoLoader loader;
        final String key;

        PresenterTask(RewardedVideoLoader loader, String key) {
            this.loader = loader;
            this.key = key;
        }

        @Override
        public void run() {
            // Events for a key with nothing showing, for example after CloseTask ran, are dropped.
            Presenter presenter = loader.showing.get(key);
            if (presenter != null) {
                deliver(presenter);
            }
        }

        abstract void deliver(Presenter presenter);
    }

    public static final class ShowTask extends PresenterTask {
        public ShowTask(RewardedVideoLoader loader, String key) {
            super(loader, key);
        }

        @Override
        void deliver(Presenter presenter) {
            presenter.onShown();
        }
    }

    public static final class RewardTask extends PresenterTask {
        public RewardTask(RewardedVideoLoader loader, String key) {
            super(loader, key);
        }

        @Override
        void deliver(Presenter presenter) {
            presenter.onRewarded();
        }
    }

    public static final class ClickTask extends PresenterTask {
        public ClickTask(RewardedVideoLoader loader, String key) {
            super(loader, key);
        }

        @Override
        void deliver(Presenter presenter) {
            presenter.onClicked();
        }
    }

    public static final class CloseTask extends PresenterTask {
        public CloseTask(RewardedVideoLoader loader, String key) {
            super(loader, key);
        }

        @Override
        void deliver(Presenter presenter) {
            // Removed before onClosed, so events arriving after the close are dropped, and a
            // PresentTask started from inside onClosed is not undone.
            loader.showing.remove(key);
            presenter.onClosed();
        }
    }
}
