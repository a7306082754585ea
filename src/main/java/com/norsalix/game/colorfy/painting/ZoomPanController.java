/*
 * Holds the pan offset and zoom of a picture drawn in a GLSurfaceView and turns gestures into
 * clamped transforms. pan and zoomBy change panX, panY and zoom, and applyTransform clamps them,
 * copies the result to the Pen cursor and the TransformListener, and requests a render. animateTo
 * and its callers tween the same fields and clamp once at the end. On the GL thread, drawElements
 * hands each registered Element the current offset and scale, and addOverlay places Android views
 * over a touched cell inside the attached view's parent.
 */
package com.norsalix.game.colorfy.painting;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.art.color.number.coloring.book.cn.R;
import com.selnorex.gl.GlRenderer;
import com.particle.effect.DotEffect;
import com.particle.effect.modifier.SpeedInitializer;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.point.ColorPoint;
import com.norsalix.game.colorfy.painting.render.Element;
import com.norsalix.game.colorfy.painting.view.Magnifier;
import com.norsalix.game.colorfy.painting.view.ProgressRing;
import com.norsalix.game.colorfy.stats.RoundLog;

import java.util.ArrayList;
import java.util.List;

public class ZoomPanController {
    /**
     * Scale of the picture; zoomBy keeps it between minZoomFactor and maxZoom.
     */
    protected float zoom = 1.0f;
    int baseWidth;
    int baseHeight;
    Bitmap dotBitmap;
    FrameLayout pointLayout;
    List<Element> elements = new ArrayList<>();
    protected float minZoomFactor = 0f;
    public TransformListener listener;
    private ProgressRing progressRing;
    private float offsetX, offsetY;
    private int strokeWidth = 0;
    public Activity activity;
    protected ViewGroup parent;
    protected View view;
    protected Pen cursor;
    protected float maxZoom;
    private Magnifier magnifier;
    protected float minPanX;
    protected float maxPanX;
    protected float minPanY;
    protected float maxPanY;
    protected boolean needsRedraw;
    /**
     * Pan offsets in screen pixels from the centered position, bounded by the minPan and maxPan
     * fields.
     */
    float panX = 0.0f;
    float panY = 0.0f;
    private int screenWidth = ScreenUtils.getScreenWidth();
    private int screenHeight = ScreenUtils.getScreenHeight();

    /**
     * Screen x of the picture's left edge, for a centered picture screenWidth × minZoomFactor ×
     * zoom wide, plus the pan. Example: width 1080, minZoomFactor 0.9 and zoom 1 give 54 + x.
     */
    private float mapX(float x) {
        return (float) (this.screenWidth * (1.0d - this.minZoomFactor * this.zoom) / 2.0d + x);
    }

    private void applyTransform() {
        // The Y bound divides screenHeight back out, so both axes allow ±screenWidth / 2 × zoom.
        // For example, width 1080 at zoom 2 allows pan in [-1080, 1080] on each axis.
        this.maxPanX = ((((float) this.screenWidth) / 2.0f) * this.zoom);
        this.minPanX = ((((float) (-this.screenWidth)) / 2.0f) * this.zoom);
        this.maxPanY = ((((float) this.screenHeight) / 2.0f) * this.zoom / this.screenHeight * this.screenWidth);
        this.minPanY = ((((float) (-this.screenHeight)) / 2.0f) * this.zoom / this.screenHeight * this.screenWidth);
        if (this.panX > this.maxPanX) {
            this.panX = this.maxPanX;
        } else if (this.panX < this.minPanX) {
            this.panX = this.minPanX;
        }
        if (this.panY > this.maxPanY) {
            this.panY = this.maxPanY;
        } else if (this.panY < this.minPanY) {
            this.panY = this.minPanY;
        }
        // Cursor values are set after clamping, so the pen gets the clamped pan.
        if (this.cursor != null) {
            this.cursor.offsetY = mapY(this.panY);
            this.cursor.offsetX = mapX(this.panX);
            this.cursor.cellSize = toGridScale(this.zoom);
        }
        if (this.listener != null) {
            this.listener.onTransformChanged(this.zoom, this.minZoomFactor);
        }
        requestRender();
    }

