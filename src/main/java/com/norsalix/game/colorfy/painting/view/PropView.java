/*
 * Toolbar button for a prop pen (bomb or hint) that shows the prop image and a count badge; at
 * zero count it switches to an "Ad" badge with an award icon, and a tap offers a rewarded ad. The
 * pen pushes count and selection changes through the listener callbacks. A WeakHandler drives the
 * shake animations: message 1 shakes and reposts itself every propLimit milliseconds, message 2
 * shakes once, and each shake chains up to two more. The public pen, penListener and propType
 * fields must be set before any touch arrives.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.util.WeakHandler;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.painting.ToolStats;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.tool.HintStore;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.PropKind;
import com.norsalix.game.colorfy.reward.ToolRewardHelper;

public class PropView extends FrameLayout implements Pen.PenBindListener, Pen.PenChangeListener {

  public PenListener penListener;
  private Context context;
  public ImageView propImage;
  private ImageView awardImage;
  private int propAmount = 0;
  private int propLimit;
  private long animDuration = 0;
  private long awardDelay = 0;
  public int propType;
  private int animRepeatCount = 0;
  public Pen pen;
  public TextView numberView;
  private AdPrepareListener adListener;
  public BombStore bombStore;
  public HintStore hintStore;
  Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Message 1 reschedules itself after every shake, so once sent it keeps repeating.
      if (msg.what == 1) {
        playShakeAnimation();
        delayedMessenger.sendEmptyMessageDelayed(1, propLimit);
      } else if (msg.what == 2) {
        playShakeAnimation();
      }
      return true;
    }
  };
  public WeakHandler delayedMessenger;

  public PropView(Context context) {
    super(context);
    initView(context);
  }

  public PropView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public PropView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.prop_item, this);
    propImage = findViewById(R.id.iv_prop);
    numberView = findViewById(R.id.tv_number);
    awardImage = findViewById(R.id.iv_award_1);
    delayedMessenger = new WeakHandler(messageCallback);
    // Shake timing is read from ToolStats once, at construction.
    propLimit = ToolStats.getShakeInterval();
    animDuration = ToolStats.getShakeDuration();
    awardDelay = ToolStats.getShakeRepeatDelay();
  }

  /**
   * Sums the counts of both stores, whatever this view's prop type is.
   */
  private int getTotalPropsCount() {
    return HintStore.getTotalHintCount() + BombStore.getTotalBombCount();
  }

  private void setNumberText(String number) {
    numberView.setText(number);
  }

  private void setPropImage(int resId) {
    propImage.setBackgroundResource(resId);
  }

  @Override public void onPenRefresh() {
  }

  @Override public void onCountChanged(int newCount) {
    setPropCount(newCount);
  }

  @Override public void onPenStateChanged() {
    setSelected(pen.isSelected());
  }

  /**
   * A positive count shows the pressed image with a 15dp-wide number, while zero or a negative
   * count shows the normal image, a 25.6dp-wide "Ad" label and the award icon. Either way the
   * count is cached in propAmount.
   */
  public final void setPropCount(int newCount) {
    if (newCount > 0) {
      // resize number view
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) numberView.getLayoutParams();
      lp.width = (int) ScreenUtils.dpToPx(15.0F);
      numberView.setLayoutParams(lp);
      awardImage.setVisibility(GONE);
      updatePropImage();
      setNumberText(String.valueOf(newCount));

    } else {
      // Any kind other than BOMB falls back to the hint image.
      setPropImage(pen.getPropKind() == PropKind.BOMB ? R.drawable.bomb_normal : R.drawable.hint_normal);
      // resize number view
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) numberView.getLayoutParams();
      lp.width = (int) ScreenUtils.dpToPx(25.6F);
      numberView.setLayoutParams(lp);
      numberView.setText("Ad");
      awardImage.setVisibility(VISIBLE);
    }
    propAmount = newCount;

  }

  public final void updatePropImage() {
    if (pen.getPropKind() == PropKind.BOMB) {
      setPropImage(R.drawable.props_bomb_press);
    } else if (pen.getPropKind() == PropKind.HINT) {
      setPropImage(R.drawable.props_hint_press);
    }
  }

  public final void playShakeAnimation() {
    // Shifts the view 15px right and back over animDuration. The first shake's end moves the
    // counter from 0 to 1 and queues message 2 for a second shake. Its end moves the counter to 2
    // and queues a third, and the third resets the counter to 0. One call therefore gives three
    // shakes, spaced awardDelay apart.
    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", new float[] { 0, 15, 0 });
    animator.setDuration(animDuration);
    animator.start();
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (animRepeatCount < 2) {
          delayedMessenger.sendEmptyMessageDelayed(2, awardDelay);
          animRepeatCount++;
          return;
        }
        animRepeatCount = 0;
      }
    });
  }

  public int getPropAmounts() {
    // Reads the live count from the store that matches propType instead of the cached value; any
    // other type counts as 0.
    if (propType == PropType.HINT) {
      propAmount = HintStore.getTotalHintCount();
    } else if (propType == PropType.BOMB) {
      propAmount = BombStore.getTotalBombCount();
    } else {
      propAmount = 0;
    }
    return propAmount;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override public boolean onTouchEvent(MotionEvent event) {
    // Acts only on release, and the listener learns of the selection even when the prop is used
    // up.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      penListener.onPenSelected(pen);
      if (getPropAmounts() <= 0) {
        // When the prop is used up, a ready rewarded ad is shown with a callback that grants this
        // prop type; otherwise the prepare listener is asked to get one ready. The use is logged
        // in both cases, and the view's context must be an Activity for the cast.
        if (AdManager.isRewardReady("reward", "bomb")) {
          AdManager.showRewardAd((Activity) getContext(), "toolReward", "reward", "bomb",
              ToolRewardHelper.newRewardCallback(propType));

        } else if (adListener != null) {
          adListener.onPrepare();
        }
        ToolStats.logEvent("tooluse", "tool_use", ToolStats.getPropName(propType));
      }
    }
    // Returning true claims the whole gesture, so ACTION_UP reaches this method.
    return true;
  }

  public void setAdPrepareListener(AdPrepareListener listener) {
    adListener = listener;
  }

  @Override
  public void setVisibility(int visibility) {
    propImage.setVisibility(VISIBLE);
    numberView.setVisibility(VISIBLE);
  }

  public interface PenListener {
    void onPenSelected(Pen pen);
  }

  public interface AdPrepareListener {
    void onPrepare();
  }
}
