/*
 * Full-screen overlay that dims everything with bgColor, cuts a see-through hole, and plays Lottie
 * hand animations pointing at it. create builds the view, registers paintingCallback on
 * paintingLoader, builds a pill-shaped path over the canvas band from guideTop to guideTop +
 * guideHeight, starts the hand and attaches the view. When the loader delivers a Pen, the view
 * calls onReset and blocks touches. 600 ms later it swaps the band for a circle at screen center
 * and replays the hand there. onDraw and onTouchEvent both follow the shared state field, so
 * touches are let through only where the current hole is.
 */
package com.norsalix.game.colorfy.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.art.color.number.coloring.book.cn.R;
import com.talsaria.util.ObservableValue;
import com.talsaria.util.WeakHandler;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;
import com.norsalix.game.colorfy.util.ScreenUtils;

public final class DrawingGuideView extends FrameLayout {

    public ObservableValue<Pen> paintingLoader;
    public GuideListener guideListener;
    LottieAnimationView showHandView;
    LottieAnimationView clickHandView;
    /**
     * Starts in STATE_SHOW_HAND; paintingCallback moves it to STATE_WAITING and, 600 ms later, to
     * STATE_CLICK_HAND.
     */
    int     state              = State.STATE_SHOW_HAND;
    private int     guideTop;            // 画布上方区域的高度
    private int     guideHeight;         // 画布高度
    private int     viewWidth;
    private int     viewHeight;
    private Path    guidePath          = new Path();
    private float   centerX;
    private float   centerY;
    private float   radius;
    private Point   handStartPoint     = new Point();
    private Point   handEndPoint       = new Point();
    private int     bgColor;
    private Canvas  canvas;
    private Paint   paint;
    private PaintingRegion paintingRegion;
    /**
     * Runs whenever paintingLoader delivers a value. The delivered Pen must be a PaintingRegion
     * because it is cast to one.
     */
    public ObservableValue.ValueListener<Pen> paintingCallback    = new ObservableValue.ValueListener<Pen>() {
        @Override
        public final void onValue(Pen pt) {
            guideListener.onReset();
            state = State.STATE_WAITING;
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    state = State.STATE_CLICK_HAND;
                    invalidate();
                    // 移除动画
                    showHandView.cancelAnimation();
                    showHandView.setVisibility(GONE);
                    clickHandView.cancelAnimation();
                    clickHandView.setVisibility(GONE);
                    playShowHandAnim();
                }
            }, 600);

            // Stored at once while the state is still STATE_WAITING, so it is ready before circle
            // touches are accepted.
            paintingRegion = (PaintingRegion) pt;
        }
    };
    public  Bitmap                                canvasBitmap;
    /**
     * Bound to the main looper, so the delayed state switch runs on the UI thread, where
     * invalidate and visibility changes are allowed.
     */
    private WeakHandler                           handler            = new WeakHandler(Looper.getMainLooper());

    /**
     * Private, so create is the entry point. Sizes come from the screen dimensions rather than
     * from layout measurement, so the overlay assumes it covers the whole screen.
     */
    private DrawingGuideView(Context context) {
        super(context);
        setWillNotDraw(false);
        LayoutInflater.from(getContext()).inflate(R.layout.drawing_guide_layout, this);
        showHandView = findViewById(R.id.new_user_guide_hand_show);
        clickHandView = findViewById(R.id.new_user_guide_hand_click);
        // init
        viewWidth = ScreenUtils.getScreenWidth();
        viewHeight = ScreenUtils.getScreenHeight();
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;
        bgColor = Color.parseColor("");

        // canvas 设置
        canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        canvasBitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(canvasBitmap);   // 新建一个canvas，用来画在canvasBitmap之上
        // On a screen 1080 pixels wide the circle radius is 324 pixels.
        radius = (int) (viewWidth * 0.3);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        // CLEAR sets the pixels it covers to transparent whatever the paint color is, so any shape
        // drawn with this paint cuts a hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public static DrawingGuideView create(Context context, ViewGroup parent,
                                          int guideTop, int guideHeight,
                                          GuideListener guideListener,
                                          ObservableValue<Pen> paintingLoader) {
        DrawingGuideView guideView = new DrawingGuideView(context);
        guideView.setId(R.id.drawing_new_use_guide_view);
        guideView.guideListener = guideListener;
        guideView.guideTop = guideTop;
        guideView.guideHeight = guideHeight;
        guideView.paintingLoader = paintingLoader;
        guideView.paintingLoader.observe(guideView.paintingCallback);
        int left = 0;
        int right = guideView.viewWidth;
        int top = guideView.guideTop;
        int bottom = guideView.guideTop + guideView.guideHeight;
        // Half the band height, so each end of the path is a semicircle; this local shadows the
        // radius field. For guideTop 200 and guideHeight 800: top is 200, bottom is 1000 and
        // radius is 400, so the straight edges run from x 400 to width − 400.
        int radius = (bottom - top) / 2;
        guideView.guidePath.moveTo(left + radius, top);
        guideView.guidePath.lineTo(right - radius, top);
        RectF rectF_right = new RectF(right - 2 * radius, guideView.guideTop, right, bottom);
        // Starts at the top of the right end (−90°) and sweeps 180° to its bottom; arcTo joins the
        // arc to the current point with a line.
        guideView.guidePath.arcTo(rectF_right, -90f, 180f);
        guideView.guidePath.lineTo(left + radius, bottom);
        RectF rectF_left = new RectF(left, top, left + 2 * radius, bottom);
        // Sweeps from the bottom of the left end (90°) back up to the top, closing the outline
        // where it began.
        guideView.guidePath.arcTo(rectF_left, 90f, 180f);
        final int CLICK_PNG_MARGIN_RED = -(int) ScreenUtils.scale(10);
        final int CLICK_PNG_MARGIN_LEFT = -(int) ScreenUtils.scale(25);
        // Offsets the hand's top-left corner from screen center by the two negative scaled
        // margins, placing it up and to the left of the circle's center.
        guideView.handEndPoint.set((int) guideView.centerX + CLICK_PNG_MARGIN_RED,
                (int) guideView.centerY + CLICK_PNG_MARGIN_LEFT);
        final int lottie_start_margin_left = (int) ScreenUtils.scale(4);
        final int lottie_start_margin_middle = (int) ScreenUtils.scale(10);
        guideView.handStartPoint.set(lottie_start_margin_left, lottie_start_margin_middle);
        guideView.playShowHandAnim();
        // −1 is MATCH_PARENT for both width and height, so the overlay spans the parent.
        parent.addView(guideView, -1, -1);
        return guideView;
    }

    /**
     * In STATE_CLICK_HAND both hand views go to the center point; otherwise they go to the
     * top-left start point. The show animation plays once, and when it ends it is hidden and the
     * click animation plays in its place.
     */
    final void playShowHandAnim() {
        if (state == State.STATE_CLICK_HAND) {
            showHandView.setX(handEndPoint.x);
            showHandView.setY(handEndPoint.y);
            clickHandView.setX(handEndPoint.x);
            clickHandView.setY(handEndPoint.y);
        } else {
            showHandView.setX(handStartPoint.x);
            showHandView.setY(handStartPoint.y);
            clickHandView.setX(handStartPoint.x);
            clickHandView.setY(handStartPoint.y);
        }
        showHandView.setAnimation(R.raw.user_guide_hand_show);
        showHandView.setVisibility(VISIBLE);
        clickHandView.setVisibility(GONE);
        showHandView.setRepeatCount(0);
        showHandView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                showHandView.setVisibility(GONE);
                clickHandView.setVisibility(VISIBLE);
                clickHandView.playAnimation();
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
        showHandView.playAnimation();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Erasing first removes the previous hole and keeps a translucent bgColor from darkening a
        // little more on each redraw.
        canvasBitmap.eraseColor(Color.TRANSPARENT);
        this.canvas.drawColor(bgColor); // 幕布
        // The hole is the circle in STATE_CLICK_HAND and the pill-shaped band in the other states;
        // the invalidate in paintingCallback triggers the switch.
        if (state == State.STATE_CLICK_HAND) {
            this.canvas.drawCircle(centerX, centerY, radius, paint);
        } else {
            // 画中间画布
            this.canvas.drawPath(guidePath, paint);
        }
        canvas.drawBitmap(canvasBitmap, 0, 0, null);
    }

    /**
     * Only touches strictly inside the band in STATE_SHOW_HAND get FrameLayout's default handling
     * and its result. Every other touch, in any state, returns true and is consumed by the
     * overlay.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (state) {
            case State.STATE_SHOW_HAND: {
                // 只响应矩形区域触摸事件
                if (event.getY() < guideTop + guideHeight && event.getY() > guideTop) {
                    return super.onTouchEvent(event);
                }
                return true;
            }
            case State.STATE_CLICK_HAND: {
                // Squared distance from the circle center. With radius 324, a touch 300 right of
                // and 200 below the center is √130000 ≈ 360.6 away and is ignored.
                double distancePow = Math.pow((event.getX() - centerX), 2) +
                        Math.pow((event.getY() - centerY), 2);
                if (Math.sqrt(distancePow) < radius) {
                    // 判定为区域内的才做绘画
                    if (paintingRegion == null || paintingRegion.indexAt(event.getX(), event.getY()) == -1) {
                        return true;
                    }
                    // The same event object is forwarded, so the region sees each down, move and
                    // up that lands inside the circle.
                    paintingRegion.handleTouch(event);
                    // Posted rather than called directly, so the listener runs after the current
                    // touch dispatch finishes. It fires once per forwarded event, not once per
                    // gesture.
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            guideListener.onHandClick();
                        }
                    });
                }
                return true;
            }
            case State.STATE_WAITING: {
                return true;
            }
            default:
                break;
        }
        return true;
    }

    public interface GuideListener {
        public void onHandClick();

        public void onReset();
    }

    /**
     * Int constants used in place of an enum. values returns a copy, so callers cannot change the
     * shared array.
     */
    static final class State {
        public static final int STATE_SHOW_HAND  = 0x01;
        public static final int STATE_WAITING    = 0x02;
        public static final int STATE_CLICK_HAND = 0x03;

        private static final int[] STATE_VALUES = new int[]{
                        STATE_SHOW_HAND,
                        STATE_WAITING,
                        STATE_CLICK_HAND,
        };

        public final static int[] values() {
            return STATE_VALUES.clone();
        }

        protected State() {
        }
    }
}
