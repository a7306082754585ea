/*
 * Keeps the hint count in a private preferences file and broadcasts each new total through
 * EventCenter. Instances register an observer at construction that forwards totals to their
 * listener.
 */
package com.norsalix.game.colorfy.painting.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.norsalix.game.colorfy.stats.RoundLog;

/**
 * Store: power up count
 */
public final class HintStore {


    public static void broadcastHintCount(int num) {
        Event event = new Event();
        event.putInt("hint_count", num);
        EventCenter.broadcast("hint_count_change", event);
    }

    /**
     * 获取提示点总数
     * @return total hint count
     */
    public static int getTotalHintCount() {
        return SpUtils.getIntInFile("picture_hint_count_file", "total_hint_count_key", 0);
    }

    /**
     * 给用户增加指定数量的提示点数量
     */
    public static void addHints(int count) {
        // The same count is also passed to RoundLog.addPaintCount before the stored total changes.
        RoundLog.addPaintCount(count);

        SharedPreferences preferences = AppContext.getContext().getSharedPreferences("picture_hint_count_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // A missing key counts as 0, so a first addHints(3) stores and broadcasts 3.
        int totalHintCount = count + preferences.getInt("total_hint_count_key", 0);
        edit.putInt("total_hint_count_key", totalHintCount);
        edit.apply();
        broadcastHintCount(totalHintCount);
    }

    public com.tormerio.commons.event.EventListener hintObserver = new com.tormerio.commons.event.EventListener() {

        @Override
        public final void onReceive(String sName, Event event) {
            // Only events named hint_count_change are forwarded, and only when a listener is set.
            if (sName != null && sName.equals("hint_count_change")) {
                int hintCount = event.getInt("hint_count");
                if (listener != null) {
                    listener.onHintCountChanged(hintCount);
                }
            }
        }
    };
    public HintCountListener listener;


    public interface HintCountListener {
        void onHintCountChanged(int i);
    }

    public HintStore() {
        EventCenter.addObserver("hint_count_change", hintObserver);
    }

}
