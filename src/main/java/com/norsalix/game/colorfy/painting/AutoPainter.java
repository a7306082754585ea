/*
 * Replays a picture's recorded paint log as an animation on a Renderer, one logged cell per timer
 * tick. The constructor takes the log and its size from the picture's paint model. prepare builds
 * the renderer's four textures, drops the model and, on the main thread, schedules the first
 * replay. A DelayedRunner drives each replay through PixelStepper, and the state field gates every
 * path: FINISHED marks a replay that is scheduled or stepping, RUNNING one that is stopped, and
 * IDLE one never started.
 */
package com.norsalix.game.colorfy.painting;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.selnorex.gl.buffer.BufferUtil;
import com.selnorex.gl.texture.Texture;
import com.talsaria.util.ThreadUtils;
import com.talsaria.util.WeakListenerList;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.AnimationConfig;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.render.Brush;
import com.norsalix.game.colorfy.painting.render.Renderer;
import com.norsalix.game.colorfy.painting.schedule.DelayedRunner;
import com.norsalix.game.colorfy.painting.view.RecordView;

public final class AutoPainter extends BasePainter {
    private static final float minZoom = ConfigReader.getFloat(0.01F, new String[]{});
    private static final float zoomStep = ConfigReader.getFloat(0.12F, new String[]{});
    public RecordView.RecordCompleteListener finishListener;

    private int counter = 0;
    private int pending = 0;
    private boolean paused = false;

    private PaintModel pixelModel;
    private Context context;
    private short[] pixelOrder;
    private boolean visible;
    private volatile Renderer renderer;
    private boolean looping;

    /**
     * Number of pixelOrder entries to replay; PixelStepper ends the replay once its index reaches
     * it.
     */
    short stepCount;
    /**
     * Threshold for stepCount × step delay; at or above it, steps fall back to 16 ms.
     */
    long frameBudget = 10000L;
    int state = State.IDLE;
    DelayedRunner worker;
    public boolean ready;

    public AutoPainter(Context context, String pictureId, boolean looping, float minZoomFactor) {
        super(null, context);
        this.worker = new DelayedRunner(new Handler(Looper.getMainLooper()));
        this.context = context;
        this.looping = looping;
        this.pixelModel = PictureManager.getInstance().getPicture(pictureId).getStatus();
        // minZoomFactor, baseWidth and baseHeight are inherited fields, and prepare scales the
        // vertices by minZoomFactor.
        this.minZoomFactor = minZoomFactor;
        baseWidth = pixelModel.getWidth();
        baseHeight = pixelModel.getHeight();
        // Kept in fields because prepare sets pixelModel to null afterwards.
        pixelOrder = pixelModel.getPaintLog();
        stepCount = pixelModel.getPaintLogSize();
    }

