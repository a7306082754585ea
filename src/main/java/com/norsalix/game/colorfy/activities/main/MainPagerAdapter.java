/*
 * Supplies the main screen's two pager pages as fragments, matching each position against the tab
 * enum's index: 0 builds a new CategoryMainFragment and 1 a new MyArtsFragment. Screen metrics are
 * refreshed before every page is created, so each new fragment starts from current values.
 */
package com.norsalix.game.colorfy.activities.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norsalix.game.colorfy.activities.categoryMain.CategoryMainFragment;
import com.norsalix.game.colorfy.activities.myart.MyArtsFragment;
import com.norsalix.game.colorfy.util.ScreenUtils;

public final class MainPagerAdapter extends FragmentStatePagerAdapter {
    public enum MainTab {
        GALLERY(0), MYART(1);

        public int index;

        MainTab(int i) {
            index = i;
        }
    }

    private int count = 2;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Fragment getItem(int position) {
        ScreenUtils.refreshScreenMetrics();
        if (MainTab.GALLERY.index == position) {
            return new CategoryMainFragment();
        } else if (MainTab.MYART.index == position) {
            return new MyArtsFragment();
        }
        // Only the two tab indexes have pages; count is fixed at 2, so any other position falls
        // through to null.
        return null;
    }
}
