/*
 * A horizontal row of tappable star images that records a single rating. The two-argument
 * constructor reads the star count, sizes, margin and three drawables from styled attributes, then
 * adds one unrated star per slot, each with its own click handler. The first tap fills every star
 * up to the tapped one and stores that position as the rating, which getRatingStar returns. The
 * one-argument constructor sets up none of this and adds no stars.
 */
package com.norsalix.game.colorfy.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.ResourceIds;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class FiveRatingBar
        extends LinearLayout
{
    /**
     * Stored by setOnRatingListener; OnRatingListener declares no methods.
     */
    protected OnRatingListener listener;
    /**
     * 1-based position of the tapped star; stays 0 until a star is tapped.
     */
    private int rating;
    /**
     * Set to true by the first star click; nothing shown here sets it back to false.
     */
    private boolean selecting;
    private Context context;
    /**
     * Number of star views the constructor creates; 5 when the attribute is absent.
     */
    private int maxStar;
    private int starWidth;
    private int starHeight;
    private int starMargin;
    private Drawable ratedStar;
    private Drawable unratedStar;
    /**
     * Drawn on every filled star in place of ratedStar when the last star is tapped.
     */
    private Drawable finalStar;

    public FiveRatingBar(Context paramContext)
    {
        super(paramContext);
        this.selecting = false;
    }

    public FiveRatingBar(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        this.selecting = false;
        this.context = paramContext;
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray typedArray = paramContext.obtainStyledAttributes(paramAttributeSet, ResourceIds.Styleable.FiveRatingBar);
        // Attribute indexes follow the order of ResourceIds.Styleable.FiveRatingBar. The fallback
        // sizes are given in dp and converted to pixels.
        this.maxStar = typedArray.getInteger(0, 5);
        // getDimension gives pixels as a float, and the int cast drops the fraction. The same
        // happens to the dp fallback, so 45dp at a density of 1.5 becomes 67 pixels.
        this.starWidth = ((int)typedArray.getDimension(6, (int)ScreenUtils.dpToPx(45.0F)));
        this.starHeight = ((int)typedArray.getDimension(4, (int)ScreenUtils.dpToPx(45.0F)));
        this.starMargin = ((int)typedArray.getDimension(5, (int)ScreenUtils.dpToPx(5.0F)));
        this.ratedStar = typedArray.getDrawable(2);
        // Each of the three drawables falls back to a bundled image when its attribute is not
        // supplied.
        if (this.ratedStar == null){
            this.ratedStar = this.context.getResources().getDrawable(R.drawable.star);
        }
        this.unratedStar = typedArray.getDrawable(1);
        if (this.unratedStar == null){
            this.unratedStar = this.context.getResources().getDrawable(R.drawable.star_0);
        }
        this.finalStar = typedArray.getDrawable(3);
        if (this.finalStar == null){
            this.finalStar = this.context.getResources().getDrawable(R.drawable.star_1);
        }
        // Adds maxStar stars, then recycles the TypedArray, which is safe because all attribute
        // reads are done by then. With maxStar 0 it recycles and returns at once, and no stars are
        // added.
        int i = 0;
        for (;;)
        {
            if (i >= this.maxStar)
            {
                typedArray.recycle();
                return;
            }
            ImageView starView = getUnselectedStarImageView();
            starView.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View paramAnonymousView)
                {
                    // Turns the child index into a 1-based rating, so the third star (index 2)
                    // gives 3. This holds only while the stars added by this loop are the row's
                    // only children, in order.
                    int i = FiveRatingBar.this.indexOfChild(paramAnonymousView) + 1;
                    // The rating can only be chosen once.
                    if (!FiveRatingBar.this.selecting)
                    {
                        FiveRatingBar.this.selecting = true;
                        FiveRatingBar.this.rating = i;
                        if ((FiveRatingBar.this.rating >= 0) || (FiveRatingBar.this.rating <= FiveRatingBar.this.maxStar))
                        {
                            Drawable localDrawable = FiveRatingBar.this.ratedStar;
                            // With maxStar 5, a tap on star 5 paints all five with finalStar. A
                            // tap on star 3 paints stars 1 to 3 with ratedStar and leaves 4 and 5
                            // unrated.
                            if (FiveRatingBar.this.rating == FiveRatingBar.this.maxStar)
                            {
                                localDrawable = FiveRatingBar.this.finalStar;
                            }
                            int j = 0;
                            // Repaints children 0 to rating-1; each child is cast to ImageView.
                            while (j < FiveRatingBar.this.rating)
                            {
                                ((ImageView) FiveRatingBar.this.getChildAt(j)).setImageDrawable(localDrawable);
                                j += 1;
                            }
                        }
                        if (FiveRatingBar.this.listener != null) {
                            int currentRating = FiveRatingBar.this.rating;
                        }
                    }
                }
            });
            addView(starView);
            i += 1;
        }
    }

    /**
     * Builds one unrated star sized starWidth by starHeight, with starMargin on its left and
     * right. Adjacent stars are therefore 2 * starMargin apart, which is 10dp by default.
     * CENTER_CROP scales the drawable to fill the whole box.
     */
    private ImageView getUnselectedStarImageView()
    {
        ImageView localImageView = new ImageView(this.context);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(Math.round(this.starWidth), Math.round(this.starHeight));
        localLayoutParams.setMargins(this.starMargin, 0, this.starMargin, 0);
        localImageView.setLayoutParams(localLayoutParams);
        localImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        localImageView.setImageDrawable(this.unratedStar);
        return localImageView;
    }

    public int getMaxStar()
    {
        return this.maxStar;
    }

    /**
     * Returns 0 until a star has been tapped.
     */
    public int getRatingStar()
    {
        return this.rating;
    }

    public void setOnRatingListener(FiveRatingBar.OnRatingListener paramOnRatingListener)
    {
        this.listener = paramOnRatingListener;
    }

    public static abstract interface OnRatingListener {}
}
