/*
 * Layout that holds the picture's GL view and its touch controller. setID loads the picture's
 * paint model, builds the controller and hands it to the GL view. setPenPiper, setInitFinished and
 * reset use the controller, so they must come after setID. The pen source feeds the controller
 * through onValue, and setInitFinished(true) lets the controller take touches.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.talsaria.util.ObservableValue;
import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.PropsController;
import com.norsalix.game.colorfy.painting.TouchController;
import com.norsalix.game.colorfy.painting.pen.Pen;

/**
 * The colouring screen's picture: a GL view driven by the touch controller, which paints with
 * the pen the palette hands in.
 */
public class PaintingView extends RelativeLayout {
    public ColoringView glView;
    public TouchController touchController;
    /**
     * A props panel over the picture with its controller, and a small preview of the picture. The
     * drawing screen keeps its prop in the palette (PenHolderView), so these stay unset here.
     */
    public PropsController propsController;
    public View propsPanel;
    public ColoringView previewView;
    private PaintModel model;
    private Listener listener;

    public PaintingView(Context context) {
        super(context);
        glView = new ColoringView(context);
        // The GL view fills the whole layout.
        addView(glView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the loaded paint session of the picture and reports ready; the GL side follows when
     * its surface exists.
     */
    public void setID(String pictureId) {
        model = PictureManager.getInstance().getPicture(pictureId).getStatus();
        touchController = new TouchController(glView, getContext(), model);
        glView.setPixelRender(touchController);
        // Posted so that a listener set right after setID still hears of readiness, on a later
        // pass of the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPaintingReady();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPenPiper(ObservableValue<Pen> penPiper) {
        // Each new pen the source holds reaches the controller's onValue, which takes that pen.
        penPiper.observe(touchController);
    }

    public void setInitFinished(boolean initFinished) {
        // Until this is called with true, the controller ignores touches.
        touchController.setReady(initFinished);
    }

    public void reset() {
        touchController.reset();
    }

    public void resume() {
        // The null check makes a resume before setID do nothing.
        if (touchController != null) {
            touchController.onResume();
        }
    }

    /**
     * Gives the paint session back.
     */
    public void release() {
        if (model != null) {
            model.removeCallback((WeakListenerList.Listener) null);
            model = null;
        }
    }

    public interface Listener {
        void onPaintingReady();
    }
}
