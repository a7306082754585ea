/*
 * Keeps a month header row's text view and the month it currently shows. The adapter sets both
 * fields when it binds the row.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.model.calendar.CalendarMonth;

public final class MonthHolder {

    CalendarMonth day;

    TextView monthText;

    private View view;

    public MonthHolder(View view) {
        this.view = view;
        monthText = view.findViewById(R.id.daily_month_text);

    }
}
