/*
 * Row for one day of a login reward list: it inflates log_in_info_day_item and exposes its image
 * and text views as public fields, so a caller can fill them. At construction it also loads
 * localized day labels, a pictures path string and the day list from LogInRewardData into private
 * fields.
 */
package com.norsalix.game.colorfy.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.norsalix.game.colorfy.model.LogInRewardData;

import java.util.List;

public class LogInInfoDayItemView extends ConstraintLayout {

    /**
     * Public, so code outside the view can set the images and texts directly.
     */
    public ImageView finishImage;
    public ImageView dayItemBg;
    public TextView  dayNumText;
    public TextView dayContentText;
    public TextView dayLabelText;
    /**
     * The element type is not fixed here; it holds whatever LogInRewardData.getDays returns.
     */
    private List<?>  dayItems;
    private String   picsPath;
    private String   firstDayText;
    private String   secondDayText;
    private String   thirdDayText;
    /**
     * Looked up with a %s placeholder for the day number, for days after the third; "%sth Day"
     * formatted with 4 gives "4th Day".
     */
    private String   nthDayFormat;

    public LogInInfoDayItemView(Context context) {
        super(context);
        initView(context);
    }

    public LogInInfoDayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LogInInfoDayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.log_in_info_day_item, this);
        finishImage = findViewById(R.id.log_in_info_day_finish);
        dayItemBg = findViewById(R.id.iv_day_item_bg);
        dayNumText = findViewById(R.id.log_in_info_day_num);
        dayContentText = findViewById(R.id.log_in_info_day_content);
        dayLabelText = findViewById(R.id.log_in_info_day_text);

        // Strings are read once per instance, so a language change after construction is not
        // reflected in these fields.
        loadTexts();
    }

    private void loadTexts() {
        picsPath = LocalizedStrings.getInstance().getString("", "pics");
        dayItems = LogInRewardData.getDays();

        firstDayText = LocalizedStrings.getInstance().getString("", "1st Day");
        secondDayText = LocalizedStrings.getInstance().getString("", "2nd Day");
        thirdDayText = LocalizedStrings.getInstance().getString("", "3rd Day");
        nthDayFormat = LocalizedStrings.getInstance().getString("", "%sth Day");
    }
}
