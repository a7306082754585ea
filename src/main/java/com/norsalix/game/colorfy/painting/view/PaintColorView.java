/*
 * Draws one palette pen as a circular swatch showing its color and the 1-based number of its slot,
 * or, once the slot is complete, a white inner disc with a checkmark (a stroked path on Lollipop
 * and later, a bitmap before). All sizes and rectangles are computed once in the constructors from
 * dimension resources and are centered on half of pen_width and pen_height. setPen must be called
 * before the first draw, because onDraw reads the pen's slot; it also registers the view as the
 * pen's change listener so that selection changes redraw it. Taps go to a BrushPenItemListener and
 * double taps run the pen's doubleTapAction.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.painting.ToolStats;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundLog;

public class PaintColorView extends View implements Pen.PenChangeListener {

  // private field
  private Pen pen;

  /**
   * Mirrors the pen's selection; when true and the slot is not complete, onDraw adds the outer
   * glow ring.
   */
  private boolean selected;
  /**
   * Set from the slot in setPen or by setComplete; switches the number label for the checkmark.
   */
  private boolean complete;
  private Paint fillPaint = new Paint();
  private Paint outlinePaint = new Paint();
  private Paint textPaint = new Paint();

  private Paint numberPaint = new Paint();

  private Paint borderPaint = new Paint();
  private Paint glowPaint = new Paint();
  private Paint lightenPaint = new Paint();

  private Paint innerPaint = new Paint();
  private Bitmap completeBitmap;
  private Matrix textMatrix = new Matrix();
  /**
   * Slot of the current pen, supplying color, index and completion; it is read on every draw.
   */
  private PaintSlot penModel;

  /**
   * Half the pen width; initCompletePath places the checkmark from it, so initPaints must set it
   * first.
   */
  private float circleRadius;
  private int centerX;
  private int centerY;
  private int normalSize;
  private int selectedSize;
  private int penWidth;
  private int penHeight;
  private int penRadius;
  private int penInnerRadius;
  private int penOuterRadius;
  private float numberTextSize;
  private float completeTextSize;
  private float iconSize;

  private RectF progressBarRect = new RectF();
  private RectF progressBarBounds = new RectF();
  private int progressBarRadius;
  private int progressBarHeight;
  private RectF normalRect = new RectF();
  private RectF selectedRect = new RectF();
  private RectF completeRect = new RectF();
  private RectF boardRect = new RectF();

  private Typeface boldFont;
  private Typeface regularFont;
  private Typeface numberFont;
  private boolean soundEnabled;

  private  BrushPenItemListener brushListener;

  /**
   * Checkmark stroke copied out of pathMeasure by initCompletePath and drawn by onDraw on Lollipop
   * and later.
   */
  private Path segmentPath;
  private PathMeasure pathMeasure;
  private float pathLength;
  private Paint strokePaint;
  public PaintColorView(Context context) {
    super(context);
    initViews(context);
  }

  public PaintColorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public PaintColorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  /**
   * Order matters here: centerX and centerY are set before any rectangle, and initPaints runs
   * before initCompletePath because it sets circleRadius and creates pathMeasure and segmentPath.
   */
  private void initViews(final Context context) {
    // click listener
    setOnClickListener(clickListener);

    // gesture detector
    gestureDetector = new GestureDetector(context, gestureListener);
    // Touches reach the gesture detector first; when it reports an event handled, onTouchEvent and
    // the click handling are skipped for that event.
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    });

    // dimension
    penWidth = context.getResources().getDimensionPixelSize(R.dimen.pen_width);
    penHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_height);
    normalSize = context.getResources().getDimensionPixelSize(R.dimen.pen_color_normal_size) - 2;
    selectedSize = context.getResources().getDimensionPixelSize(R.dimen.pen_color_selected_size) - 2;
    centerX = penWidth / 2;
    centerY = penHeight / 2;
    progressBarHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_progress_bar_height);
    progressBarRadius = context.getResources().getDimensionPixelSize(R.dimen.pen_progress_bar_radius);
    // A strip progressBarHeight tall along the bottom edge of the normal square.
    progressBarBounds.set(
        centerX - normalSize / 2f,
        centerY + normalSize / 2f - progressBarHeight,
        centerX + normalSize / 2f,
        centerY + normalSize / 2f
    );
    progressBarRect.set(progressBarBounds);
    // Squares are centered on (centerX, centerY): for example, normalSize 40 with center (30, 30)
    // gives 10..50 on both axes.
    normalRect.set(
        centerX - normalSize / 2f,
        centerY - normalSize / 2f,
        centerX + normalSize / 2f,
        centerY + normalSize / 2f
    );
    selectedRect.set(
        centerX - selectedSize / 2f,
        centerY - selectedSize / 2f,
        centerX + selectedSize / 2f,
        centerY + selectedSize / 2f
    );

    // dimension
    int size = context.getResources().getDimensionPixelSize(R.dimen.pen_board_size) - 2;
    // The +1/-1 offsets shrink the board square by one pixel on every side.
    boardRect.set(
        centerX - size / 2f + 1,
        centerY - size / 2f + 1,
        centerX + size / 2f - 1,
        centerY + size / 2f - 1
    );

    initCompleteRect(context);

    textMatrix.setTranslate(ScreenUtils.dpToPx(16.0f), ScreenUtils.dpToPx(30.0f));
    // complete text size
    completeTextSize = ScreenUtils.scaleValue(getContext(), 23.04f);
    iconSize = ScreenUtils.scaleValue(getContext(), 25.0f);

    // text paint
    textPaint.setTextSize(completeTextSize);
    regularFont = ResourcesCompat.getFont(context, R.font.gotham_book);
    boldFont = ResourcesCompat.getFont(context, R.font.gotham_bold);
    textPaint.setTypeface(regularFont);
    textPaint.setAntiAlias(true);
    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextAlign(Paint.Align.CENTER);
    ScreenUtils.refreshScreenMetrics();

    initPaints(context);
    initCompletePath();

    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(2.0f);

    borderPaint.setColor(Color.BLACK);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(2.0f);

    soundEnabled = RemoteConfig.isPenProgressBarEnabled();

    outlinePaint.setAntiAlias(true);

    fillPaint.setAntiAlias(true);
  }

  /**
   * Perceived-brightness test used to choose black or white content. For example, white
   * (255,255,255) gives darkness 0 and counts as light, while pure red gives 1 - 0.299 = 0.701 and
   * counts as dark, so it gets white text.
   */
  public static boolean isLightColor(int color) {
    double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

    if (darkness < 0.5) {
      return true;
    } else {
      return false;
    }
  }

  private void initPaints(Context context) {
    circleRadius = penWidth * 0.5f;

    numberTextSize = ScreenUtils.scaleValue(getContext(), 20.0f);

    penRadius = context.getResources().getDimensionPixelSize(R.dimen.pen_radius);
    penInnerRadius = context.getResources().getDimensionPixelSize(R.dimen.pen_inner_radius);
    penOuterRadius = context.getResources().getDimensionPixelSize(R.dimen.pen_outer_radius);

    // text paint
    numberFont = ResourcesCompat.getFont(context, R.font.avenir_next_medium);
    numberPaint.setTypeface(numberFont);
    numberPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    numberPaint.setTextAlign(Paint.Align.CENTER);
    numberPaint.setTextSize(numberTextSize);

    innerPaint.setColor(Color.WHITE);
    glowPaint.setAntiAlias(true);
    lightenPaint.setAntiAlias(true);
    textPaint.setAntiAlias(true);
    numberPaint.setAntiAlias(true);
    borderPaint.setAntiAlias(true);
    innerPaint.setAntiAlias(true);
    pathMeasure = new PathMeasure();
    segmentPath = new Path();
    strokePaint = new Paint();
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.BEVEL);
    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
    strokePaint.setAntiAlias(true);
    strokePaint.setStrokeWidth(7.0f);
  }

  private void initCompletePath(){
    Path path  = new Path();
    float k = 0.5f;

    // Three points of a checkmark at (0.25,0.6), (0.4,0.8) and (0.8,0.4) times circleRadius, each
    // offset by half the center. For example, circleRadius 40 and center (40,40) give (30,44),
    // (36,52) and (52,36).
    path.moveTo((float) (circleRadius * 0.25 + centerX * k), (float) (circleRadius * 0.6 + centerY * k));
    path.lineTo((float) (circleRadius * 0.4 + centerX * k), (float) (circleRadius * 0.8 + centerY * k));
    path.lineTo((float) (circleRadius * 0.8 + centerX * k), (float) (circleRadius * 0.4 + centerY * k));

    pathMeasure.setPath(path, false);
    //获取path的总长度
    pathLength = pathMeasure.getLength();
    //复制一个片段segmentPath
    pathMeasure.getSegment(0, pathLength, segmentPath, true);
  }

  private void initCompleteRect(Context context) {
    int completeWidth = context.getResources().getDimensionPixelSize(R.dimen.pen_complete_width);
    int completeHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_complete_height);
    // Centered on (centerX, centerY), with each half size rounded down by integer division.
    completeRect.set(centerX - completeWidth / 2, centerY - completeHeight / 2, centerX + completeWidth / 2, centerY + completeHeight / 2);
  }

  @Override
  public void onPenRefresh() {
    ScreenUtils.refreshScreenMetrics();
  }

  @Override
  public void onPenStateChanged() {
    EventLogger.markStep7_0();
    selected = pen.isSelected();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // White is the only color whose outline is drawn in black rather than in its own color.
    int color = penModel.color != Color.WHITE
        ? penModel.color
        : Color.BLACK;
    fillPaint.setColor(penModel.color);
    outlinePaint.setColor(color);
    textPaint.setColor(isLightColor(penModel.color) ? Color.BLACK : Color.WHITE);

    ScreenUtils.refreshScreenMetrics();

    lightenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
    glowPaint.setColor(penModel.color);
    lightenPaint.setColor(isLightColor(penModel.color) ? Color.BLACK : Color.WHITE);
    // Overlay alpha is 0.2 * 255 = 51 for light colors and 0.35 * 255 = 89 for dark ones.
    lightenPaint.setAlpha(isLightColor(penModel.color) ? (int) (0.2f * 255) : (int) (0.35f * 255));

    numberPaint.setColor(isLightColor(penModel.color) ? Color.BLACK : Color.WHITE);

    // There are three looks. A selected, unfinished pen gets its color at the outer radius,
    // lightened by the overlay, with the plain fill at penRadius on top. A white pen gets a 20%
    // black disc (alpha 51) under a white disc at the inner radius, which leaves a gray ring. Any
    // other pen gets a plain disc.
    if (selected && !complete) {
      canvas.drawCircle(centerX, centerY, penOuterRadius, glowPaint);
      canvas.drawCircle(centerX, centerY, penOuterRadius, lightenPaint);
      canvas.drawCircle(centerX, centerY, penRadius, fillPaint);
    } else if (penModel.color == Color.WHITE) {
      glowPaint.setColor(Color.BLACK);
      glowPaint.setAlpha(51);
      canvas.drawCircle(centerX, centerY, penRadius, glowPaint);
      canvas.drawCircle(centerX, centerY, penInnerRadius, fillPaint);
    } else {
      canvas.drawCircle(centerX, centerY, penRadius, fillPaint);
    }

    if (complete) {
      // The white disc covers the center and the checkmark is drawn over it, so a white pen's
      // stroke is switched to translucent black to stay visible on that disc.
      canvas.drawCircle(centerX, centerY, penInnerRadius, innerPaint);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        if (penModel.color == Color.WHITE) {
          strokePaint.setColor(Color.BLACK);
          strokePaint.setAlpha(51);
        }else {
          strokePaint.setColor(penModel.color);
        }
        canvas.drawPath(segmentPath, strokePaint);

      } else {
        // Older devices draw a bitmap checkmark scaled into completeRect instead of the path.
        completeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_paint_complete_black);
        canvas.drawBitmap(completeBitmap, null, completeRect, fillPaint);
      }

    } else {
      Paint.FontMetrics fm = numberPaint.getFontMetrics();
      // The label shows index + 1, so slot 0 reads "1". fm.top is negative, so the offset centers
      // the glyphs vertically: with top -20 and bottom 5 the baseline is centerY + 10 - 2.5 =
      // centerY + 7.5.
      canvas.drawText(Integer.toString(penModel.index + 1), centerX, centerY - (fm.top / 2) - (fm.bottom/ 2), numberPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setBrushPenItemListener(BrushPenItemListener brushPenItemListener){
     this.brushListener = brushPenItemListener;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * Detaches from the previous pen only while this view is still its listener, so a pen already
   * rebound to another view keeps that view's listener.
   */
  public final void setPen(Pen pen) {
    if (this.pen != null && this.pen.getChangeListener() != null) {
      if (this.pen.getChangeListener().equals(this)) {
        this.pen.setChangeListener(null);
      }
    }

    this.pen = pen;
    this.pen.setChangeListener(this);
    this.penModel = this.pen.slot;
    invalidate();

    // Completion and selection are read from the slot rather than from the pen when binding.
    complete = penModel.isComplete();
    selected = penModel.selected;
  }

  /**
   * Sets the selection look directly, without going through the pen.
   */
  public void setSelect(boolean select) {
    selected = select;
    invalidate();
  }

  private OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Taps on completed slots are ignored, and nothing happens without a listener.
      if (brushListener != null && !penModel.isComplete()) {
        brushListener.onItemSelected(pen);
      }
    }
  };
  GestureDetector gestureDetector;
  // gesture listener, mainly for double click
  GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Runs the pen's double-tap action, then counts and logs it; the return value comes from the
      // default listener.
      pen.doubleTapAction.perform();
      RoundLog.incrementDoubleClickPen();

      ToolStats.logEvent("tooluse", "tool_use", "double_click_pen");
      return super.onDoubleTap(e);
    }
  };

  //callback
  public interface BrushPenItemListener{
      /**
       * Receives the pen whose swatch was tapped; it is not called for completed slots.
       */
      void onItemSelected(Pen item);
  }
}