    /**
     * Uses three animators of equal duration. Updates only store the value and request a render,
     * so pan stays unclamped and the cursor and listener lag until zoomAnim ends and runs
     * applyTransform.
     */
    private void animateTo(final float targetX, final float targetY, final float targetZoom, int duration) {
        ValueAnimator xAnim = ValueAnimator.ofFloat(new float[]{this.panX, targetX});
        xAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                ZoomPanController.this.panX = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                ZoomPanController.this.requestRender();
            }
        });
        ValueAnimator yAnim = ValueAnimator.ofFloat(new float[]{this.panY, targetY});
        yAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                ZoomPanController.this.panY = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                ZoomPanController.this.requestRender();
            }
        });
        ValueAnimator zoomAnim = ValueAnimator.ofFloat(new float[]{this.zoom, targetZoom});
        zoomAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                ZoomPanController.this.zoom = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                ZoomPanController.this.requestRender();
            }
        });
        zoomAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ZoomPanController.this.applyTransform();
            }
        });
        xAnim.setDuration((long) duration);
        xAnim.start();
        yAnim.setDuration((long) duration);
        yAnim.start();
        zoomAnim.setDuration((long) duration);
        zoomAnim.start();
        // The listener gets zoom 1.0 right away, whatever targetZoom is; the final zoom reaches it
        // from applyTransform at the end.
        if (this.listener != null) {
            this.listener.onTransformChanged(1.0f, this.minZoomFactor);
        }
    }

    /**
     * Top edge of the square picture: screenHeight minus its side, screenWidth × minZoomFactor ×
     * zoom, halved. Example: 1920 high, 1080 wide, 0.9 and zoom 1 give (1920 − 972) / 2 = 474 + y.
     */
    private float mapY(float y) {
        return (this.screenHeight - this.screenWidth * this.minZoomFactor * this.zoom) / 2.0f + y;
    }

    ZoomPanController() {
    }

    /**
     * On-screen pixel size of one picture cell. Example: 1080 × 0.9 / 100 cells = 9.72, times zoom
     * 2 gives 19.44.
     */
    private float toGridScale(float size) {
        return (((float) this.screenWidth) * this.minZoomFactor / ((float) this.baseWidth)) * size;
    }

    /**
     * parent receives every overlay view, so attachView must run before addOverlay.
     */
    public final void attachView(View view) {
        this.view = view;
        this.parent = (ViewGroup) view.getParent();
    }

    /**
     * Does nothing without an activity. Each branch casts layout params to
     * RelativeLayout.LayoutParams and places the overlay at the cell's screen position, position ×
     * zoom plus offset. Burst and ring overlays are ceil(zoom) pixels square.
     */
    public final void addOverlay(final ColorPoint colorPoint, int overlayFlag) {
        if (this.activity != null) {
            if (overlayFlag == EffectType.BURST) {
                // The burst container is created once and moved to each new cell.
                if (this.pointLayout == null) {
                    this.pointLayout = new FrameLayout(this.activity);
                    this.parent.addView(this.pointLayout);
                }
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this.pointLayout.getLayoutParams();
                lp1.leftMargin = (int) Math.floor((double) ((colorPoint.position.x * this.zoom) + this.offsetX));
                lp1.topMargin = (int) Math.floor((double) ((colorPoint.position.y * this.zoom) + this.offsetY));
                lp1.width = (int) Math.ceil((double) this.zoom);
                lp1.height = (int) Math.ceil((double) this.zoom);
                this.pointLayout.setLayoutParams(lp1);
                // Posted so the burst runs on a later main-thread pass, after the new layout
                // params are set.
                this.pointLayout.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The dot bitmap is built once, from the first burst's color and zoom, and
                        // reused by every later burst.
                        if (ZoomPanController.this.dotBitmap == null) {
                            int r = Color.red(colorPoint.color);
                            int g = Color.green(colorPoint.color);
                            int b = Color.blue(colorPoint.color);
                            // Dot size grows with the zoom level, from 15 to 50 pixels
                            int size = (int) (((ZoomPanController.this.zoom - minZoomFactor) / ((((float) ScreenUtils.getScreenWidth()) / 8.0f) - minZoomFactor)) * 35.0f) + 15;
                            ZoomPanController.this.dotBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
                            ZoomPanController.this.dotBitmap.isMutable();
                            Canvas canvas = new Canvas();
                            canvas.setBitmap(ZoomPanController.this.dotBitmap);
                            // Each channel is lightened by 50 and capped at 255, so 230 becomes
                            // 255; alpha 191 makes the dot about three quarters opaque.
                            r = r + 50;
                            if (r > 255) {
                                r = 255;
                            }
                            g = g + 50;
                            if (g > 255) {
                                g = 255;
                            }
                            b = b + 50;
                            if (b > 255) {
                                b = 255;
                            }
                            canvas.drawColor(Color.argb(191, r, g, b));
                        }
                        DotEffect paintingDotEffect = new DotEffect(ZoomPanController.this.activity, ZoomPanController.this.dotBitmap);
                        paintingDotEffect.initializers.add(new SpeedInitializer(paintingDotEffect.dpScale * 0.1f, paintingDotEffect.dpScale * 0.25f));
                        paintingDotEffect.burst(ZoomPanController.this.pointLayout, new LinearInterpolator());
                    }
                });
            } else if (overlayFlag == EffectType.RING) {
                // The ring is created once; after that, each call moves it, recolors it and
                // restarts its animation.
                if (this.progressRing == null) {
                    this.progressRing = new ProgressRing(this.activity);
                    this.progressRing.setBackgroundColor(this.activity.getResources().getColor(R.color.window_background));
                    this.parent.addView(this.progressRing);
                }
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this.progressRing.getLayoutParams();
                lp2.leftMargin = (int) Math.floor((double) ((colorPoint.position.x * this.zoom) + this.offsetX));
                lp2.topMargin = (int) Math.floor((double) ((colorPoint.position.y * this.zoom) + this.offsetY));
                lp2.height = (int) Math.ceil((double) this.zoom);
                lp2.width = (int) Math.ceil((double) this.zoom);
                this.progressRing.paint.setStrokeWidth(ProgressRing.toStrokeWidth(this.strokeWidth));
                this.progressRing.paint.setColor(colorPoint.color);
                this.progressRing.setVisibility(View.VISIBLE);
                this.progressRing.resetAnimation();
                this.progressRing.animator.start();
            } else if (overlayFlag == EffectType.MAGNIFIER) {
                // The magnifier is added once at 130 dp square; later calls only move it.
                if (this.magnifier == null) {
                    this.magnifier = new Magnifier(this.activity);
                    int width = (int) ScreenUtils.dpToPx(130.0f);
                    int height = (int) ScreenUtils.dpToPx(130.0f);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    this.magnifier.setLayoutParams(params);
                    this.parent.addView(this.magnifier);
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.magnifier.getLayoutParams();
                int x = (int) Math.ceil((double) ((colorPoint.position.x * this.zoom) + this.offsetX));
                int y = (int) Math.ceil((double) ((colorPoint.position.y * this.zoom) + this.offsetY));
                // Center the magnifier on the touched cell
                lp.leftMargin = (x - (lp.width / 2)) + (((int) Math.ceil((double) this.zoom)) / 2);
                lp.topMargin = (y - (lp.height / 2)) + (((int) Math.ceil((double) this.zoom)) / 2);
                this.magnifier.setLayoutParams(lp);
                Magnifier magnifier = this.magnifier;
                // Running zoom and fade animators are cancelled before the radii are reset and the
                // zoom animation plays again.
                Magnifier.cancel(magnifier.zoomAnimator);
                Magnifier.cancel(magnifier.fadeAnimator);
                magnifier.outerRadius = ScreenUtils.dpToPx(30.0f);
                magnifier.innerRadius = ScreenUtils.dpToPx(30.0f);
                magnifier.borderWidth = ScreenUtils.dpToPx(2.0f);
                magnifier.animation.play(magnifier.new ZoomUpdateListener());
            }
        }
    }

    public void addElement(Element element) {
        this.elements.add(element);
        // The element gets a back reference to this controller.
        element.setRenderTarget(this);
    }

    /**
     * Sets the same cursor values as applyTransform, but without clamping pan or notifying the
     * listener.
     */
    public void setCursor(Pen cursor) {
        this.cursor = cursor;
        this.cursor.offsetX = mapX(this.panX);
        this.cursor.offsetY = mapY(this.panY);
        this.cursor.cellSize = toGridScale(this.zoom);
    }

    /**
     * No-op until attachView; the view must be a GLSurfaceView or the cast fails.
     */
    public final void queueOnGlThread(final Runnable runnable) {
        if (this.view != null) {
            ((GLSurfaceView) this.view).queueEvent(runnable);
        }
    }

    public final boolean pan(float deltaX, float deltaY) {
        // The delta is subtracted from the pan, and applyTransform then clamps the result.
        this.panX -= deltaX;
        this.panY -= deltaY;
        applyTransform();
        return true;
    }

    /**
     * When the new zoom passes a bound it is pinned there and pan is left as is. Otherwise each
     * axis shifts by (focus − pan − half screen) × (factor − 1).
     */
    public final boolean zoomBy(float factor, float focusX, float focusY) {
        this.zoom *= factor;
        if (this.zoom > this.maxZoom) {
            this.zoom = this.maxZoom;
        } else if (this.zoom < this.minZoomFactor) {
            this.zoom = this.minZoomFactor;
        } else {
            // Keep the focus point fixed while scaling
            float newPanX = (focusX - this.panX) - (((float) this.screenWidth) / 2.0f);
            float newPanY = ((focusY - this.panY) - (((float) this.screenHeight) / 2.0f)) * (factor - 1.0f);
            this.panX -= newPanX * (factor - 1.0f);
            this.panY -= newPanY;
        }
        applyTransform();
        // Every call is reported, including ones pinned to a bound.
        RoundLog.updateMaxZoom(this.zoom);
        return true;
    }

    public final void panFromCenter(int focusX, int focusY) {
        // 1024 is the center and 2048 units span the picture width. zoom cancels out, leaving
        // −screenWidth × minZoomFactor × (focus − 1024) / 2048 × maxZoom. Example: 1080, 0.9,
        // focusX 1536 and maxZoom 4 give −972, which is then animated to at maxZoom over 600 ms.
        float panX1 = -((((((((float) this.screenWidth) * this.minZoomFactor) * this.zoom) * ((float) (focusX - 1024))) / 2048.0f) * this.maxZoom) / this.zoom);
        animateTo(panX1, -((((((((float) this.screenWidth) * this.minZoomFactor) * this.zoom) * ((float) (focusY - 1024))) / 2048.0f) * this.maxZoom) / this.zoom), this.maxZoom, 600);
    }

    public final View getView() {
        return this.view;
    }

    public final void clearElements() {
        this.elements.clear();
    }

    public final void requestRedraw() {
        // needsRedraw is set at once, while the element reloads run later on the GL thread.
        this.needsRedraw = true;
        queueOnGlThread(new Runnable() {
            @Override
            public final void run() {
                int i = 0;
                while (i < ZoomPanController.this.elements.size()) {
                    ZoomPanController.this.elements.get(i).reload();
                    i++;
                }
            }
        });
    }

    public final void drawElements() {
        // Pan and zoom are read once, so every element in this pass uses the same transform even
        // if an animator changes the fields meanwhile.
        float panX = this.panX;
        float panY = this.panY;
        float zoom = this.zoom;
        for (int i = 0; i < this.elements.size(); i++) {
            if (!this.elements.get(i).disposed) {
                // Offsets are divided by GlRenderer.halfShortSide, and Y is negated because screen
                // y grows downward while GL y grows upward.
                this.elements.get(i).setOffsetX(panX / GlRenderer.halfShortSide);
                this.elements.get(i).setOffsetY(-panY / GlRenderer.halfShortSide);
                this.elements.get(i).setScale(zoom);
                this.elements.get(i).draw();
            }
        }
    }

    public final void requestRender() {
        if (this.view != null) {
            ((GLSurfaceView) this.view).requestRender();
        }
    }

    public final void reset() {
        // Animates back to center at zoom 1 over 350 ms.
        animateTo(0.0f, 0.0f, 1.0f, 350);
    }

    /**
     * Receives zoom and minZoomFactor from applyTransform and, with zoom 1.0, at the start of
     * animateTo.
     */
    public interface TransformListener {
        void onTransformChanged(float zoom, float minZoomFactor);
    }

}
