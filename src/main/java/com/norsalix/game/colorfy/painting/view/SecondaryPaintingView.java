/*
 * A second ColoringView that holds a frame scheduler, a renderer and a completion callback for
 * callers to drive, and keeps its pen field equal to the latest pen the observed source delivers.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talsaria.util.ObservableValue;
import com.norsalix.game.colorfy.painting.pen.Pen;

/**
 * A second, small view of the picture being painted that plays its frames on a scheduler and
 * follows the pen in hand.
 */
public class SecondaryPaintingView extends ColoringView {
    public ColoringView.CompleteListener callback;
    public final FrameScheduler scheduler = new FrameScheduler();
    public com.norsalix.game.colorfy.painting.render.Renderer renderer;
    Pen pen;

    public SecondaryPaintingView(Context context) {
        super(context);
    }

    /**
     * Only registers a listener. pen stays null until the source delivers a value, and each later
     * value replaces it; calling this again adds another listener.
     */
    public void setPenPiper(ObservableValue<Pen> penPiper) {
        penPiper.observe(new ObservableValue.ValueListener<Pen>() {
            @Override
            public void onValue(Pen value) {
                pen = value;
            }
        });
    }

    /**
     * Which frame plays, and whether playing goes on and starts over at the end.
     */
    public static final class FrameScheduler {
        public boolean running;
        public boolean looping;
        /**
         * -1 means no frame has played yet.
         */
        public int currentFrame = -1;
        /**
         * Bound to the main looper, so anything posted through it runs on the UI thread, where the
         * view may be touched.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
    }
}
