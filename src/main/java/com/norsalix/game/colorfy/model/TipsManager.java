/*
 * Serves localized tips from Tips.csv, loaded on a background thread into a list shared under the
 * instance lock. nextTip first walks the list in file order from a position saved with SpUtils, so
 * the sequence carries on across restarts. Once the last tip has been shown, each call draws a tip
 * at random weighted by its weight, found by binary search over running totals. Texts are resolved
 * at load time, so a language change triggers a reload.
 */
package com.norsalix.game.colorfy.model;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.talsaria.util.FileUtils;
import com.talsaria.util.SpUtils;
import com.tormerio.commons.event.EventListener;
import com.talsaria.localization.LocalizedStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TipsManager {
    private static TipsManager instance;

    /**
     * Tips in file order, each holding the running total of weights up to and including itself;
     * totalWeight equals the last tip's running total.
     */
    private List<Tip> tips;
    private int totalWeight = 0;
    /**
     * Index of the last tip shown in order; the stored default -1 makes the next ordered call show
     * the first tip.
     */
    private int currentIndex;

    private EventListener languageListener = new EventListener() {
        @Override
        public final void onReceive(String event, Event payload) {
            reloadTips();
        }
    };

    private TipsManager() {
        tips = new ArrayList<>();
        EventCenter.addObserver("language_changed", languageListener);
    }

    public static TipsManager getInstance() {
        if (instance == null) {
            synchronized (TipsManager.class) {
                if (instance == null) {
                    instance = new TipsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads Tips.csv on a new thread, clearing and refilling the shared list. nextTip waits while
     * the list is refilled. On an IOException, the tips already cleared stay empty.
     */
    public final void reloadTips() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    String tipsConfigFile = com.tormerio.app.framework.AppContext.getContext().getFilesDir() + "/resource/Config/Tips.csv";
                    List<Map<String, String>> data = FileUtils.readCsvFileSimple(tipsConfigFile);
                    synchronized (TipsManager.this) {
                    tips.clear();
                    totalWeight = 0;
                    for (Map<String, String> map : data) {
                        String text = LocalizedStrings.getInstance().getString(map.get("id"), "");
                        int weight = Integer.parseInt(map.get("weight"));
                        totalWeight += weight;
                        Tip tip = new Tip(text, weight, totalWeight);
                        tips.add(tip);
                    }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (TipsManager.this) {
                    currentIndex = SpUtils.getInt("last_order_tips_index", -1);
                }
            }
        }).start();
    }

    /**
     * Returns null until a reload has filled the list. While currentIndex is below the last
     * position, tips come out in order and each new position is saved; after that every call draws
     * at random, and nextInt needs totalWeight above zero.
     */
    public final synchronized String nextTip() {
        if (tips == null || tips.size() == 0) {
            return null;
        }
        Tip tip;
        if (currentIndex >= tips.size() - 1) {
            Random random = new Random();
            int index = random.nextInt(totalWeight);
            // binary search over the cumulative weights: i is the middle, j the lower and k the upper bound
            int k = tips.size() - 1;
            int i = k / 2;
            int j = 0;
            do {
                tip = tips.get(i);
                if (tip.cumulativeWeight == index) {
                    return tip.text;
                }
                if (index > tip.cumulativeWeight) {
                    int next = (i + k) / 2;
                    j = i;
                    i = next;
                } else {
                    int next = (i + j) / 2;
                    k = i;
                    i = next;
                }
            } while (k - j > 1);
            // The answer lies at j or k. Tip 0 is chosen only when j never moved up and index is
            // below tip 0's running total; otherwise k is chosen.
            if (j == 0 && index < tips.get(0).cumulativeWeight) {
                i = 0;
            } else {
                i = k;
            }
            tip = tips.get(i);
        } else {
            currentIndex += 1;
            tip = tips.get(currentIndex);
            SpUtils.putInt("last_order_tips_index", currentIndex);
        }
        return tip.text;
    }

    final class Tip {
        String text;
        int weight;
        int cumulativeWeight;

        Tip(String text, int weight, int cumulativeWeight) {
            this.text = text;
            this.weight = weight;
            this.cumulativeWeight = cumulativeWeight;
        }
    }
}