    @Override
    public final void prepare() {
        renderer = new Renderer(1024);
        // Each bitmap is recycled right after its Texture is built, so the Texture must not need
        // the Bitmap later.
        Bitmap backBitmap = this.pixelModel.getOutlineBitmapAt(Bitmap.Config.ARGB_8888);
        Texture backTexture = new Texture(backBitmap, (byte) 0);
        backBitmap.recycle();
        Bitmap frontBitmap = this.pixelModel.getTextureBitmapAt(Bitmap.Config.ARGB_8888);
        Texture frontTexture = new Texture(frontBitmap, (byte) 0);
        frontBitmap.recycle();
        // 2048 × 2048 = 4194304, one GL_ALPHA byte per texel. The same array is filled by
        // setColorMasks for the pixels texture and then refilled by loadColorMasks for the filled
        // texture, so these calls must stay in this order.
        byte[] data = new byte[4194304];
        this.pixelModel.setColorMasks(data);
        Texture pixelsTexture = new Texture(GLES20.GL_NEAREST, GLES20.GL_ALPHA, 2048, 2048, GLES20.GL_ALPHA, BufferUtil.wrap(data));
        this.pixelModel.loadColorMasks(data);
        Texture filledTexture = new Texture(GLES20.GL_NEAREST, GLES20.GL_ALPHA, 2048, 2048, GLES20.GL_ALPHA, BufferUtil.wrap(data));
        this.renderer.setTextures(backTexture, frontTexture, pixelsTexture, filledTexture);
        this.renderer.scaleVertices(minZoomFactor);

        // The model is gone after this, so prepare relies on running only once per instance.
        pixelModel.removeCallback((WeakListenerList.Listener) null);
        pixelModel = null;

        clearElements();
        addElement(renderer);
        ready = true;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // Only a first start from IDLE goes this way; later starts go through
                // startAfterDelay, which needs RUNNING.
                if (state == State.IDLE) {
                    state = State.FINISHED;

                    ThreadUtils.postDelayed(AnimationConfig.startDelay(), new Runnable() {
                        @Override
                        public final void run() {
                            // Re-checked after the start delay, because a stopAnimation in the
                            // meantime sets RUNNING and so cancels this start.
                            if (state == State.FINISHED) {
                                long delay = AnimationConfig.stepDelay();

                                // Use 16 ms steps when the replay would exceed the budget at the configured delay
                                TimeSlice timeSlice;
                                // Example: 400 steps × 20 ms = 8000, under 10000, so each step
                                // takes 20 ms; 800 × 20 = 16000 is over, so 16 ms steps give about
                                // 12.8 s in all.
                                long estimate = stepCount * delay;
                                if (estimate < frameBudget) {
                                    timeSlice = new TimeSlice(delay);
                                } else {
                                    timeSlice = new TimeSlice(16);
                                }

                                worker.start(new PixelStepper(), timeSlice.timeMillis);
                            }
                        }
                    });
                }
            }
        });
    }

    public final void startAfterDelay(final long delayMillis) {
        // Acts only on a stopped replay. Setting FINISHED at once makes a second call before the
        // delay ends do nothing.
        if (state != State.RUNNING) return;
        state = State.FINISHED;
        if (getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) getView()).queueEvent(new Runnable() {
                @Override
                public final void run() {
                    Renderer current = renderer;
                    Brush layer = current.outlineRenderer.filter;
                    layer.clearPending = true;
                    layer.addPoint(-1, -1);
                    current.resize(-1, -1);
                    ThreadUtils.postDelayed(delayMillis, new Runnable() {
                        @Override
                        public final void run() {
                            // Skipped if stopAnimation returned state to RUNNING during the delay.
                            if (state == State.FINISHED) {
                                long delay = AnimationConfig.stepDelay();

                                TimeSlice timeSlice;
                                long estimate = stepCount * delay;
                                if (estimate < frameBudget) {
                                    timeSlice = new TimeSlice(delay);
                                } else {
                                    timeSlice = new TimeSlice(16);
                                }

                                worker.start(new PixelStepper(), timeSlice.timeMillis);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Every touch is reported as handled, and none changes pan or zoom.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.visible = true;
        if (this.looping) {
            // startAfterDelay acts only in RUNNING, so a resume before prepare's first start
            // leaves scheduling to prepare.
            startAfterDelay(AnimationConfig.stepDelay());
        }
    }

    @Override
    public final void onPause() {
        this.visible = false;
        stopAnimation();
    }

    public final void stopAnimation() {
        // Only a scheduled or stepping replay is stopped, and the listener fires even when the
        // stop comes from onPause.
        if (state != State.FINISHED) return;
        this.state = State.RUNNING;
        worker.stop();
        if (this.finishListener != null) {
            this.finishListener.onRecordComplete();
        }
    }

    final class PixelStepper implements Runnable {
        /**
         * Each new stepper starts at entry 0, so every replay runs the whole log again.
         */
        private int index = 0;

        @Override
        public final void run() {
            if (this.index < AutoPainter.this.stepCount) {
                // Each entry packs two coordinates into one short
                short s = AutoPainter.this.pixelOrder[this.index++];
                // Example: s = 0x0A05 gives cell (10, 5). The masks keep both bytes right even
                // when s is negative: (short) 0xFF01 gives (255, 1).
                AutoPainter.this.renderer.resize(s >> 8 & 0xFF, s & 0xFF);
            }

            // Checked after the step, so the tick that draws the last entry also ends the replay;
            // with stepCount 0 the first tick ends it.
            if (this.index == AutoPainter.this.stepCount) {
                AutoPainter.this.worker.stop();
                state = State.RUNNING;
                if (AutoPainter.this.looping) {
                    ThreadUtils.postDelayed(ConfigReader.getInt(2, new String[]{}) * 1000L, new Runnable() {
                        @Override
                        public final void run() {
                            // Restarts only if nothing stopped or restarted the replay in the
                            // meantime and the view is still visible.
                            if (state == State.RUNNING && AutoPainter.this.visible) {
                                long delay = AnimationConfig.stepDelay();

                                startAfterDelay(delay);
                            }
                        }
                    });
                } else if (AutoPainter.this.finishListener != null) {
                    AutoPainter.this.finishListener.onRecordComplete();
                }
            }
        }
    }

    public static final class TimeSlice {
        public long timeMillis;
        public int frames;

        public TimeSlice(long timeMillis) {
            this.timeMillis = timeMillis;
            this.frames = 1;
        }
    }

    static final class State {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        public static final int FINISHED = 3;

        protected State() {
        }
    }
}
