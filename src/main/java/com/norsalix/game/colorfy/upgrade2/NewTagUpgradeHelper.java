/*
 * Sets the first-launch time used for the new-category tag, with two tasks run in list order. The
 * first rebuilds that time from the stored first calendar day. The second overwrites it with the
 * current time and resets the new picture count to 0, so when both run in one pass only the
 * second's value remains.
 */
package com.norsalix.game.colorfy.upgrade2;

import com.talsaria.util.SpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewTagUpgradeHelper extends UpgradeHelper {
    @Override
    protected final List<Runnable> getTasks() {
        Runnable restoreFirstLaunchTime = new Runnable() {
            @Override
            public final void run() {
                int year = SpUtils.getInt("First_Calendar_Year", 0);
                int month = SpUtils.getInt("First_Calendar_Month", 0);
                int day = SpUtils.getInt("First_Calendar_Day", 0);
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day change; the hour, minute and second stay those of now.
                // Calendar counts months from 0.
                calendar.set(year, month, day);
                SpUtils.putLong("first_launch_new_category_time_key", calendar.getTimeInMillis());
            }
        };
        Runnable resetFirstLaunchTime = new Runnable() {
            @Override
            public final void run() {
                SpUtils.putLong("first_launch_new_category_time_key", Calendar.getInstance().getTimeInMillis());
                SpUtils.putInt("Add_New_Picture_Count_New_Key", 0);
            }
        };
        ArrayList tasks = new ArrayList();
        tasks.add(restoreFirstLaunchTime);
        tasks.add(resetFirstLaunchTime);
        return tasks;
    }

    @Override
    protected final String getName() {
        return "NewTagUpgradeHelper";
    }
}
