/*
 * Lazily created singleton around the Trident analytics client: construction builds the client,
 * reads sampling config, initializes the client and subscribes to AdsConfig so refreshConfig runs
 * again on every change. logEvent queues each event onto the shared worker handler as a
 * LogEventTask, while segment and consent updates go to static AcbAPTrident calls. refreshConfig
 * is synchronized because it runs both during construction and from config listeners.
 */
package net.vallara.ads.base.analytics;

import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SystemUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.trident.AcbAPTrident;

public final class TridentLogManager {

	/**
	 * Config is read before AcbAPTrident.initialize, so enabled, samplingRate and sampled hold
	 * config values before the client starts; the listener keeps them current afterwards.
	 */
	private TridentLogManager() {
		SystemUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                trident = new AcbAPTrident(AppContext.getContext());

				refreshConfig();

				AcbAPTrident.initialize(AppContext.getApplication());

				AdsConfig.addListener(new ConfigChangeListener() {
					@Override
					public void onConfigChanged() {
						refreshConfig();
					}
				});
            }
        }, "AcbTridentLogEventManager");
	}

	/**
	 * Holder idiom: the JVM builds instance once, on the first getInstance call, under
	 * class-initialization locking.
	 */
	public static final class InstanceHolder {
		private static final TridentLogManager instance = new TridentLogManager();

		public static TridentLogManager getInstance() {
			return InstanceHolder.instance;
		}
	}

	AcbAPTrident trident;
	boolean enabled = true;
	float samplingRate;
	boolean sampled;

	final synchronized void refreshConfig() {
		enabled = AdsConfig.getBoolean(true, "app", "trident", "totalEnabled");
		float samplingVlaue = AcbAdsProvider.getSamplingValue();

		samplingRate = AdsConfig.getFloat("app", "trident", "requestSamplingRate");
		Logger.info("tridentsampling", "sampling " + " " + " " + samplingVlaue + "  configSampling  " + samplingRate);
		// Out-of-range rates fall back to the default rate.
		if (samplingRate < 0 || samplingRate > 1) {
			samplingRate = 0.1f;
		}
		// sampled is true when this install's sampling value is below the rate, e.g. value 0.05
		// with rate 0.1 is sampled, while 0.2 is not.
		sampled = samplingVlaue < samplingRate;
	}

	public final void setSegmentId(final String segmentId) {
		SystemUtils.runSafely(new Runnable() {
			@Override
			public void run() {
				AcbAPTrident.setAdSegmentId(segmentId);
			}
		}, "AcbTridentLogEventManager");
	}

	Set<String> loggedEvents = new HashSet<String>();
	public final void logEvent(String eventName, final Map<String, String> eventParams, JsonElement eventJson) {
		ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new LogEventTask(this, eventName, eventParams, eventJson));
	}

	public final void setGdprConsent(final boolean granted) {
		SystemUtils.runSafely(new Runnable() {
			@Override
			public void run() {
				AcbAPTrident.setGdprConsentGranted(granted);
			}
		}, "AcbTridentLogEventManager");
	}
}
