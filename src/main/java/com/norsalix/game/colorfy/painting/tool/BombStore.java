/*
 * Keeps the bomb count in a private preferences file and spreads changes through EventCenter.
 * addBombs persists the new total and broadcasts it. Each BombStore instance registers an observer
 * at construction that forwards received totals to its listener, if one is set.
 */
package com.norsalix.game.colorfy.painting.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;

public final class BombStore {
    public EventListener bombObserver = new EventListener() {

        @Override // com.tormerio.commons.event.EventListener
        public final void onReceive(String s, Event event) {
            if (s != null && s.equals("bomb_count_change")) {
                int bombCount = event.getInt("bomb_count");
                if (listener != null) {
                    listener.onBombCountChanged(bombCount);
                }
            }
        }
    };
    public BombCountListener listener;


    public interface BombCountListener {
        void onBombCountChanged(int i);
    }

    public BombStore() {
        EventCenter.addObserver("bomb_count_change", bombObserver);
    }

    public static int getTotalBombCount() {
        return SpUtils.getIntInFile("picture_bomb_count_file", "total_bomb_count_key", 0);
    }

    /**
     * Adds to the stored bomb count (a negative count uses bombs) and broadcasts the new total.
     */
    public static void addBombs(int count) {
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences("picture_bomb_count_file", Context.MODE_PRIVATE);
        // Adds to the stored value, which defaults to 0. For example, a stored 3 with count -1
        // saves 2.
        int totalBombCount = count + preferences.getInt("total_bomb_count_key", 0);
        // apply writes asynchronously, so the broadcast can come before the file is saved. The
        // in-memory preferences already hold the new value.
        preferences.edit().putInt("total_bomb_count_key", totalBombCount).apply();
        broadcastBombCount(totalBombCount);
    }

    public static void broadcastBombCount(int num) {
        Event event = new Event();
        event.putInt("bomb_count",num);
        EventCenter.broadcast("bomb_count_change", event);
    }
}
