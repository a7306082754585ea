/*
 * Hosts a replay of a picture being colored. An AutoPainter renders into the inflated
 * ColoringView, and a white mask stays over it until coloring completes. When the renderer
 * finishes, the picture's thumbnail is shown in an ImageView that was hidden until then.
 * setPictureData (or setID) must run before setInitFinished and setRecordCompleteListener, because
 * both use the renderer it creates.
 */
package com.norsalix.game.colorfy.painting.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.painting.AutoPainter;

public class RecordView extends LinearLayout {
    private PictureInfo pictureData;
    private float scale = 1.0f;
    public AutoPainter pixelRenderer;
    private ColoringView coloringView;
    private ImageView maskView;
    public ImageView pictureView;
    private Context context;
    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.art_record_view, this);

        coloringView = (ColoringView) findViewById(R.id.gl_coloring_view);
        // The white mask is hidden once the coloring view reports completion.
        coloringView.setListener(completeListener);

        maskView = (ImageView) findViewById(R.id.iv_white_mask);
        pictureView = (ImageView) findViewById(R.id.iv);
        // Kept invisible until the recording finishes.
        pictureView.setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Intercepting every touch means no child view ever receives one.
        return true;
    }

    public void setID(String directoryPath) {
        // Scale becomes 0.8 unless the screen is full scale; it sizes the renderer and later the
        // thumbnail margins.
        if(!ScreenUtils.isFullScale()){
            scale = 0.8f;
        }
        pixelRenderer = new AutoPainter(context, directoryPath, false, scale);
        pixelRenderer.attachView(coloringView);
        // The activity is set only when the view was inflated with an Activity context.
        if (context instanceof Activity) {
            pixelRenderer.activity = (Activity)context;
        }
        coloringView.setPixelRender(pixelRenderer);
    }
    public void setInitFinished(boolean inited) {
        pixelRenderer.ready  = inited;
    }
    public void setPictureData(String pictureID){
        // The looked-up info is kept for the thumbnail bound when the replay finishes.
        pictureData = PictureManager.getInstance().getPicture(pictureID);
        setID(pictureID);
    }

    private ColoringView.CompleteListener completeListener = new ColoringView.CompleteListener() {
        @Override
        public final void onColoringComplete() {
            maskView.setVisibility(GONE);
        }
    };

    public interface RecordCompleteListener {
        void onRecordComplete();
    }

    public void setRecordCompleteListener(final RecordCompleteListener listener) {
        // Replaces the renderer's finish listener with a wrapper that first notifies the caller,
        // then binds the thumbnail only if none is shown yet.
        pixelRenderer.finishListener = new RecordCompleteListener() {
            @Override
            public final void onRecordComplete() {
                listener.onRecordComplete();
                if(pictureView.getDrawable() == null) {
                    ThumbnailBinder.bind(pictureData, context, (ScaledImageView) pictureView);
                    // Margins inset the picture to match the renderer's scale: with scale 0.8 and
                    // a parent 1000px wide, each margin is 1000 * 0.1 = 100px, leaving the middle
                    // 80%; at scale 1 they are 0.
                    int save = (int) (((View) pictureView.getParent()).getWidth() * (((1 - scale) / 2)));
                    ((MarginLayoutParams) pictureView.getLayoutParams()).bottomMargin = save;
                    ((MarginLayoutParams) pictureView.getLayoutParams()).rightMargin = save;
                    ((MarginLayoutParams) pictureView.getLayoutParams()).leftMargin = save;
                    ((MarginLayoutParams) pictureView.getLayoutParams()).topMargin = save;
                }
                pictureView.setVisibility(VISIBLE);
            }
        };
    }
}
