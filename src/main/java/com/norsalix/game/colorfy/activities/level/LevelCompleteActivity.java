/*
 * Plays the level-complete screen for one finished picture. It reads the experience just granted
 * and the level and progress from before the grant, scales the cards in one after another, fills
 * the experience bar, and levels up as many times as the grant covers. onCreate wires the views
 * and, after 500 ms, starts the staggered animations through showView. When the level layout
 * finishes scaling in, startExpAnimation begins and calls itself again for each full bar. The
 * flags levelAnimDone and expAnimDone are checked in two listeners, and whichever finishes last
 * loads the category animation for a new picture. Tapping the back button or the backdrop finishes
 * the activity.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.util.ImageLoader;
import com.talsaria.util.WeakHandler;
import com.tormerio.app.framework.activity.FrameworkActivity;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.storage.PictureDao;

public class LevelCompleteActivity extends FrameworkActivity implements View.OnClickListener {
    private View boomLayout;
    private View backView;
    private TextView backButton;
    TextView progressText;
    TextView levelNumText;
    private TextView completeText;
    private TextView experienceText;
    private TextView expAddText;
    View levelUpLayout;
    private View expAddLayout;
    View flashView;
    /**
     * Read from the PICTURE_ID intent extra; it chooses between the level and daily-challenge
     * texts and artwork.
     */
    private String pictureId;
    private int pictureCompletion;
    private ImageView levelImageBack;
    private ScaledImageView awesomeImage;
    ScaledImageView targetImage;
    ProgressBar expProgress;
    private View levelLayout;
    /**
     * Shared by every showView animation to give the scale-in its overshoot.
     */
    private LevelCompleteActivity.ElasticOutInterpolator interpolator = new
            LevelCompleteActivity.ElasticOutInterpolator();

    /**
     * Runs both the 500 ms start delay in onCreate and each positive delay passed to showView.
     */
    private WeakHandler delayedRunner = new WeakHandler();

    /**
     * Attached to the back button's scale-in, which starts last at 1500 ms, so its end marks the
     * entry sequence as done.
     */
    private AnimationListener textAnimListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            levelAnimDone = true;
            // Only a new picture gets the category animation, and only after the experience bar
            // has also finished.
            if (expAnimDone && levelAnimDone && picture.isNew()) {
                ImageLoader.loadAndAnimate(LevelCompleteActivity
                        .this, targetImage, picture
                        .getCategory(), false);
            }

        }

        public void onAnimationRepeat(Animation animation) {

        }
    };

    PictureInfo picture;
    boolean levelAnimDone;
    boolean expAnimDone;
    /**
     * exp is the experience still to animate, progress is the bar position in points within the
     * current level, and level is the level shown; startExpAnimation updates all three as it runs.
     */
    int exp;
    int progress;
    int level;
    /**
     * Lets the level-up banner play only for the first level gained, even when one grant crosses
     * several levels.
     */
    boolean levelUpPlayed = false;

    /**
     * Attached to levelLayout; when it has scaled in, the bar starts filling and the "EXP + n"
     * badge appears.
     */
    private AnimationListener expListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            LevelCompleteActivity.this.startExpAnimation(LevelCompleteActivity.this);
            Animation show = AnimationUtils.loadAnimation(LevelCompleteActivity.this, R.anim.show_exp);
            LevelCompleteActivity.this.expAddLayout.setVisibility(View.VISIBLE);
            LevelCompleteActivity.this.expAddLayout.startAnimation(show);
        }

        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Attached to boomLayout; when it ends, it advances awesomeImage to its next sequence and
     * loads the level or daily-challenge artwork into it.
     */
    private AnimationListener imageListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            LevelCompleteActivity.this.awesomeImage.nextSequence();
            PictureDao.getInstance();
            int imageResource;
            if (PictureDao.isLevelPicture(LevelCompleteActivity.this.pictureId)) {
                imageResource = R.drawable.awesome;
            } else {
                imageResource = R.drawable.daily_challenge;
            }

            ImageLoader.loadResourceImage(LevelCompleteActivity.this, LevelCompleteActivity.this.awesomeImage, imageResource);
        }

        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Scales a view in with the elastic interpolator over duration ms. A positive delay postpones
     * both making the view visible and starting the animation, so the view stays as it was until
     * then. The listener may be null.
     */
    final void showView(final View view, long delay, long duration, AnimationListener listener) {
        final Animation show = AnimationUtils.loadAnimation(this, R.anim.show_scale);
        show.setInterpolator(this.interpolator);
        show.setDuration(duration);
        show.setAnimationListener(listener);
        if (delay > 0L) {
            this.delayedRunner.postDelayed(new Runnable() {
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(show);
                }
            }, delay);
        } else {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(show);
        }

    }

    /**
     * Animates one bar segment from progress toward the level cap. The end is the cap when
     * progress plus exp reaches it, and progress plus exp otherwise: with a cap of 100, progress
     * 80 and exp 50, the end is 100 and 30 remains for a second round from 0.
     */
    private void startExpAnimation(final LevelCompleteActivity activity) {
        PictureDao.getInstance();
        int maxProgress = PictureDao.getExpToLevelUp(activity.level);
        int endProgress = activity.progress;
        if (activity.exp + endProgress >= maxProgress) {
            endProgress = maxProgress;
        } else {
            endProgress = activity.progress + activity.exp;
        }

        // Kept as finals because the listeners run after the fields have changed.
        final int startProgress = activity.progress;
        // Read once per round, so the flash width follows the bar's laid-out width at that moment.
        final int progressWidth = activity.expProgress.getWidth();
        Animation flashAnim = AnimationUtils.loadAnimation(activity, R.anim.flash);
        activity.flashView.startAnimation(flashAnim);
        final int endProgress2 = endProgress;
        ValueAnimator animator = ValueAnimator.ofInt(startProgress, endProgress).setDuration(300L);
        animator.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Converted to a percentage of the cap, e.g. 45 of 90 gives 50; the modulo wraps a
                // full bar's 100 to 0, so the bar and text read 0% when the cap is reached.
                int value = (Integer) animation.getAnimatedValue() * 100 / maxProgress;
                value %= 100;
                activity.expProgress.setProgress(value);
                activity.progressText.setText(value + "%");
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) activity
                        .flashView.getLayoutParams();
                // Sizes the flash overlay to the same fraction of the bar, e.g. 50% of 400 px is
                // 200 px.
                params.width = progressWidth * value / 100;
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {

            }

            public void onAnimationEnd(Animator animation) {
                // Subtracts only what this round used, 20 in the 80-to-100 example, leaving the
                // rest for the next round.
                activity.exp -= endProgress2 - startProgress;
                // Reaching the cap counts as a level-up, so the level number is raised, updated
                // and scaled in again.
                if (endProgress2 == maxProgress) {
                    ++activity.level;
                    if (!activity.levelUpPlayed) {
                        Animation levelUpAnim = AnimationUtils.loadAnimation(activity, R.anim.show_exp);
                        activity.levelUpLayout.startAnimation(levelUpAnim);
                        activity.levelUpPlayed = true;
                    }

                    activity.levelNumText.setText(String.format(LocalizedStrings.getInstance().getString("", ""), activity.level));
                    activity.showView(activity.levelNumText, 0L, 333L, null);
                }

                // A full bar with exp left over starts another round from zero
                if (endProgress2 == maxProgress && activity.exp > 0) {
                    activity.progress = 0;
                    LevelCompleteActivity.this.startExpAnimation(activity);
                } else {
                    // Marks the bar as finished; if the back button's animation ended earlier, the
                    // new-picture animation starts here.
                    activity.expAnimDone = true;
                    if (activity.expAnimDone && activity.levelAnimDone && activity.picture.isNew()) {
                        ImageLoader.loadAndAnimate(activity, activity.targetImage, activity.picture
                                .getCategory(), false);
                    }

                }
            }

            public void onAnimationCancel(Animator animation) {

            }

            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.level_button_back || id == R.id.back_view) {
            this.finish();
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_level_notice);
        this.levelImageBack = this.findViewById(R.id.level_image_back);
        this.targetImage = this.findViewById(R.id.image_target);
        this.expProgress = this.findViewById(R.id.exp_progress);
        this.awesomeImage = this.findViewById(R.id.level_awesome_image);
        this.levelLayout = this.findViewById(R.id.level_layout);
        this.boomLayout = this.findViewById(R.id.boom_layout);
        this.backButton = this.findViewById(R.id.level_button_back);
        this.levelUpLayout = this.findViewById(R.id.lin_level_up);
        this.expAddLayout = this.findViewById(R.id.lin_exp_add);
        this.progressText = this.findViewById(R.id.progress_text);
        this.levelNumText = this.findViewById(R.id.level_num_text);
        this.flashView = this.findViewById(R.id.view_flash);
        this.backView = this.findViewById(R.id.back_view);
        this.completeText = this.findViewById(R.id.level_complete_text);
        this.experienceText = this.findViewById(R.id.experience_text);
        this.expAddText = this.findViewById(R.id.exp_add_text);
        this.backButton.setOnClickListener(this);
        this.backView.setOnClickListener(this);
        this.pictureId = this.getIntent().getStringExtra("PICTURE_ID");
        // The picture is looked up by the extra's id, and its author value is later used to load
        // the target image.
        this.picture = PictureManager.getInstance().getPicture(this.pictureId);
        UserLevel userLevel = UserLevel.Instance;
        this.exp = UserLevel.getExpGained();
        // the grant is shown once: leaving a record screen later does not bring it back
        UserLevel.setExpGained(0);
        userLevel = UserLevel.Instance;
        // Progress and level from before the grant are the bar's starting point, so the animation
        // replays the gain from there.
        this.progress = UserLevel.getPreExp();
        userLevel = UserLevel.Instance;
        this.level = UserLevel.getPreLevel();
        userLevel = UserLevel.Instance;
        this.pictureCompletion = UserLevel.getExpGainPercent(this.pictureId);
        ImageLoader.loadImage(this, this.targetImage, this.picture.getAuthor());
        PictureDao.getInstance();
        int endExp = PictureDao.getExpToLevelUp(this.level);
        // Starting bar position as an integer percentage of the level cap, e.g. 30 of 120 gives
        // 25.
        this.expProgress.setProgress(this.progress * 100 / endExp);
        this.levelNumText.setText(String.format(LocalizedStrings.getInstance().getString("", ""), this.level));
        PictureDao.getInstance();
        String completedText;
        String backText;
        LocalizedStrings strings;
        if (PictureDao.isLevelPicture(this.pictureId)) {
            strings = LocalizedStrings.getInstance();
            completedText = strings.getString("", "Picture Completed");
        } else {
            strings = LocalizedStrings.getInstance();
            completedText = strings.getString("", "Daily Challenge");
        }

        strings = LocalizedStrings.getInstance();
        backText = strings.getString("", "BACK");
        this.completeText.setText(completedText);
        this.backButton.setText(backText);
        // Shows the whole grant, e.g. "EXP + 50", even when the bar spreads it over several
        // levels.
        this.expAddText.setText("EXP + " + this.exp);
        this.backButton.setText(LocalizedStrings.getInstance().getString("", "BACK"));

        // After 500 ms the entries start at their own delays: the target image at once, the
        // background and level layout at 125 ms (the latter then starts the bar), the burst at 167
        // ms, and the back button at 1500 ms.
        this.delayedRunner.postDelayed(new Runnable() {
            public void run() {
                LevelCompleteActivity.this.showView(LevelCompleteActivity.this.levelImageBack, 125L, 333L, null);
                LevelCompleteActivity.this.showView(LevelCompleteActivity.this.targetImage, 0L, 500L, null);
                LevelCompleteActivity.this.showView(LevelCompleteActivity.this.levelLayout, 125L, 333L,
                        LevelCompleteActivity.this.expListener);
                LevelCompleteActivity.this.showView(LevelCompleteActivity.this.boomLayout, 167L, 500L,
                        LevelCompleteActivity.this.imageListener);
                LevelCompleteActivity.this.showView(LevelCompleteActivity.this.backButton, 1500L, 500L,
                        LevelCompleteActivity.this.textAnimListener);
            }
        }, 500L);
    }

    static final class ElasticOutInterpolator implements Interpolator {
        /**
         * Length of one oscillation in input units; a shorter period gives more wobbles before
         * settling.
         */
        private float period = 0.7F;

        public ElasticOutInterpolator() {}

        /**
         * Elastic ease-out of 2^(-10t)·sin(2π(t − p/4)/p) + 1. At t = 0 the sine is sin(−π/2) =
         * −1, so the output is 0; the output then overshoots 1 and decays until at t = 1 the
         * 2^(-10) factor keeps it within about 0.001 of 1.
         */
        public final float getInterpolation(float input) {
            return (float) (Math.pow(2.0D, (double) (-10.0F * input)) * Math.sin(6.283185307179586D * (input -
                    this.period / 4.0F) / (double) this.period) + 1);
        }
    }
}
